/*
 * Immutable record of an audience member's uid, name, optional url and Firebase timestamp.
 */
package qjh.rentme.LiveStreaming.Audience

import com.google.firebase.Timestamp

class AudienceModel(
    val uid: String,
    val name: String,
    val url: String?,
    val time_stamp : Timestamp
)

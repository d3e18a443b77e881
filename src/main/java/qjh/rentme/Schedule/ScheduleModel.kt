/*
 * Immutable holder for one booking's fields: user and admin identities, price, type, version and
 * Firestore timestamp, with client_secret defaulting to null.
 */
package qjh.rentme.Schedule

import com.google.firebase.Timestamp

class ScheduleModel(
    val uid: String,
    val admin_uid: String,
    val name: String,
    val admin_name: String,
    val username: String,
    val info: String,
    val booking_id: String,
    val booking_type: Int,
    val version: Int,
    val time_stamp: Timestamp,
    val image_url: String?,
    val isAdmin: Boolean,
    val price: Int,
    val reason: String?,
    val client_secret: String? = null
) {
}

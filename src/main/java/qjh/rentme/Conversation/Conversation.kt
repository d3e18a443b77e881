/*
 * Room entity for one row of the Conversation table, keyed by uid, holding the latest-message
 * preview, unread count and display fields the list shows.
 */
package qjh.rentme.Conversation

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Conversation")
class Conversation (
    @NonNull
    @PrimaryKey val uid: String,
    @NonNull
    var type: Int,
    var msg: String?,
    var image_url: String?,
    var name: String,
    var time_stamp: Long,
    var isAdmin: Boolean,
    var notification: Int,
    var hasSchedule: Boolean,
    var memberUid: String? = null
)

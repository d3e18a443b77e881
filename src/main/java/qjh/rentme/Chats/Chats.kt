/*
 * Room entity for one chat message row. An id of 0 lets Room generate the key on insert, and the
 * nullable columns hold optional content.
 */
package qjh.rentme.Chats

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class Chats(
    @PrimaryKey(autoGenerate = true)
    val id: Long=0,
    val uid: String,
    val type: Int,
    val isMine: Boolean,
    var send_index: Int,
    val msg: String?,
    val voice_url: String?,
    val image_url: String?,
    val video_url: String?,
    val reply: String?,
    val document_id: String?,
    val time_stamp: Long,
    val timer: Int?,
    val cache_id: String?,
    var observer: Int,
    var is_recep: Boolean,
)

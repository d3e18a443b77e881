/*
 * Holds one group chat message. Its fields are the type, sender uid, text, optional reply,
 * own-message flag, optional names and timestamp. The constructor sets them all.
 */
package qjh.rentme.GroupChat

class GroupChatModel {
    val type: Int
    val uid: String
    val msg: String
    val reply: String?
    var send_index: Int
    val isMine: Boolean
    val name: String?
    val username: String?
    val time_stamp: Long

    constructor(
        type: Int,
        uid: String,
        msg: String,
        reply: String?,
        send_index: Int,
        isMine: Boolean,
        name: String?,
        username: String?,
        time_stamp: Long
    ) {
        this.type = type
        this.uid = uid
        this.msg = msg
        this.reply = reply
        this.send_index = send_index
        this.isMine = isMine
        this.name = name
        this.username = username
        this.time_stamp = time_stamp
    }
}

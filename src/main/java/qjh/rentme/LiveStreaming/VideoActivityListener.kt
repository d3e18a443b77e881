package qjh.rentme.LiveStreaming

import qjh.rentme.GroupChat.GroupChatModel

/**
 * Implemented by the live room that hosts GroupChatFragment; the broadcaster pins a chat message
 * through it.
 */
interface VideoActivityListener {
    /**
     * The chat's name and msg become the pin shown to everyone in the room.
     */
    fun pin(chat: GroupChatModel)
}

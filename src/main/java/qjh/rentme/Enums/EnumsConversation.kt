/*
 * Conversation kinds, each carrying its integer code in type.
 */
package qjh.rentme.Enums

enum class EnumsConversation(val type: Int) {
    NORMAL(0),
    CHAT_ACCEPTED(1),
    CHAT_REQUEST(2)
}

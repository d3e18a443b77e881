/*
 * Passes each call straight to ConversationDao, with no caching or threading of its own.
 * allConversations is taken from the DAO once at construction, so every reader shares one
 * LiveData; insert, getConversation and updateHasSchedule run synchronously on the calling thread.
 */
package qjh.rentme.Conversation

import androidx.lifecycle.LiveData

class ConversationRepository(private val conversationDao: ConversationDao) {
    val allConversations: LiveData<List<Conversation>> = conversationDao.getAllConversation()

    fun insert(conversation: Conversation) {
        conversationDao.insert(conversation)
    }

    suspend fun delete(conversation: Conversation) {
        conversationDao.delete(conversation)
    }
    fun getConversation(uid:String): Conversation?{
        return conversationDao.getConversation(uid)
    }
    fun updateHasSchedule(uid:String, has_sch: Boolean){
        conversationDao.updateHasSchedule(uid, has_sch)
    }
    suspend fun resetNotification(uid: String) {
        conversationDao.resetNotification(uid)
    }
    suspend fun clearLatestMessage(uid: String) {
        conversationDao.clearLatestMessage(uid)
    }
}

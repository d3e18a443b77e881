/*
 * Connects screens to Conversation storage. init fetches the DAO from the shared database, wraps
 * it in ConversationRepository and exposes that repository's allConversations LiveData. Writes
 * other than insert run as coroutines in viewModelScope, which is cancelled when the ViewModel is
 * cleared.
 */
package qjh.rentme.Conversation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ConversationViewModel (application: Application): AndroidViewModel (application){
    val repository: ConversationRepository
    val allConversation: LiveData<List<Conversation>>

    init {
        val conversationDao = ConversationRoomDatabase.getDatabase(application).conversationDao()
        repository = ConversationRepository(conversationDao)
        allConversation = repository.allConversations
    }

    fun insert(conversation: Conversation) {
        repository.insert(conversation)
    }

    /**
     * Returns the launched Job at once; the delete finishes later unless the scope is cancelled
     * first.
     */
    suspend fun delete(conversation: Conversation) = viewModelScope.launch{
        repository.delete(conversation)
    }

    fun updateHasSchedule(uid: String, has_sch: Boolean) = viewModelScope.launch{
        repository.updateHasSchedule(uid, has_sch)
    }

    suspend fun resetNotification(uid: String) = viewModelScope.launch {
        repository.resetNotification(uid)
    }

    suspend fun clearLatestMessage(uid: String) = viewModelScope.launch{
        repository.clearLatestMessage(uid)
    }
}

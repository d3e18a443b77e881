package qjh.rentme.Chats

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Class extends AndroidViewModel and requires application as a parameter.
class ChatsViewModel(application: Application, uid: String) : AndroidViewModel(application) {

    private val repository: ChatsRepository

    // Using LiveData and caching what allChats returns has several benefits:
    // - We can put an observer on the data (instead of polling for changes) and only update the
    //   the UI when the data actually changes.
    // - Repository is completely separated from the UI through the ViewModel.
    val allChats: LiveData<List<Chats>>

    /**
     * Every ViewModel shares the one database instance; only the repository and its LiveData are
     * bound to this uid.
     */
    init {
        val dao = ChatsRoomDatabase.getDatabase(application).chatsDao()
        repository = ChatsRepository(dao, uid)
        allChats = repository.allChats
    }

    /**
     * Inserts the chat through the repository and returns the new row id.
     */
    suspend fun insert(c: Chats) : Long{
        // Suspends so the caller receives the new row id, or -1 if the insert was ignored.
        return repository.insert(c)
    }

    /**
     * Runs without waiting in viewModelScope and is cancelled once the ViewModel is cleared.
     */
    fun delete(c: Chats) = viewModelScope.launch {
        repository.delete(c)
    }

    fun clear(uid: String) = viewModelScope.launch {
        repository.clear(uid)
    }

    fun update(send_index: Int, observe_id: Int, id: Long) = viewModelScope.launch {
        repository.update(send_index, observe_id, id)
    }

    fun updateImage(send_index: Int, observe_id: Int, id: Long, url: String?) = viewModelScope.launch {
        repository.updateImage(send_index, observe_id, id, url)
    }
}

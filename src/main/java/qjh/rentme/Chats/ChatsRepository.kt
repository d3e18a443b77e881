package qjh.rentme.Chats

import androidx.lifecycle.LiveData

// Declares the DAO as a private property in the constructor. Pass in the DAO
// instead of the whole database, because you only need access to the DAO
class ChatsRepository(private val chatDao: ChatsDao, uid: String) {

    // Room executes all queries on a separate thread.
    // Observed LiveData will notify the observer when the data has changed.
    val allChats: LiveData<List<Chats>> = chatDao.getAllChats(uid)

    /**
     * Returns the new row id, or -1 if the insert was ignored.
     */
    suspend fun insert(chat: Chats): Long {
        return chatDao.insert(chat)
    }
    suspend fun delete(chat: Chats) {
        return chatDao.delete(chat)
    }
    suspend fun clear(uid: String) {
        return chatDao.clear(uid)
    }
    /**
     * Looks the row up by its id.
     */
    suspend fun update(send_index: Int, observer_id: Int, id: Long) {
        return chatDao.update(send_index, observer_id, id)
    }
    /**
     * Looks the row up by cache_id, passed as url, and sets its id to the given value.
     */
    suspend fun updateImage(send_index: Int, observer_id: Int, id: Long, url: String?) {
        return chatDao.update(send_index, observer_id, id, url)
    }
}

/*
 * Room queries over the Chats table. Rows are matched by uid or cache_id using LIKE, so wildcard
 * characters in those values widen the match.
 */
package qjh.rentme.Chats

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatsDao {

    /**
     * When a conflict is ignored, Room returns -1 instead of a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(chat: Chats): Long

    /**
     * A null url matches no row, because LIKE against NULL is never true.
     */
    @Query("UPDATE Chats SET send_index = :send_index, observer = :observer_id, id = :id WHERE cache_id LIKE :url")
    suspend fun update(send_index: Int, observer_id: Int, id: Long, url: String?)

    @Query("UPDATE Chats SET send_index = :send_index, observer = :observer_id WHERE id = :id")
    suspend fun update(send_index: Int, observer_id: Int, id: Long)

    @Delete
    suspend fun delete(chat: Chats)

    @Query("DELETE FROM Chats WHERE uid LIKE :uid")
    suspend fun clear(uid: String)

    @Query("SELECT * FROM Chats WHERE uid LIKE :uid ORDER BY time_stamp ASC")
    fun getAllChats(uid: String): LiveData<List<Chats>>

    @Query("DELETE FROM Chats")
    suspend fun deleteAll()
}

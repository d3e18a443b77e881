/*
 * Room DAO over the Conversation table. getAllConversation yields a LiveData list, newest first,
 * that re-emits after writes to the table through the other methods. Suspend methods need a
 * coroutine; the rest run synchronously on the caller's thread.
 */
package qjh.rentme.Conversation

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ConversationDao {
    /**
     * A duplicate uid replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(conversation: Conversation)

    @Query("DELETE FROM Conversation")
    suspend fun deleteAll()

    /**
     * Matches on uid only; the other fields of the passed object are ignored.
     */
    @Delete
    suspend fun delete(conversation: Conversation)

    @Update
    fun update(conversation: Conversation)

    @Query("DELETE FROM Conversation WHERE uid = :uid")
    suspend fun deleteConversation(uid: String)

    @Query("SELECT * FROM Conversation ORDER BY time_stamp DESC")
    fun getAllConversation(): LiveData<List<Conversation>>

    /**
     * Null for an unknown uid; not suspend or LiveData, so it blocks the caller.
     */
    @Query("SELECT * FROM Conversation WHERE uid =:uid")
    fun getConversation(uid: String): Conversation?

    @Query("UPDATE Conversation SET hasSchedule = :has_sch WHERE uid = :uid")
    fun updateHasSchedule(uid: String, has_sch: Boolean)

    @Query("UPDATE Conversation SET notification = 0 WHERE uid = :uid")
    suspend fun resetNotification(uid:String)

    /**
     * Keeps the row but blanks its preview; a time_stamp of 0 sorts it last in getAllConversation.
     */
    @Query("UPDATE Conversation SET type = 0, msg = '', hasSchedule = 0, time_stamp = 0 WHERE uid = :uid")
    suspend fun clearLatestMessage(uid:String)
}

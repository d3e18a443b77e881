/*
 * Checks the order in which the Room stores return rows. Chats come back for one uid only, oldest
 * first, and conversations come back newest first. Rows are inserted out of order on purpose, and
 * the LiveData results are read through a helper that waits for Room to deliver them.
 */
package qjh.rentme

import androidx.lifecycle.LiveData
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import qjh.rentme.Chats.Chats
import qjh.rentme.Chats.ChatsRoomDatabase
import qjh.rentme.Conversation.Conversation
import qjh.rentme.Conversation.ConversationRoomDatabase

@RunWith(RobolectricTestRunner::class)
class RoomStoreTest {

    /** Room computes LiveData on its own executor and posts to the main looper. */
    private fun <T> LiveData<T>.now(): T? {
        var value: T? = null
        observeForever { value = it }
        // Waits at most 100 rounds of 20 ms, about two seconds, idling the main looper each round
        // so a posted value arrives. It returns null if nothing came in time.
        repeat(100) { if (value == null) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        return value
    }

    private fun chat(uid: String, msg: String, time: Long) =
        Chats(uid = uid, type = 0, isMine = false, send_index = 0, msg = msg, voice_url = null, image_url = null,
            video_url = null, reply = null, document_id = null, time_stamp = time, timer = null, cache_id = null,
            observer = 0, is_recep = false)

    @Test
    fun chatsComeBackPerUidInTimeOrderAndConversationsNewestFirst() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val chats = ChatsRoomDatabase.getDatabase(context).chatsDao()
        // Inserting in the order 200, 150, 100 means the expected result can only come from
        // sorting by time and filtering by uid, not from insertion order.
        chats.insert(chat("room-a", "second", 200))
        chats.insert(chat("room-b", "other", 150))
        chats.insert(chat("room-a", "first", 100))
        assertEquals(listOf("first", "second"), chats.getAllChats("room-a").now()!!.map { it.msg })

        val conversations = ConversationRoomDatabase.getDatabase(context).conversationDao()
        conversations.insert(Conversation("old", 0, "hi", null, "Old", 10, false, 0, false))
        conversations.insert(Conversation("new", 0, "yo", null, "New", 20, false, 0, false))
        // Only the two inserted uids are kept, so any other conversations in the store do not
        // affect the newest-first check.
        assertEquals(listOf("new", "old"), conversations.getAllConversation().now()!!.map { it.uid }.filter { it == "new" || it == "old" })
    }
}

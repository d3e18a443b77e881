package qjh.rentme

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import qjh.rentme.Chats.ChatRoomActivity
import qjh.rentme.Chats.Chats
import qjh.rentme.Chats.ChatsListAdapter
import qjh.rentme.Chats.ChatsRoomDatabase
import qjh.rentme.Conversation.ConversationListAdapter
import qjh.rentme.Conversation.ConversationRoomDatabase
import qjh.rentme.Enums.EnumsMsg
import qjh.rentme.Utility.PreferencesUtility

@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** The Room singletons outlive a test, so empty them. */
    @Before
    fun setUp() {
        freshApp()
        ChatsRoomDatabase.getDatabase(context).clearAllTables()
        ConversationRoomDatabase.getDatabase(context).clearAllTables()
    }

    /**
     * Each user's inbox is the subcollection "C" under their USERS document, and messages are
     * added there with generated ids.
     */
    private fun inbox(uid: String) = db.collection("USERS").document(uid).collection("C")

    /**
     * Every message gets a server-set "t", as the app's own sends have (the second test checks
     * that "t" is set).
     */
    private fun send(to: String, fields: Map<String, Any>) = inbox(to).add(fields + ("t" to FieldValue.serverTimestamp()))

    /**
     * Gathers, depth first, the text of every TextView under the view, so a test can look for a
     * message without knowing the row layout.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Sets the signed-in user's profile before an activity opens: the username is the lowercased
     * name ("Mia" becomes "mia"), and btm_navi 0 is the starting tab.
     */
    private fun profile(name: String, imageUrl: String?) {
        PreferencesUtility.profile_name = name
        PreferencesUtility.username = name.toLowerCase()
        PreferencesUtility.image_url = imageUrl
        PreferencesUtility.btm_navi = 0
    }

    @Test
    fun inboxFillsChatsTabAndRoomAndRaisesBadgeAndAdmin() {
        val me = signIn("+15550000001")
        profile("Mia", null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val other = "other-uid-1"
        send(me, mapOf("uid" to other, "ty" to EnumsMsg.MSG.type, "name" to "Olivia", "m" to "hello"))
        val list = main.get().findViewById<RecyclerView>(R.id.chat_fragment_recyclerView)
        val row = { list.findViewHolderForAdapterPosition(0) as? ConversationListAdapter.ConversationViewHolder }
        // The inbox listener delivers later, so wait for the unread label instead of asserting at
        // once.
        waitFor("one unread") { row()?.conversation_notification_label?.text?.toString() == "1" }
        assertEquals("Olivia", row()!!.conversation_name.text.toString())
        send(me, mapOf("uid" to other, "ty" to EnumsMsg.MSG.type, "name" to "Olivia", "m" to "again"))
        waitFor("two unread") { row()?.conversation_notification_label?.text?.toString() == "2" }

        row()!!.itemView.performClick()
        // Robolectric records the started intent without launching it, so the room is built from
        // that intent.
        val room = Robolectric.buildActivity(ChatRoomActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        assertEquals(other, ChatRoomActivity.CURRENT_UID)
        val chats = room.get().findViewById<RecyclerView>(R.id.chat_room_recyclerView)
        waitFor("texts in the room") { texts(chats).containsAll(listOf("hello", "again")) }
        val conversations = ConversationRoomDatabase.getDatabase(context).conversationDao()
        // Opening the room resets the conversation's unread count in Room to 0.
        waitFor("unread cleared on opening") { conversations.getConversation(other)?.notification == 0 }
        // The room is closed before the next messages arrive.
        room.pause().stop().destroy()

        val badge = main.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_settings)
        send(me, mapOf("uid" to other, "ty" to EnumsMsg.BOOKING_REQUEST.type, "name" to "Olivia", "m" to "Friday 8pm"))
        waitFor("booking badge") { badge.isVisible && badge.number == 1 }
        // Starting from false means the wait can pass only if the TRIGGER message set the flag.
        PreferencesUtility.is_admin = false
        send(me, mapOf("uid" to "admin", "ty" to EnumsMsg.TRIGGER.type, "trinum" to EnumsMsg.ADMIN_APPROVE.type))
        waitFor("is_admin") { PreferencesUtility.is_admin }

        // Showing the Chats tab clears its unread badge.
        val nav = main.get().findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // The unread messages from the first part still badge the Chats tab.
        assertTrue(nav.getOrCreateBadge(R.id.nav_chat).isVisible)
        // Selecting the Chats tab while it is already selected would be a reselection, so go
        // through another tab first.
        nav.selectedItemId = R.id.nav_rent
        nav.selectedItemId = R.id.nav_chat
        idle()
        assertFalse(nav.getOrCreateBadge(R.id.nav_chat).isVisible)
        main.pause().stop().destroy()
    }

    @Test
    fun roomSendsToTheOthersInboxWhereMainActivityStoresIt() {
        // The second sign-in is the one that stays active, so "me" sends and "other" only
        // receives.
        val other = signIn("+15550000003")
        val me = signIn("+15550000004")
        profile("Mia", "https://example.com/mia.png")
        val intent = Intent(context, ChatRoomActivity::class.java)
            .putExtra(ChatRoomActivity.UID, other).putExtra(ChatRoomActivity.NAME, "Oscar")
        val room = Robolectric.buildActivity(ChatRoomActivity::class.java, intent).setup()
        val edit = room.get().findViewById<EditText>(R.id.chat_room_msg_edit_text)
        val sendButton = room.get().findViewById<View>(R.id.chat_room_send_button)
        val list = room.get().findViewById<RecyclerView>(R.id.chat_room_recyclerView)
        edit.setText("see you at 8")
        sendButton.performClick()
        // The row counts as sent only once the progress spinner is gone and the tick is shown.
        waitFor("shown as sent") {
            (list.findViewHolderForAdapterPosition(0) as? ChatsListAdapter.ChatsViewHolder)?.let {
                it.chat_msg_text_view.text.toString() == "see you at 8" && it.tick_progress.visibility == View.GONE &&
                    it.send_index_tick_image_view.visibility == View.VISIBLE
            } == true
        }
        // single() also checks that the send wrote exactly one document.
        val doc = inbox(other).get().result.documents.single()
        assertEquals(me, doc.getString("uid"))
        assertEquals(EnumsMsg.MSG.type.toLong(), doc.getLong("ty"))
        assertNotNull(doc.getTimestamp("t"))
        assertEquals("Mia", doc.getString("name"))
        assertEquals("see you at 8", doc.getString("m"))
        // "u" carries the sender's image_url from the profile.
        assertEquals("https://example.com/mia.png", doc.getString("u"))

        // An empty message is not sent: the inbox keeps one document and the list keeps one row.
        edit.setText("")
        sendButton.performClick()
        idle()
        assertEquals(1, inbox(other).get().result.size())
        assertEquals(1, list.adapter!!.itemCount)
        room.pause().stop().destroy()

        // Signing in with the first number again makes "other" the active user, so MainActivity
        // reads its inbox.
        signIn("+15550000003")
        profile("Oscar", null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        var stored: List<Chats> = emptyList()
        // No lifecycle owner exists here, so the LiveData is observed forever. Rows are keyed by
        // the sender's uid.
        ChatsRoomDatabase.getDatabase(context).chatsDao().getAllChats(me).observeForever { stored = it }
        // Seen from the receiver, the message is not its own.
        waitFor("stored in the other's chats") { stored.any { it.msg == "see you at 8" && !it.isMine } }
        assertEquals("Mia", ConversationRoomDatabase.getDatabase(context).conversationDao().getConversation(me)?.name)
        main.pause().stop().destroy()
    }
}

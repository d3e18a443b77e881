/*
 * Shows the conversation with one user and sends text to them. Messages come from a ChatsViewModel
 * built for that uid and go into ChatsListAdapter, scrolled to the last row. A sent message is
 * first written locally with a sending state, and the stored conversation takes its text and time.
 * Then the Firestore write to the recipient's "C" collection settles the local row as sent or
 * failed. While the screen is resumed, CURRENT_UID names this chat and its unread count is
 * cleared.
 */
package qjh.rentme.Chats

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import qjh.rentme.Conversation.ConversationDao
import qjh.rentme.Conversation.ConversationRoomDatabase
import qjh.rentme.Enums.EnumsMsg
import qjh.rentme.Enums.EnumsObserver
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility

/**
 * The chat with one person, opened with their UID, NAME and IMAGE_URL.
 */
class ChatRoomActivity : AppCompatActivity() {

    private lateinit var uid: String
    private lateinit var chatsViewModel: ChatsViewModel
    private lateinit var chatsDao: ChatsDao
    private lateinit var conversationDao: ConversationDao

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_room)
        PreferencesUtility.init(this)
        // The uid extra is required: the `!!` throws if it is missing, and the view model, the
        // notification reset and each send key on it.
        uid = intent.getStringExtra(UID)!!
        val name = intent.getStringExtra(NAME)
        val image_url = intent.getStringExtra(IMAGE_URL)
        chatsDao = ChatsRoomDatabase.getDatabase(application).chatsDao()
        conversationDao = ConversationRoomDatabase.getDatabase(application).conversationDao()

        val toolbar = findViewById<Toolbar>(R.id.chat_room_toolbar)
        toolbar.title = name
        setSupportActionBar(toolbar)

        val recyclerView = findViewById<RecyclerView>(R.id.chat_room_recyclerView)
        val layoutManager = LinearLayoutManager(this)
        // stackFromEnd fills the list from the bottom, so a short thread sits against the input
        // bar.
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager
        val adapter = ChatsListAdapter(image_url, name)
        recyclerView.adapter = adapter

        chatsViewModel = ViewModelProviders.of(this, MyViewModelFactory(application, uid)).get(ChatsViewModel::class.java)
        chatsViewModel.allChats.observe(this, Observer { chats ->
            adapter.submitList(chats)
            // An empty list has no position to scroll to; otherwise the last index is used, for
            // example 4 for 5 chats.
            if (chats.isNotEmpty()) recyclerView.scrollToPosition(chats.size - 1)
        })

        val msg_edit_text = findViewById<EditText>(R.id.chat_room_msg_edit_text)
        findViewById<ImageView>(R.id.chat_room_send_button).setOnClickListener {
            sendText(msg_edit_text)
        }
        msg_edit_text.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) sendText(msg_edit_text)
            // Only the send action is consumed; other IME actions return false and get their
            // default handling.
            actionId == EditorInfo.IME_ACTION_SEND
        }
    }

    override fun onResume() {
        super.onResume()
        // MainActivity counts no unread messages for the open chat
        CURRENT_UID = uid
        // The reset runs on each resume, not only on creation, so returning to the chat clears
        // messages counted while it was paused.
        GlobalScope.launch {
            conversationDao.resetNotification(uid)
        }
    }

    override fun onPause() {
        super.onPause()
        // Cleared on pause, so messages for this chat count as unread again while it is in the
        // background.
        CURRENT_UID = null
    }

    private fun sendText(msg_edit_text: EditText) {
        val msg = msg_edit_text.text.toString()
        // Whitespace-only input is dropped and the box keeps what was typed.
        if (msg.isBlank())
            return
        msg_edit_text.setText("")
        // The local row and the conversation use this device time, while the Firestore map gets
        // the server's time through FieldValue.serverTimestamp().
        val time_stamp = System.currentTimeMillis()
        val map: MutableMap<String, Any> = mutableMapOf(
            "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
            "ty" to EnumsMsg.MSG.type,
            "t" to FieldValue.serverTimestamp(),
            "name" to (PreferencesUtility.profile_name ?: "opps error"),
            "m" to msg
        )
        // "u" is added only when an image url is stored; otherwise the map has no "u" key.
        PreferencesUtility.image_url?.let {
            map.put("u", it)
        }
        GlobalScope.launch {
            // send_index 1 shows the spinner; 2 (sent) or 0 (failed) replaces it by the outcome
            val id = chatsDao.insert(
                Chats(0L, uid, EnumsMsg.MSG.type, true, 1, msg, null, null, null, null, null,
                    time_stamp, null, null, EnumsObserver.INSERT.type, false)
            )
            // Only an existing conversation row is updated; when getConversation gives null, none
            // is created here.
            conversationDao.getConversation(uid)?.let {
                it.msg = msg
                it.time_stamp = time_stamp
                conversationDao.update(it)
            }
            FirebaseFirestore.getInstance().collection("USERS").document(uid).collection("C").add(map)
                .addOnCompleteListener { task ->
                    GlobalScope.launch {
                        // The id that insert returned ties the outcome to the row written above,
                        // and the update runs in a new coroutine launched from the Task callback.
                        chatsDao.update(if (task.isSuccessful) 2 else 0, EnumsObserver.UPDATE.type, id)
                    }
                }
        }
    }

    companion object {
        const val UID = "UID"
        const val NAME = "NAME"
        const val IMAGE_URL = "IMAGE_URL"

        /**
         * The uid of the chat on screen, null when no chat room is shown.
         */
        var CURRENT_UID: String? = null
    }
}

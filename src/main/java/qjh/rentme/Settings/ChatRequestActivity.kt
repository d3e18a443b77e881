/*
 * Shows the conversation list. A vertical RecyclerView is bound to a ConversationListAdapter, and
 * the allConversation data of an activity-scoped ConversationViewModel is observed, so each new
 * list is handed to the adapter through submitList. Because the view model comes from
 * ViewModelProviders, the same instance is kept across configuration changes of this activity.
 */
package qjh.rentme.Settings

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import qjh.rentme.Conversation.ConversationListAdapter
import qjh.rentme.Conversation.ConversationViewModel
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility

class ChatRequestActivity : AppCompatActivity() {
    private lateinit var conversationViewModel: ConversationViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_request)
        PreferencesUtility.init(this);

        findViewById<RecyclerView>(R.id.conversation_recyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.conversation_recyclerView).itemAnimator =
            DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.conversation_recyclerView).overScrollMode =
            View.OVER_SCROLL_ALWAYS
        // Assigning null replaces the DefaultItemAnimator set above, so item changes appear
        // without animation.
        findViewById<RecyclerView>(R.id.conversation_recyclerView).itemAnimator = null
        val adapter =
            ConversationListAdapter()
        findViewById<RecyclerView>(R.id.conversation_recyclerView).adapter = adapter
        // Tells the RecyclerView that changes in adapter content do not alter its own size, so it
        // can skip re-measuring itself.
        findViewById<RecyclerView>(R.id.conversation_recyclerView).setHasFixedSize(true)
        conversationViewModel = ViewModelProviders.of(this).get(ConversationViewModel::class.java)
        // With this activity as lifecycle owner, updates arrive only while it is at least started,
        // and the observer is removed when it is destroyed.
        conversationViewModel.allConversation.observe(this, Observer { conversations ->
            // Update the adapter with the latest conversations.
            adapter.submitList(conversations)
        })
    }
}

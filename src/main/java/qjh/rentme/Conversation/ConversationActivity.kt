package qjh.rentme.Conversation

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility

class ConversationActivity: AppCompatActivity() {

    private lateinit var conversationViewModel: ConversationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)

        val context = this
        // Preferences are set up before any view or view model work that may read them.
        PreferencesUtility.init(context)

        // Find the RecyclerView elements
        val recyclerView = findViewById<RecyclerView>(R.id.conversation_recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Overwritten below by null, so this animator is never used.
        recyclerView.itemAnimator = DefaultItemAnimator()

        // Always show the overscroll effect for this recyclerview
        recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS

        // Disable item animations
        recyclerView.itemAnimator = null

        // Set the Adapter for RecyclerView
        val adapter = ConversationListAdapter()
        // The adapter starts empty and is only filled by the observer, so the first frame shows no
        // rows.
        recyclerView.adapter = adapter

        // Item changes don't affect the RecyclerView's size
        findViewById<RecyclerView>(R.id.conversation_recyclerView).setHasFixedSize(true)

        // Add an Observer on the LiveData returned by the view model.
        // The onChanged() method fires when the observed data changes and the activity is
        // in the foreground.
        conversationViewModel = ViewModelProviders.of(this).get(ConversationViewModel::class.java)
        // Bound to this activity's lifecycle, so updates stop after destroy; submitList diffs each
        // new list against the last one.
        conversationViewModel.allConversation.observe(this, Observer { conversation ->
            // Update the cached copy of the conversations in the adapter.
            adapter.submitList(conversation)
        })
    }
}

package qjh.rentme.Fragments

import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import qjh.rentme.Chats.ChatRoomActivity
import qjh.rentme.Conversation.Conversation
import qjh.rentme.Conversation.ConversationListAdapter
import qjh.rentme.Conversation.ConversationViewModel
import qjh.rentme.MainActivity
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility

class ChatFragment : Fragment() {

    private lateinit var conversationViewModel: ConversationViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_chat, container, false)
        val recyclerView: RecyclerView = v.findViewById(R.id.chat_fragment_recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
        // Without an item animator, changed rows are rebound in place rather than animated.
        recyclerView.itemAnimator = null

        val adapter = ConversationListAdapter()
        // A tap opens the chat room with that person's uid, name and image
        adapter.setOnItemClickListener(object : ConversationListAdapter.OnItemClickListener {
            override fun onItemClick(current: Conversation) {
                val intent = Intent(context, ChatRoomActivity::class.java)
                intent.putExtra(ChatRoomActivity.UID, current.uid)
                intent.putExtra(ChatRoomActivity.NAME, current.name)
                intent.putExtra(ChatRoomActivity.IMAGE_URL, current.image_url)
                startActivity(intent)
            }

            override fun onItemLongClick(current: Conversation, contextMenu: ContextMenu) {
            }
        })
        recyclerView.adapter = adapter
        // Item changes do not resize the RecyclerView itself, so it need not be re-measured for
        // them.
        recyclerView.setHasFixedSize(true)

        // Scoped to this fragment, so the list is kept across rotation.
        conversationViewModel = ViewModelProviders.of(this).get(ConversationViewModel::class.java)
        // viewLifecycleOwner stops updates once this view is destroyed, even while the fragment
        // itself lives on.
        conversationViewModel.allConversation.observe(viewLifecycleOwner, Observer { conversations ->
            adapter.submitList(conversations)
        })
        return v
    }

    // Showing the chats clears the unread count, as opening the schedule does for its badge.
    override fun onResume() {
        super.onResume()
        PreferencesUtility.chat_noti = 0
        (activity as? MainActivity)?.updateNav()
    }

    companion object {
        val TAG = "ChatFrag"

        fun newInstance(): ChatFragment {
            return ChatFragment()
        }
    }
}

/*
 * Shows and sends the group chat of a live stream, stored as documents in the GC collection under
 * the broadcaster's document in LIVE. onCreateView builds the list and input bar, starts a one-off
 * page of older messages with getChats, and registers a snapshot listener for newer ones with
 * addGroupChatListener; the shared last_date timestamp splits the two. Sent messages are added to
 * the adapter's dataSet at once, written to Firestore, then marked sent or failed, while the
 * listener inserts only other users' messages. removeFirstMsg trims the list from the top once it
 * holds more than maxChat rows. Swiping a row fills the reply bar, and its text goes out as mr
 * with the next send.
 */
package qjh.rentme.GroupChat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import java.lang.ref.WeakReference

import kotlinx.coroutines.GlobalScope

import qjh.rentme.Enums.EnumsMsg
import qjh.rentme.LiveStreaming.VideoActivity
import qjh.rentme.LiveStreaming.VideoActivityListener
import qjh.rentme.MessageSwipeController
import qjh.rentme.R
import qjh.rentme.SwipeControllerActions
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

/**
 * Acts as the refresh listener of its own SwipeRefreshLayout, so a pull loads the next older page
 * through onRefresh.
 */
class GroupChatFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var adapter: WeakReference<GroupChatListAdapter>
    private lateinit var group_chat_input_bar_reply_layout: ConstraintLayout
    private lateinit var group_chat_recyclerView: RecyclerView
    private lateinit var refresh_group_chat: SwipeRefreshLayout
    /**
     * Set in onAttach; onCreateView and the copy action read it, and the fragment lifecycle runs
     * both after attach.
     */
    private lateinit var myContext: Context
    /**
     * Stays null when the host activity does not implement VideoActivityListener, in which case
     * the Pin item does nothing.
     */
    private var listener: VideoActivityListener? = null
    /**
     * Guards profile opening: set true when a profile sheet is requested and back to false in its
     * callback; a cleared reference counts as still loading.
     */
    private var isClick: WeakReference<Boolean> = WeakReference(false)
    /**
     * True when the signed-in user is the broadcaster; set in onCreateView and used for the Pin
     * menu item and the profile sheet.
     */
    var isHost = false
    /**
     * Keeps getChats from starting a second page query while one is in flight; cleared when that
     * query completes.
     */
    private var isLoadingChats = false
    /**
     * Text of the message being replied to, set by a swipe and copied into the next sent row and
     * its mr field before closeReply clears it.
     */
    private var reply : String? = null
    /**
     * Boundary between history and live updates: pages fetch rows older than it, and the listener
     * fetches rows at or after its value at registration. Each non-empty page moves it back to
     * that page's oldest timestamp.
     */
    private var last_date: Timestamp
    /**
     * Page size for getChats: each refresh asks for at most 15 older rows.
     */
    private val limit : Long = 15
    /**
     * Read at construction, so a signed-in user is required here; compared with each document's
     * uid to tell own rows from others.
     */
    private val my_uid : WeakReference<String> = WeakReference(FirebaseAuth.getInstance().currentUser!!.uid)


    // This fragment's own registration: a recreated view replaces it, and onDetach removes it.
    var groupListener: ListenerRegistration? = null

    companion object {
        val TAG = "ChatFragment"
    }

    init{
        last_date = Timestamp.now()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        myContext = context
        // Initialised here because the send methods read profile_name and username from it, and
        // onCreateView already sends a message.
        PreferencesUtility.init(myContext)
        // A host that is not a VideoActivityListener is tolerated: the cast failure is swallowed
        // and listener stays null.
        try {
            listener = context as VideoActivityListener
        } catch (e: ClassCastException) {
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        // groupListener is removed on detach to stop updates reaching a detached fragment.
        groupListener?.remove()
        groupListener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v =  inflater.inflate(R.layout.activity_group_chat, container, false)

        group_chat_recyclerView = v.findViewById(R.id.group_chat_recyclerView)
        val group_chat_input_bar_reply_name : TextView = v.findViewById(R.id.group_chat_input_bar_reply_name)
        val group_chat_input_bar_reply_text_view : TextView = v.findViewById(R.id.group_chat_input_bar_reply_text_view)
        val group_chat_room_reply_close : ImageView = v.findViewById(R.id.group_chat_room_reply_close)
        val group_chat_send_button : ImageView = v.findViewById(R.id.group_chat_send_button)
        val group_chat_msg_edit_text : EditText = v.findViewById(R.id.group_chat_msg_edit_text)
        val recycler_group_chat_layout : RelativeLayout = v.findViewById(R.id.recycler_group_chat_layout)
        val group_chat_input_bar_view : ConstraintLayout = v.findViewById(R.id.group_chat_input_bar_view)
        refresh_group_chat = v.findViewById(R.id.refresh_group_chat)
        group_chat_input_bar_reply_layout = v.findViewById(R.id.group_chat_input_bar_reply_layout)

        val lm = LinearLayoutManager(myContext)
        // stackFromEnd keeps a short list pinned to the bottom, so the newest row sits just above
        // the input bar.
        lm.stackFromEnd = true
        lm.orientation = RecyclerView.VERTICAL
        group_chat_recyclerView.layoutManager = lm
        group_chat_recyclerView.itemAnimator = DefaultItemAnimator()
        group_chat_recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
        // This replaces the DefaultItemAnimator set above, so inserts, removals and markSent's
        // change notifications are drawn without animation.
        group_chat_recyclerView.itemAnimator = null
        isHost = VideoActivity.broadcasterFirebaseUid == FirebaseAuth.getInstance().currentUser!!.uid
        adapter = WeakReference(GroupChatListAdapter())
        group_chat_recyclerView.adapter = adapter.get()
        adapter.get()?.registerAdapterDataObserver(object :RecyclerView.AdapterDataObserver(){
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // On every insertion, including rows a page puts on top, the list scrolls toward
                // its end, so new messages stay in view.
                adapter.get()?.itemCount?.let {
                    lm.smoothScrollToPosition(group_chat_recyclerView, null, it)
                }
            }
        })

        val actions : SwipeControllerActions = object : SwipeControllerActions() {
            override fun showReplyUI(position: Int) {
                val chat = adapter.get()?.getChat(position)
                // Only plain MSG rows can be replied to; the swiped row's name and text fill the
                // reply bar and its text becomes reply.
                if(chat != null && chat.type == EnumsMsg.MSG.type){
                    group_chat_input_bar_reply_layout.visibility = View.VISIBLE
                    group_chat_input_bar_reply_name.text = chat.name
                    group_chat_input_bar_reply_text_view.text = chat.msg
                    reply = chat.msg
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(MessageSwipeController(myContext, actions))

        group_chat_room_reply_close.setOnClickListener {
            closeReply()
        }

        itemTouchHelper.attachToRecyclerView(group_chat_recyclerView)
        adapter.get()?.setOnItemClickListener(object : GroupChatListAdapter.OnItemClickListener{
            // Rows with an empty uid, such as the welcome row built at the end of onCreateView,
            // return before any profile opens.
            override fun onItemClick(chat: GroupChatModel) {
                //return if the click is for opening proFile of host
                if(chat.uid == "")
                    return

                //check if click is still loading
                if(isClick.get() ?: true){
                    activity?.let {
                        Toast.makeText(WeakReference(it).get(), "Loading...",
                            Toast.LENGTH_SHORT).show()
                    }
                    return
                }

                //update is loading
                isClick = WeakReference(true)

                // isClick goes back to false only in the callback passed to
                // openBottomSheetProfile, so until that runs every further tap just shows the
                // Loading toast.
                fragmentManager?.let {
                    Utility.openBottomSheetProfile(chat.uid, !chat.isMine, false, false,isHost, chat.isMine,
                        WeakReference(it)) {
                        isClick = WeakReference(false)
                    }
                }
            }

            override fun onItemLongClick(chat: GroupChatModel, contextMenu: ContextMenu) {
                Log.d(TAG, "onItemLongClick ${chat.type.toString()}")
                // Only MSG rows get menu items: Copy for everyone, and Pin only for the host,
                // which hands the row to the activity listener.
                if(chat.type == EnumsMsg.MSG.type){
                    contextMenu.add("Copy")
                        .setOnMenuItemClickListener {
                            val clipboard: ClipboardManager =
                                myContext .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // The clip label is fixed; only the message text is copied.
                            val clip = ClipData.newPlainText("label",chat.msg)
                            clipboard.setPrimaryClip(clip)
                            true
                        }
                    if(isHost)
                        contextMenu.add("Pin")
                            .setOnMenuItemClickListener {
                                listener?.pin(chat)
                                true
                            }
                }
            }
        })

        group_chat_send_button.setOnClickListener {
            sendText(group_chat_msg_edit_text, group_chat_input_bar_view, it)
        }

        // The keyboard's send action and the button both go through sendText with the same field
        // and input bar.
        group_chat_msg_edit_text.setOnEditorActionListener { v, actionId, event ->
            if((actionId == EditorInfo.IME_ACTION_SEND)  && v != null){
                sendText(group_chat_msg_edit_text, group_chat_input_bar_view, v)
                true
            }else
                false
        }

        // The button starts disabled and dimmed to 0.32 alpha until the watcher sees text.
        group_chat_send_button.isEnabled = false
        activity?.runOnUiThread {
            group_chat_send_button.alpha = 0.32f
        }
        group_chat_msg_edit_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                p0?.let {
                    // trim(' ') strips only spaces, so "   " disables sending while " a " enables
                    // it; sendText still sends the full text, spaces included.
                    if(it.toString().trim(' ') == ""){
                        activity?.runOnUiThread {
                            group_chat_send_button.alpha = 0.32f
                        }
                        group_chat_send_button.isEnabled = false
                    }else{
                        activity?.runOnUiThread {
                            group_chat_send_button.alpha = 1f
                        }
                        group_chat_send_button.isEnabled = true
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
        // getChats only starts the page query; its success callback runs later on the main thread,
        // so on a first view addGroupChatListener, called next, still sees last_date at its
        // creation value.
        getChats()
        addGroupChatListener()
        refresh_group_chat.setOnRefreshListener(this)

        //add first msg
        val firstMsg = GroupChatModel(EnumsMsg.MSG.type,"",
            myContext.getString(R.string.first_live_stream_msg),
            reply, -1, false,
            "",
            "", System.currentTimeMillis())
        // The welcome row has an empty uid and isMine false; later pages insert older rows above
        // it, since they add at the top.
        adapter.get()?.dataSet?.add(firstMsg)
        adapter.get()?.notifyItemInserted(0)
        // Announces the join as a normal message; the listener skips the user's own uid, so it
        // appears only once, from the local copy.
        autoSendText("joined the LIVE")
        return v
    }



    /**
     * Sends msg as the current user without touching the input field, on the same path as
     * sendText: add the row locally with send_index -1, write the map to GC, then set send_index
     * to 2 on success or 0 on failure.
     */
    public fun autoSendText(msg : String) {
        //check if its a empty string
        if (msg == "")
            return

        view?.let{
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(it.windowToken, 0)
        }

        // The local row shows device time, while the document's t is set by the server, and pages
        // and the listener order by that.
        val date = System.currentTimeMillis()
        val chat = GroupChatModel(
            EnumsMsg.MSG.type,
            my_uid.get() ?: "",
            msg,
            reply, -1, true, PreferencesUtility.profile_name, PreferencesUtility.username, date)
        val map : MutableMap<String, Any>    = mutableMapOf(
            "m" to msg,
            "name" to (PreferencesUtility.profile_name ?: "opps error"),
            "um" to (PreferencesUtility.username ?: "opps error"),
            "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
            "ty" to EnumsMsg.MSG.type,
            "t" to FieldValue.serverTimestamp()
        )
        // mr is written only when a reply is pending, and insertMessage reads it back as a
        // nullable reply.
        reply?.let {
            map.put("mr", it)
        }

        // Called only after reply was copied into chat and map, since it sets reply to null.
        closeReply()
        adapter.get()?.let {
            // index is the position the optimistic row takes; the callbacks later find the row
            // itself again, as rows before it may have been removed in the meantime.
            val index = it.itemCount
            adapter.get()?.dataSet?.add(chat)
            adapter.get()?.notifyItemInserted(index)
            val groupChat = FirebaseFirestore.getInstance().collection("LIVE").document(VideoActivity.broadcasterFirebaseUid!!).collection("GC")
            // Both outcomes also call removeFirstMsg, which drops one row from the top if the list
            // has grown past maxChat.
            groupChat.add(map).addOnSuccessListener {
                GlobalScope.run {
                    markSent(chat, 2)
                    removeFirstMsg()
                }

            }.addOnFailureListener {_ ->
                GlobalScope.run {
                    markSent(chat, 0)
                    removeFirstMsg()}
            }
        }
    }

    /**
     * Sends the input field's text: clears the field, hides the input bar view, adds the row
     * locally, then writes it to GC and sets its send_index from the outcome.
     */
    public fun sendText(group_chat_msg_edit_text : EditText,
                        group_chat_input_bar_view : ConstraintLayout,
                        view : View?){
        val msg = group_chat_msg_edit_text.text.toString()

        //check if its a empty string
        if(msg == "")
            return

        view?.let{
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(it.windowToken, 0)
        }

        val date = System.currentTimeMillis()
        val chat = GroupChatModel(EnumsMsg.MSG.type,
            my_uid.get() ?: "",
            msg,
            reply, -1, true, PreferencesUtility.profile_name, PreferencesUtility.username, date)
        // The field is cleared and the input bar view hidden before the write, so both happen even
        // when the write later fails.
        group_chat_msg_edit_text.setText("")
        group_chat_input_bar_view.visibility = View.GONE
        val map : MutableMap<String, Any>    = mutableMapOf(
            "m" to msg,
            "name" to (PreferencesUtility.profile_name ?: "opps error"),
            "um" to (PreferencesUtility.username ?: "opps error"),
            "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
            "ty" to EnumsMsg.MSG.type,
            "t" to FieldValue.serverTimestamp()
        )
        reply?.let {
            map.put("mr", it)
        }

        closeReply()
        adapter.get()?.let {
            val index = it.itemCount
            adapter.get()?.dataSet?.add(chat)
            adapter.get()?.notifyItemInserted(index)
            val groupChat = FirebaseFirestore.getInstance().collection("LIVE").document(VideoActivity.broadcasterFirebaseUid!!).collection("GC")
            // Same outcome handling as autoSendText: 2 on success, 0 on failure, then a trim.
            groupChat.add(map).addOnSuccessListener {
                GlobalScope.run {
                    markSent(chat, 2)
                    removeFirstMsg()
                }

            }.addOnFailureListener {_ ->
                GlobalScope.run {
                    markSent(chat, 0)
                    removeFirstMsg()
                }
            }
        }
    }

    /**
     * A pull-to-refresh loads the next older page; getChats stops the spinner in its completion
     * callback.
     */
    override fun onRefresh() {
        getChats()
        Log.d(TAG, "On refresh")
    }
    /**
     * Row count above which removeFirstMsg drops the top row; with 21 rows one call leaves 20.
     */
    private val maxChat = 20

    /**
     * Fetches up to limit rows strictly older than last_date, newest first, and puts them above
     * the current rows. After a non-empty page last_date becomes its oldest timestamp, so the next
     * call goes further back; an empty page leaves it unchanged, and the next refresh runs the
     * same query.
     */
    private fun getChats(){
        if(isLoadingChats)
            return

        isLoadingChats = true

        VideoActivity.broadcasterFirebaseUid?.let {
            FirebaseFirestore.getInstance().collection("LIVE").document(it).collection("GC")
                .whereLessThan("t", last_date)
                .orderBy("t", Query.Direction.DESCENDING).limit(limit).get()
                .addOnSuccessListener { value: QuerySnapshot ->
                    // Pages come newest first and are older than every row shown, so each goes
                    // on top; insertMessage notifies each row.
                    for (doc in value.documents)
                        // With a page of t = 9, 8, 7, inserting each at 0 gives 7, 8, 9 on top of
                        // the rows already shown, oldest first.
                        insertMessage(doc, top = true)
                    if(value.documents.size != 0)
                        // The last document is the oldest in a descending page; a missing t falls
                        // back to now.
                        last_date = value.documents.last().getTimestamp("t") ?: Timestamp.now()
                }.addOnCompleteListener {
                    // Runs on success and failure alike, so a failed page does not block later
                    // refreshes.
                    isLoadingChats = false
                    refresh_group_chat.isRefreshing = false
                }
        } ?: kotlin.run {
            // With no broadcaster uid nothing is fetched, and the flag is cleared at once.
            isLoadingChats = false
        }
    }

    /**
     * Builds a row from a GC document and inserts it at the top or the end. Missing fields fall
     * back to MSG type, the current time, placeholder names or empty text. Rows from the current
     * user get send_index 2 and isMine true; others get -1. With manage true, as the listener
     * passes, a trim follows the insert.
     */
    private fun insertMessage(document: DocumentSnapshot, manage : Boolean = false, top : Boolean = false){
        val ty = document.getLong("ty")?.toInt() ?: EnumsMsg.MSG.type
        val date : Timestamp = document.getTimestamp("t") ?: Timestamp.now()
        val name = document.getString("name") ?: "opps error"
        val username = document.getString("um") ?: "opps error"
        val msg = document.getString("m") ?: ""
        val reply = document.getString("mr")
        val uid = document.getString("uid") ?: ""
        // Any type other than MSG keeps its sender, reply and time but shows a fixed notice
        // instead of its text.
        val chat = when (ty) {
            EnumsMsg.MSG.type -> {
                GroupChatModel(ty, uid, msg, reply, if(uid != (my_uid.get() ?: "")) -1 else 2,
                    uid == (my_uid.get() ?: ""), name, username, date.toDate().time)
            }
            else -> {
                //other message types are not supported
                GroupChatModel(ty, uid, "Not supported - please update", reply, if(uid != (my_uid.get() ?: "")) -1 else 2,
                    uid == (my_uid.get() ?: ""), name, username, date.toDate().time)
            }
        }

        if(top) adapter.get()?.dataSet?.add(0, chat) else adapter.get()?.dataSet?.add(chat)
        adapter.get()?.let {
            // size is read after the add, so an append is reported at size - 1, for example
            // position 4 for a fifth row.
            val size = it.dataSet.size
            if(size != 0)
                it.notifyItemInserted(if(top) 0 else size - 1)
        }

        if(manage)
            removeFirstMsg()
    }

    // Sets a sent row's send_index and redraws the row wherever it now is; a row already dropped
    // is left alone.
    private fun markSent(row: GroupChatModel, sendIndex: Int) {
        row.send_index = sendIndex
        // Looks the row up by identity rather than equality, so an identical message elsewhere in
        // the list is not redrawn instead.
        adapter.get()?.let { a -> a.dataSet.indexOfFirst { it === row }.takeIf { it >= 0 }?.let { a.notifyItemChanged(it) } }
    }

    /**
     * Removes the top row at most once per call; with size 21 and maxChat 20 one row goes, with 20
     * none do.
     */
    fun removeFirstMsg() {
        val size = adapter.get()?.dataSet?.size ?: 0
        if(size > maxChat){
            adapter.get()?.dataSet?.removeAt(0)
            adapter.get()?.notifyItemRemoved(0)
        }
    }

    /**
     * Listens for GC documents with t at or after last_date in ascending order; the first snapshot
     * reports each matching document as ADDED, later ones only the changes. Only ADDED documents
     * from other users become rows; MODIFIED and REMOVED are only logged.
     */
    private fun addGroupChatListener(){
        // A recreated view registers again, so the earlier registration goes first.
        groupListener?.remove()
        groupListener = FirebaseFirestore.getInstance().collection("LIVE")
            .document(VideoActivity.broadcasterFirebaseUid!!).collection("GC")
            .whereGreaterThanOrEqualTo("t", last_date)
            .orderBy("t", Query.Direction.ASCENDING).addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        return
                    }

                    // Firestore passes a snapshot whenever e is null, which the check above
                    // ensures.
                    for (change in snapshot!!.documentChanges) {
                        when (change.type) {
                            DocumentChange.Type.ADDED -> {
                                Log.w(TAG, "insert msg")
                                // Own messages are skipped here because sendText and autoSendText
                                // have already added them locally, and adding them again would
                                // show each one twice.
                                if((change.document.getString("uid") ?: "") != (my_uid.get() ?: ""))
                                    insertMessage(change.document, true)
                            }
                            DocumentChange.Type.MODIFIED -> Log.d(TAG, "Modified document: " + change.document.data)
                            DocumentChange.Type.REMOVED -> Log.d(TAG, "Removed document: " + change.document.data)
                        }
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Registers only when no registration exists, for example after onDetach cleared it;
        // otherwise the one from onCreateView stays.
        groupListener ?: addGroupChatListener()
    }

    /**
     * Hides the reply bar and clears reply; both send methods call it after reading reply, and the
     * close icon calls it directly.
     */
    private fun closeReply() {
        group_chat_input_bar_reply_layout.visibility = View.GONE
        reply = null
    }
}

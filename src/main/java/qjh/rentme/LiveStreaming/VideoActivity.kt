package qjh.rentme.LiveStreaming

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference

import qjh.rentme.BottomSheet.BottomSheetProfile
import qjh.rentme.Enums.EnumsMsg
import qjh.rentme.Extensions.setSafeOnClickListener
import qjh.rentme.GroupChat.GroupChatFragment
import qjh.rentme.GroupChat.GroupChatModel
import qjh.rentme.Keys.FirestoreKeys
import qjh.rentme.LiveStreaming.Audience.AudienceFrag
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

/**
 * The live room. The video itself is a placeholder panel; the viewer strip and the group chat are
 * read from LIVE/{broadcaster uid}. ROLE 1 is the broadcaster, 2 the audience.
 */
class VideoActivity : AppCompatActivity(), VideoActivityListener, AudienceFrag.AudFragListener,
    BottomSheetProfile.BottomSheetListener {

    private var isBroadcaster = false
    private var roomUid: String? = null
    private var isClick = false
    private var pinListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        PreferencesUtility.init(this)
        // Lets the static kick reach this screen without keeping it alive after it is destroyed.
        instance = WeakReference(this)
        isBroadcaster = intent.getIntExtra("ROLE", 2) == 1
        // Taken from the static field, which must be set before this activity starts.
        roomUid = broadcasterFirebaseUid

        findViewById<TextView>(R.id.video_room_name).text = intent.getStringExtra("ROOM_NAME")
        val avatar = findViewById<CircleImageView>(R.id.video_broadcaster_avatar)
        Glide.with(this).load(intent.getStringExtra("PROFILE_URL")).into(avatar)
        // The hang-flower button is offered to the audience only, never to the broadcaster.
        avatar.setSafeOnClickListener {
            roomUid?.let { openProfile(it, !isBroadcaster) }
        }

        // The chat fragment hides its input bar after each send; this button brings it back.
        findViewById<View>(R.id.video_chat_button).setOnClickListener {
            supportFragmentManager.findFragmentByTag(GroupChatFragment.TAG)?.view
                ?.findViewById<View>(R.id.group_chat_input_bar_view)?.visibility = View.VISIBLE
        }

        // The broadcaster's pin is stored on the room's document, so everyone in the room sees it.
        pinListener = roomUid?.let { id ->
            FirebaseFirestore.getInstance().collection(FirestoreKeys.LIVE).document(id).addSnapshotListener { doc, _ ->
                val pin = doc?.get(FirestoreKeys.pin) as? Map<*, *> ?: return@addSnapshotListener
                val pinned = findViewById<TextView>(R.id.video_pinned_message)
                pinned.text = getString(R.string.live_pinned, pin[FirestoreKeys.name], pin[FirestoreKeys.msg])
                pinned.visibility = View.VISIBLE
            }
        }

        // After a rotation the fragment manager restores both fragments itself; adding them again
        // would duplicate them.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.video_audience_container, AudienceFrag(), AudienceFrag.TAG)
                .replace(R.id.video_group_chat_container, GroupChatFragment(), GroupChatFragment.TAG)
                .commit()
        }
    }

    private fun openProfile(uid: String, showHangBtn: Boolean) {
        // Blocks a second profile sheet until the callback below clears the flag.
        if (isClick)
            return
        isClick = true
        val isMine = uid == FirebaseAuth.getInstance().currentUser!!.uid
        Utility.openBottomSheetProfile(uid, !isMine, showHangBtn, true, isBroadcaster, isMine,
            WeakReference(supportFragmentManager)) {
            isClick = false
        }
    }

    override fun pin(chat: GroupChatModel) {
        // Always written to my own room document; merge keeps the room's other fields.
        FirebaseFirestore.getInstance().collection(FirestoreKeys.LIVE).document(FirebaseAuth.getInstance().currentUser!!.uid)
            .set(mapOf(FirestoreKeys.pin to mapOf(FirestoreKeys.name to chat.name, FirestoreKeys.msg to chat.msg)), SetOptions.merge())
    }

    override fun onClickProfile(uid: String) {
        openProfile(uid, false)
    }

    override fun onOptionClick(index: Int, uid: String) {
        // Without a room uid, no option does anything.
        val host = roomUid ?: return
        when (index) {
            BottomSheetProfile.KICK_USER -> kickOut(uid, host)
            BottomSheetProfile.KICK_BAN_USER -> {
                kickOut(uid, host)
                // PostAdapter refuses entry to any uid in the room's "b" list.
                val live = FirebaseFirestore.getInstance().collection("LIVE").document(host)
                live.get().addOnSuccessListener {
                    // A missing or non-list b starts an empty list. The uid is appended even if it
                    // is already there.
                    val banned = ArrayList((it.get("b") as? List<String>) ?: listOf())
                    banned.add(uid)
                    // merge leaves the rest of the room document as it is.
                    live.set(mapOf("b" to banned), SetOptions.merge())
                }
            }
            BottomSheetProfile.REPORT -> Utility.openReportDialog(uid, this)
            BottomSheetProfile.HANG_FLOWER -> {
                val intent = Intent(this, HangFlowerActivity::class.java)
                intent.putExtra(HangFlowerActivity.HOST_UID, uid)
                startActivity(intent)
            }
        }
    }

    /**
     * The viewer's MainActivity reads this trigger from its inbox and calls kick with the host uid.
     */
    private fun kickOut(uid: String, host: String) {
        FirebaseFirestore.getInstance().collection("USERS").document(uid).collection("C").add(mapOf(
            "ty" to EnumsMsg.TRIGGER.type,
            "trinum" to EnumsMsg.KICK_AUDIENCE.type,
            "uid" to host,
            "t" to FieldValue.serverTimestamp()
        ))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removed on every destroy, rotation included; the next onCreate registers a new one.
        pinListener?.remove()
        // Cleared only while it still points here, so a newer room screen keeps its reference.
        if (instance?.get() == this)
            instance = null
        // Leaving the room, not a configuration change: the broadcaster ends the stream, a viewer
        // leaves the audience.
        if (!isFinishing)
            return
        val id = roomUid ?: return
        val live = FirebaseFirestore.getInstance().collection("LIVE").document(id)
        if (isBroadcaster)
            live.delete()
        else
            live.collection("AUD").document(FirebaseAuth.getInstance().currentUser!!.uid).delete()
    }

    companion object {
        var broadcasterFirebaseUid: String? = null
        private var instance: WeakReference<VideoActivity>? = null

        /**
         * Closes the running room for a viewer kicked by the broadcaster whose uid is given.
         */
        fun kick(uid: String) {
            instance?.get()?.let {
                // A kick for another room, or one reaching the broadcaster's own screen, is
                // ignored.
                if (it.roomUid == uid && !it.isBroadcaster) {
                    Toast.makeText(it, R.string.live_kicked, Toast.LENGTH_LONG).show()
                    it.finish()
                }
            }
        }
    }
}

/*
 * Exercises live rooms through real activities under Robolectric, with one process acting as
 * broadcaster, viewers and late joiners by calling signIn before each user's actions. A
 * broadcaster fills in CustomActivityLive, which writes a room document under LIVE/<host uid> and
 * starts VideoActivity. Viewers find the room's card in the Explore feed of a freshly built
 * MainActivity and tap it to enter. The tests then drive chat, pinning, kick and ban from the
 * audience strip, paying for a flower tip, and the strip's ordering, checking both the views and
 * the stored documents.
 */
package qjh.rentme

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.stripe.android.view.CardInputWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import qjh.rentme.BottomSheet.BottomSheetProfile
import qjh.rentme.Enums.EnumsLivestream
import qjh.rentme.Enums.EnumsMsg
import qjh.rentme.GroupChat.GroupChatFragment
import qjh.rentme.LiveStreaming.Audience.AudienceFrag
import qjh.rentme.LiveStreaming.Audience.AudienceListAdapter
import qjh.rentme.LiveStreaming.CustomActivityLive
import qjh.rentme.LiveStreaming.HangFlowerActivity
import qjh.rentme.LiveStreaming.VideoActivity
import qjh.rentme.Rent.LiveStreamingModel
import qjh.rentme.Rent.PostAdapter
import qjh.rentme.Utility.PreferencesUtility
import java.util.Date

/** Live rooms end to end: one process plays every user, switching who is signed in. */
@RunWith(RobolectricTestRunner::class)
class LiveRoomTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        // freshApp runs before every test, so each test starts from its own data and preferences
        // and builds only the users it signs in.
        freshApp()
        PreferencesUtility.btm_navi = 1 // the app opens on Explore
    }

    /**
     * The tag is always "Music", and the go-live test reads that value back from the feed card.
     */
    private fun startLive(setup: CustomActivityLive, room: String) {
        setup.findViewById<EditText>(R.id.custom_live_room_name).setText(room)
        setup.findViewById<EditText>(R.id.custom_live_tag).setText("Music")
        click(setup.findViewById(R.id.custom_live_start))
    }

    /**
     * The CUSTOM type passed as VIDEO_TYPE is what the go-live test later expects to find stored
     * as the room document's "ver".
     */
    private fun customLive() = Robolectric.buildActivity(CustomActivityLive::class.java,
        Intent(app, CustomActivityLive::class.java).putExtra("VIDEO_TYPE", EnumsLivestream.CUSTOM.type)).setup().get()

    /**
     * signIn must come first so the room is written under the host's uid. The VideoActivity is
     * built from the intent the setup screen started, so the broadcaster really sits in its room,
     * and the host uid is returned with the controller.
     */
    private fun goLive(number: String): Pair<String, ActivityController<VideoActivity>> {
        val host = signIn(number, "Host")
        startLive(customLive(), "Room $number")
        return host to Robolectric.buildActivity(VideoActivity::class.java, started(VideoActivity::class.java)).setup()
    }

    /** The signed-in user's app, opened on the Explore feed (and listening to their inbox). */
    private fun feed(): RecyclerView {
        Thread.sleep(5) // the feed lists what was written before it opened
        // MainActivity is built anew on each call, so every feed reflects whoever is signed in at
        // that moment.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main.findViewById(R.id.explore_recycler_view)
    }

    private fun liveCard(list: RecyclerView, host: String): View? {
        // The feed mixes item types, so only a LiveStreamingModel whose uid matches the host
        // counts. A missing card gives null rather than an error, and the ended-room check relies
        // on that.
        val i = (list.adapter as PostAdapter).dataSet.indexOfFirst { it is LiveStreamingModel && it.uid == host }
        if (i < 0) return null
        // findViewHolderForAdapterPosition returns only rows that are laid out, so the list is
        // given room (5000) to bind the card before it is looked up.
        layOut(list, 5000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun enter(list: RecyclerView, host: String): ActivityController<VideoActivity>? {
        click(liveCard(list, host)!!)
        // Returns null when tapping the card starts no VideoActivity, which is how the ban test
        // detects that entry was refused.
        return started(VideoActivity::class.java)?.let { Robolectric.buildActivity(VideoActivity::class.java, it).setup() }
    }

    private fun leave(room: ActivityController<VideoActivity>) {
        // finish comes before the lifecycle is walked down to destroy. The idle afterwards lets
        // the leave's writes land before a test inspects the room document or the strip.
        room.get().finish()
        room.pause().stop().destroy()
        idle()
    }

    private fun strip(room: VideoActivity) = room.supportFragmentManager.findFragmentByTag(AudienceFrag.TAG)!!
        .requireView().findViewById<RecyclerView>(R.id.audience_recycle_view)

    private fun stripUids(room: VideoActivity) = (strip(room).adapter as AudienceListAdapter).dataSet.map { it.uid }

    private fun sheet(room: VideoActivity) =
        room.supportFragmentManager.findFragmentByTag("BottomSheetProfile") as BottomSheetProfile

    /**
     * The task's result is read at once with no wait, and a missing room shows up as exists()
     * being false.
     */
    private fun liveDoc(host: String) = db.collection("LIVE").document(host).get().result!!

    @Test
    fun goLiveShowsACardUntilTheBroadcasterLeaves() {
        val host = signIn("+6580000001", "Host")
        val setup = customLive()
        // Tapping start with an empty room name must write no room and put the required-name error
        // on that field.
        click(setup.findViewById(R.id.custom_live_start))
        assertFalse(liveDoc(host).exists())
        assertEquals(app.getString(R.string.live_room_name_required), setup.findViewById<EditText>(R.id.custom_live_room_name).error)

        startLive(setup, "Sunset")
        assertEquals(EnumsLivestream.CUSTOM.type.toLong(), liveDoc(host).getLong("ver"))
        val intent = started(VideoActivity::class.java)!!
        // The broadcaster enters with ROLE 1 and the channel set to its own uid.
        assertEquals(1, intent.getIntExtra("ROLE", 0))
        assertEquals(host, intent.getStringExtra("CHANNEL"))
        val room = Robolectric.buildActivity(VideoActivity::class.java, intent).setup()
        assertEquals("Sunset", room.get().findViewById<TextView>(R.id.video_room_name).text.toString())

        val card = liveCard(feed(), host)!!
        assertEquals("Sunset", card.findViewById<TextView>(R.id.live_stream_preview_name).text.toString())
        assertEquals("Music", card.findViewById<TextView>(R.id.live_stream_preview_category).text.toString())

        leave(room)
        // Once the broadcaster leaves, both the room document and its feed card are gone.
        assertFalse(liveDoc(host).exists())
        assertNull(liveCard(feed(), host))
    }

    @Test
    fun anAudienceMemberJoinsChatsAndLeaves() {
        val (host, hostRoom) = goLive("+6580000002")
        val viewer = signIn("+6580000003", "Vee")
        val viewerRoom = enter(feed(), host)!!
        // Entering is expected to add the viewer to the broadcaster's audience strip, not just the
        // viewer's own screen.
        assertTrue(viewer in stripUids(hostRoom.get()))

        val chat = viewerRoom.get().supportFragmentManager.findFragmentByTag(GroupChatFragment.TAG)!!.requireView()
        val bar = chat.findViewById<View>(R.id.group_chat_input_bar_view)
        for (text in listOf("Hello host", "Again")) {
            // The input bar may start hidden. The chat button is tapped only when it is hidden, so
            // the second pass does not toggle it shut again.
            if (bar.visibility != View.VISIBLE) click(viewerRoom.get().findViewById(R.id.video_chat_button))
            assertEquals(View.VISIBLE, bar.visibility)
            chat.findViewById<EditText>(R.id.group_chat_msg_edit_text).setText(text)
            chat.findViewById<View>(R.id.group_chat_send_button).performClick()
            idle()
            Thread.sleep(2) // the next message gets a later time
        }
        val hostChat = hostRoom.get().supportFragmentManager.findFragmentByTag(GroupChatFragment.TAG) as GroupChatFragment
        // Only the two sent texts are compared, so any other rows in the chat do not break the
        // order check.
        assertEquals(listOf("Hello host", "Again"), hostChat.adapter.get()!!.dataSet.map { it.msg }.filter { it in listOf("Hello host", "Again") })
        val seen = hostChat.adapter.get()!!.dataSet.single { it.msg == "Hello host" }
        assertEquals(viewer, seen.uid)
        // The message came from another user, so on the host's side it must not be marked as the
        // host's own.
        assertFalse(seen.isMine)
        assertTrue(Math.abs(System.currentTimeMillis() - seen.time_stamp) < 60_000) // milliseconds, not 1970

        // A later viewer reads the chat so far, oldest first.
        signIn("+6580000008", "Lee")
        // A viewer who enters after the messages were sent must load the earlier history, in the
        // order it was written.
        val late = enter(feed(), host)!!
        val lateChat = late.get().supportFragmentManager.findFragmentByTag(GroupChatFragment.TAG) as GroupChatFragment
        assertEquals(listOf("Hello host", "Again"), lateChat.adapter.get()!!.dataSet.map { it.msg }.filter { it in listOf("Hello host", "Again") })
        leave(late)

        // The broadcaster pins the message from its context menu, and the viewer's room shows it.
        signIn("+6580000002", "Host")
        val hostList = hostChat.requireView().findViewById<RecyclerView>(R.id.group_chat_recyclerView)
        layOut(hostList, 2000)
        // The row for the seen message is located by its index in the host adapter's data set,
        // after laying out the list so the holder exists.
        val row = hostList.findViewHolderForAdapterPosition(hostChat.adapter.get()!!.dataSet.indexOf(seen))!!.itemView
        assertTrue(row.performLongClick())
        idle()
        val menu = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        menu.listView.performItemClick(null, 1, 0) // Copy, Pin
        idle()
        val pinned = viewerRoom.get().findViewById<TextView>(R.id.video_pinned_message)
        assertEquals(View.VISIBLE, pinned.visibility)
        // The banner shows the sender's name and the text, so the viewer's display name "Vee"
        // appears in it.
        assertEquals(app.getString(R.string.live_pinned, "Vee", "Hello host"), pinned.text.toString())
        // Signing back in as the viewer makes the leave below run as that user, which then removes
        // them from the host's strip.
        signIn("+6580000003", "Vee")

        leave(viewerRoom)
        assertFalse(viewer in stripUids(hostRoom.get()))
    }

    @Test
    fun aKickClosesTheRoomAndABanKeepsTheMemberOut() {
        val (host, hostRoom) = goLive("+6580000004")
        val viewer = signIn("+6580000005", "Vee")
        val list = feed()
        // The same entry, selection and action sequence runs twice: once with a plain kick, then
        // with kick and ban. Each pass re-enters as the viewer, because the previous action closed
        // the viewer's room.
        for (option in listOf(R.id.btm_kick, R.id.btm_kick_ban)) {
            signIn("+6580000005", "Vee")
            val viewerRoom = enter(list, host)!!
            signIn("+6580000004", "Host")
            val audience = strip(hostRoom.get())
            layOut(audience, 200)
            // Position 0 is taken to be the viewer, and the assertion on the sheet's uid confirms
            // it.
            click(audience.findViewHolderForAdapterPosition(0)!!.itemView)
            assertEquals(viewer, sheet(hostRoom.get()).uid)
            click(sheet(hostRoom.get()).requireView().findViewById(option))
            // Either option must close the kicked viewer's VideoActivity.
            assertTrue(viewerRoom.get().isFinishing)
            signIn("+6580000005", "Vee")
            leave(viewerRoom)
        }
        // After one kick and one kick-ban, the test expects the list stored under "b" to be
        // exactly the viewer, once.
        assertEquals(listOf(viewer), liveDoc(host).get("b"))
        // A banned viewer tapping the card starts no room and is told so by toast.
        assertNull(enter(list, host))
        assertEquals("Cant enter", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aHangFlowerFromTheRoomIsReportedUnpaid() {
        val (host, _) = goLive("+6580000006")
        val viewer = signIn("+6580000007", "Vee")
        val viewerRoom = enter(feed(), host)!!.get()
        click(viewerRoom.findViewById(R.id.video_broadcaster_avatar))
        val hangButton = sheet(viewerRoom).requireView().findViewById<View>(R.id.profile_hang_flower_button)
        // A viewer opening the broadcaster's profile sees the hang-flower button, and it opens
        // HangFlowerActivity aimed at the host's uid.
        assertEquals(View.VISIBLE, hangButton.visibility)
        click(hangButton)
        val intent = started(HangFlowerActivity::class.java)!!
        assertEquals(host, intent.getStringExtra(HangFlowerActivity.HOST_UID))

        val hang = Robolectric.buildActivity(HangFlowerActivity::class.java, intent).setup().get()
        hang.findViewById<EditText>(R.id.hang_flower_credit).setText("5")
        val card = hang.findViewById<CardInputWidget>(R.id.cardInputWidget)
        // The card widget's first three children are filled in order with number, expiry and CVC.
        listOf("4242 4242 4242 4242", "12/40", "123").forEachIndexed { i, s -> (card.getChildAt(i) as EditText).setText(s) }
        click(hang.findViewById(R.id.hang_flower_payButton))
        // The tip record is looked up by the viewer in "ouid". Typing 5 credits is expected to
        // store 500 under "pr", a factor of 100.
        val tip = db.collection("HANG").whereEqualTo("ouid", viewer).get().result!!.documents.single()
        assertEquals(host, tip.getString("uid"))
        assertEquals(500L, tip.getLong("pr"))

        // The payment server answers in the viewer's inbox with the intent's client secret.
        db.collection("USERS").document(viewer).collection("C").add(mapOf(
            "ty" to EnumsMsg.HANG_FLOWER_CLIENT_SECRET.type, "m" to "pi_1_secret_2", "uid" to host, "t" to FieldValue.serverTimestamp()))
        idle()
        // The client-secret reply arrives through the inbox listener. With a secret that cannot be
        // confirmed, a "Payment failed" dialog appears and the screen stays open for another try.
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Payment failed", alert.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertFalse(hang.isFinishing)

        // Sent again with the card number cleared: the answer finds no card, says so and frees the button.
        (card.getChildAt(0) as EditText).setText("")
        click(hang.findViewById(R.id.hang_flower_payButton))
        val processing = hang.findViewById<View>(R.id.hang_flower_processing_layout)
        // After the second tap, the processing overlay shows until the inbox answer arrives.
        assertEquals(View.VISIBLE, processing.visibility)
        db.collection("USERS").document(viewer).collection("C").add(mapOf(
            "ty" to EnumsMsg.HANG_FLOWER_CLIENT_SECRET.type, "m" to "pi_3_secret_4", "uid" to host, "t" to FieldValue.serverTimestamp()))
        idle()
        // With the card number cleared, the answer hides the overlay again and explains that the
        // card details are incomplete.
        assertEquals(View.GONE, processing.visibility)
        val noCard = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Card details are incomplete", noCard.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun theStripKeepsItsMembersInTimeOrderAsTheyComeAndGo() {
        val (host, hostRoom) = goLive("+6580000009")
        val aud = db.collection("LIVE").document(host).collection("AUD")
        // Join times are start+1 through start+9 ms, so m9 is newest. The idle after each write
        // lets the strip take in that join before the next.
        val start = System.currentTimeMillis()
        for (i in 1..9) {
            aud.document("j24-m$i").set(mapOf("u" to "", "name" to "M$i", "t" to Timestamp(Date(start + i))))
            idle()
        }
        // The oldest has left the newest eight but is still in the room; then one in the middle leaves.
        aud.document("j24-m5").delete()
        idle()
        // Newest first, the strip held m9 down to m2 while m1 was pushed out. Removing m5 frees a
        // place, so m1 returns: 9, 8, 7, 6, 4, 3, 2, 1. The filter ignores entries not created
        // here.
        assertEquals(listOf(9, 8, 7, 6, 4, 3, 2, 1).map { "j24-m$it" }, stripUids(hostRoom.get()).filter { it.startsWith("j24-") })
    }
}

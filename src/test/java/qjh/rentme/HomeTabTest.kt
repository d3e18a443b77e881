/*
 * Checks the Home tab, which is the SettingsFragment, and the screens its cells open. Each test
 * signs in, writes documents such as USERS, POINTS, HANG or QNA straight into the database, and
 * builds MainActivity through home. open then taps a cell and builds the activity from the intent
 * the tap started. Results are read back from views or from stored documents through user and
 * exists, while Robolectric shadows supply the gallery result, MediaPlayer creation and WebView
 * loads.
 */
package qjh.rentme

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.todou.nestrefresh.LoadMoreFooterView
import com.todou.nestrefresh.RefreshHeaderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import qjh.rentme.Enums.EnumsMsg
import qjh.rentme.Follow.FollowActivity
import qjh.rentme.Fragments.CalendarBottomSheet
import qjh.rentme.Fragments.SettingsFragment
import qjh.rentme.LiveStreaming.CreditsActivity
import qjh.rentme.Rent.FollowAdapter
import qjh.rentme.Settings.BioActivity
import qjh.rentme.Settings.EditNameActivity
import qjh.rentme.Settings.NotificationSoundForm
import qjh.rentme.Utility.PreferencesUtility
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

/** The home tab and the screens its cells open. */
@RunWith(RobolectricTestRunner::class)
class HomeTabTest {
    /**
     * The application context gives the cache directory for the picked image and is where storage
     * permission is granted.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        freshApp()
        PreferencesUtility.btm_navi = 2 // the app opens on Home
    }

    /**
     * Builds MainActivity and idles, so pending reads have filled in the tab before its views are
     * read.
     */
    private fun home(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    /**
     * The cast fails the test if no fragment is registered under SettingsFragment.TAG.
     */
    private fun tab(main: MainActivity) = main.supportFragmentManager.findFragmentByTag(SettingsFragment.TAG) as SettingsFragment
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Returns the content view of the dialog fragment under tag; requireView throws if that
     * fragment has no view.
     */
    private fun sheet(fm: FragmentManager, tag: String) = (fm.findFragmentByTag(tag) as DialogFragment).requireView()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun user(uid: String) = db.collection("USERS").document(uid).get().result!!
    /**
     * path must have exactly four segments, collection/document/collection/document, for example
     * "USERS/<me>/FING/<bob>". Fewer segments throw an index error.
     */
    private fun exists(path: String) = path.split('/').let { db.collection(it[0]).document(it[1]).collection(it[2]).document(it[3]).get().result!!.exists() }

    /** Opens the screen that tapping [cell] on the tab started. */
    private fun <T : Activity> open(main: MainActivity, cell: Int, cls: Class<T>): ActivityController<T> {
        // The tap starts the screen through an intent; the !! fails the test if nothing of type
        // cls was started.
        click(tab(main).requireView().findViewById(cell))
        return Robolectric.buildActivity(cls, started(cls)!!).setup().also { idle() }
    }

    @Test
    fun theTabShowsStoredProfileFieldsAndRefreshesCounts() {
        val me = signIn("+6593000001", "mia")
        PreferencesUtility.username = "mia_s"
        PreferencesUtility.profile_bio = "Loves hiking"
        // Follower counts are kept as documents that get summed: 3 + 4 gives 7 followers, and the
        // one following document gives 2.
        val counts = db.collection("USERS").document(me)
        counts.collection("NUMFWER").document("a").set(mapOf("num" to 3))
        counts.collection("NUMFWER").document("b").set(mapOf("num" to 4))
        counts.collection("NUMFING").document("a").set(mapOf("num" to 2))

        val main = home()
        val v = tab(main.get()).requireView()
        // With no payment notification count set, the label is hidden.
        assertEquals(View.INVISIBLE, v.findViewById<View>(R.id.schedule_payment_notification_label).visibility)
        PreferencesUtility.sch_pay_noti = 3 // a booking came in
        // pause and resume make the tab read the count again, so the label turns visible and shows
        // 3.
        main.pause().resume()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.schedule_payment_notification_label).visibility)
        assertEquals("3", text(v, R.id.schedule_payment_notification_label))
        assertEquals("mia", text(v, R.id.name_wrap))
        assertEquals("@mia_s", text(v, R.id.username_wrap))
        assertEquals("Loves hiking", text(v, R.id.my_bio_settings_form))
        // The avatar label is the first letter of the name "mia", in capitals.
        assertEquals("M", text(v, R.id.settings_profile_image_label))
        assertTrue(text(v, R.id.settings_form_bottom_info).contains("Version"))

        // The counts are checked only after a pull refresh has read them.
        v.findViewById<RefreshHeaderView>(R.id.view_refresh_header).refresh()
        idle()
        assertEquals("7", text(v, R.id.follower_number))
        assertEquals("2", text(v, R.id.following_number))
    }

    @Test
    fun anAvatarUploadSetsUAndRemoveDeletesIt() {
        val me = signIn("+6593000002", "Ava")
        val main = home().get()
        val picked = File(app.cacheDir, "pick.png")
        // An 8×8 PNG written to the cache directory is the image the gallery pick returns.
        picked.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Storage read permission is granted up front, so picking from the gallery is not held
        // back by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

        click(tab(main).requireView().findViewById(R.id.settings_form_profile_image_layout))
        click(sheet(tab(main).childFragmentManager, "BottomSheetEx").findViewById(R.id.btm_gallery))
        // The started ACTION_PICK is answered with RESULT_OK and the file's URI, as a gallery
        // would answer it.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The upload finishes asynchronously, so the test waits until "u" is set on the profile.
        waitFor("avatar uploaded") { user(me).getString("u") != null }
        val url = user(me).getString("u")!!
        assertEquals(url, PreferencesUtility.image_url)
        // The stored URL is a file URI, so the uploaded copy is checked on disk and must be
        // deleted once the avatar is removed.
        assertTrue(File(Uri.parse(url).path!!).isFile)

        click(tab(main).requireView().findViewById(R.id.settings_form_profile_image_layout))
        click(sheet(tab(main).childFragmentManager, "BottomSheetEx").findViewById(R.id.btm_remove))
        // Remove asks for confirmation; only the positive button deletes the file and clears both
        // "u" and image_url.
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertFalse(File(Uri.parse(url).path!!).exists())
        assertNull(user(me).getString("u"))
        assertNull(PreferencesUtility.image_url)
    }

    @Test
    fun followThenUnfollowChangesBothSidesAndRemoveDropsAFollower() {
        val bob = signIn("+6593000003", "Bob")
        db.collection("USERS").document(bob).set(mapOf("name" to "Bob", "um" to "bobby", "pbio" to "Drummer"))
        db.collection("USERS").document(bob).collection("NUMFWER").document("a").set(mapOf("num" to 5))
        // 3500 points are shown in the sheet as "3500 Spending | BOSS".
        db.collection("POINTS").document(bob).set(mapOf("points" to 3500))
        val me = signIn("+6593000004", "Ann")
        val now = System.currentTimeMillis()
        // Bob followed 2 s ago and j11-newer 1 s ago. Bob's FING mirrors the first link, so both
        // sides exist for the later remove.
        db.collection("USERS").document(me).collection("FWER").document(bob).set(mapOf("uid" to bob, "t" to Timestamp(Date(now - 2000))))
        db.collection("USERS").document(bob).collection("FING").document(me).set(mapOf("uid" to me, "t" to Timestamp(Date(now - 2000))))
        db.collection("USERS").document(me).collection("FWER").document("j11-newer").set(mapOf("uid" to "j11-newer", "t" to Timestamp(Date(now - 1000))))
        // A blank name with a username, for the fallback letter checked below.
        db.collection("USERS").document("j11-newer").set(mapOf("name" to "", "um" to "newbie"))

        val follow = open(home().get(), R.id.follower_cell, FollowActivity::class.java).get()
        val list = follow.findViewById<RecyclerView>(R.id.follow_recycler_view)
        // Newest first: j11-newer, 1 s old, comes before Bob, 2 s old.
        assertEquals(listOf("j11-newer", bob), (list.adapter as FollowAdapter).dataSet.map { it.uid })
        // Laid out with 2000 and idled, so both rows have bound holders.
        layOut(list, 2000)
        idle()
        // A blank name gives way to the username's letter.
        assertEquals("N", text(list.findViewHolderForAdapterPosition(0)!!.itemView, R.id.follow_image_profile_label))
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView

        click(row)
        val profile = sheet(follow.supportFragmentManager, "BottomSheetProfile")
        assertEquals("Bob", text(profile, R.id.name_profile))
        assertEquals("@bobby", text(profile, R.id.username_profile))
        assertEquals("Drummer", text(profile, R.id.bio_profile))
        assertEquals("3500 Spending | BOSS", text(profile, R.id.info_profile))
        assertEquals("5", text(profile, R.id.follower_number))
        val toggle = profile.findViewById<Button>(R.id.profile_button)
        assertEquals("Follow", toggle.text.toString())
        click(toggle)
        // Follow writes both my FING entry and Bob's FWER entry and raises the shown count from 5
        // to 6; a second tap removes both and goes back to 5.
        assertTrue(exists("USERS/$me/FING/$bob") && exists("USERS/$bob/FWER/$me"))
        assertEquals("6", text(profile, R.id.follower_number))
        click(toggle)
        assertFalse(exists("USERS/$me/FING/$bob") || exists("USERS/$bob/FWER/$me"))
        assertEquals("5", text(profile, R.id.follower_number))

        click(profile.findViewById(R.id.btm_report))
        dialog().findViewById<EditText>(R.id.categoryEditText)!!.setText("Spam")
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        // The report is stored in REPORT with the reporter, the reported uid and the typed reason
        // under "n".
        assertTrue(db.collection("REPORT").whereEqualTo("uid", me).get().result!!.any { it.getString("ouid") == bob && it.getString("n") == "Spam" })

        val remove = row.findViewById<Button>(R.id.follow_button)
        // On my own followers list the row button reads Remove. Confirming deletes the link on
        // both sides and drops Bob's row.
        assertEquals("Remove", remove.text.toString())
        click(remove)
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertFalse(exists("USERS/$me/FWER/$bob") || exists("USERS/$bob/FING/$me"))
        assertEquals(listOf("j11-newer"), (list.adapter as FollowAdapter).dataSet.map { it.uid })
    }

    @Test
    fun aFollowListPagesOnAfterARefresh() {
        val me = signIn("+6593000005", "Ann")
        val now = System.currentTimeMillis()
        // Eleven followers one second apart, with f1 the newest.
        for (i in 1..11) db.collection("USERS").document(me).collection("FWER").document("j22-f$i")
            .set(mapOf("uid" to "j22-f$i", "t" to Timestamp(Date(now - i * 1000L))))
        val follow = open(home().get(), R.id.follower_cell, FollowActivity::class.java).get()
        val rows = (follow.findViewById<RecyclerView>(R.id.follow_recycler_view).adapter as FollowAdapter).dataSet
        // Both actions end with settle, so one pull or load-more indicator has stopped before the
        // next one starts.
        val refresh = { follow.findViewById<RefreshHeaderView>(R.id.follow_view_refresh_header).refresh(); settle() }
        val more = { follow.findViewById<LoadMoreFooterView>(R.id.view_footer).loadMore(); settle() }

        // The first page holds 10 rows. Load-more brings the 11th on a short page, and after a
        // refresh, load-more must neither duplicate nor drop rows.
        assertEquals(10, rows.size)
        more() // the last one, on a short page: no more
        assertEquals(11, rows.size)
        refresh()
        more()
        assertEquals(11, rows.size)
    }

    /** Runs what is due, then lets the pull and load-more indicators stop. */
    private fun settle() = ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)

    @Test
    fun editNameAndBioSave() {
        val me = signIn("+6593000005", "Old")
        val main = home()
        val edit = open(main.get(), R.id.name_wrap, EditNameActivity::class.java).get()
        edit.findViewById<EditText>(R.id.edit_name_setup).setText("Nora")
        // action_done saves the name and closes the screen.
        shadowOf(edit).clickMenuItem(R.id.action_done)
        assertTrue(edit.isFinishing)
        val bio = open(main.get(), R.id.bio_settings_form, BioActivity::class.java).get()
        bio.findViewById<EditText>(R.id.bio_setup).setText("Night owl")
        shadowOf(bio).clickMenuItem(R.id.action_done)
        assertEquals("Nora", user(me).getString("name"))
        assertEquals("Night owl", user(me).getString("pbio"))

        // pause and resume make the tab show the saved name and bio.
        main.pause().resume()
        idle()
        val v = tab(main.get()).requireView()
        assertEquals("Nora", text(v, R.id.name_wrap))
        assertEquals("Night owl", text(v, R.id.my_bio_settings_form))
    }

    @Test
    fun theSoundSwitchSilencesIncomingMessages() {
        val me = signIn("+6593000006", "Sid")
        var played = 0
        // Counts every MediaPlayer the app creates while the test runs.
        ShadowMediaPlayer.setCreateListener { _, _ -> played++ }
        val main = home()
        val switch = open(main.get(), R.id.notification_settings_form, NotificationSoundForm::class.java).get()
            .findViewById<SwitchCompat>(R.id.settings_sound_switcher)
        // The sound setting starts switched on.
        assertTrue(switch.isChecked)
        // Writes a chat message into USERS/<me>/C and returns how many players were created while
        // it arrived.
        fun message(id: String): Int {
            val before = played
            db.collection("USERS").document(me).collection("C").document(id)
                .set(mapOf("uid" to "j11-friend", "ty" to EnumsMsg.MSG.type, "m" to "hi", "name" to "Friend"))
            idle()
            return played - before
        }
        switch.performClick()
        assertFalse(PreferencesUtility.is_sound_on)
        // With sound off, an incoming message creates no player; once it is back on, exactly one
        // is created.
        assertEquals(0, message("j11-m1"))
        switch.performClick()
        assertTrue(PreferencesUtility.is_sound_on)
        assertEquals(1, message("j11-m2"))
    }

    @Test
    fun creditsGivesTheRankAndRefusesSmallOrRepeatedCollects() {
        val me = signIn("+6593000007", "Cal")
        val hang = db.collection("HANG")
        // Payments with ty 1 from me, 2000 + 1500, make the 3500 spending shown. The ty 0 entry of
        // 9000 is not counted, and 3500 gives the BOSS rank.
        hang.document("j11-p1").set(mapOf("ouid" to me, "uid" to "j11-host", "ty" to 1, "pr" to 2000))
        hang.document("j11-p2").set(mapOf("ouid" to me, "uid" to "j11-host", "ty" to 1, "pr" to 1500))
        hang.document("j11-p3").set(mapOf("ouid" to me, "uid" to "j11-host", "ty" to 0, "pr" to 9000))
        // An uncollected reward of 600 paid to me.
        hang.document("j11-r1").set(mapOf("ouid" to "j11-fan", "uid" to me, "ty" to 1, "coll" to false, "pr" to 600))
        val main = home().get()

        val credits = open(main, R.id.rank_settings_form, CreditsActivity::class.java).get()
        assertEquals("Rank: BOSS | Spending: 3500\nRewards: 600", text(credits.window.decorView, R.id.rank_text_view))
        // 600 is below the 1000 minimum, so a dialog refuses the request and no rewards sheet
        // opens.
        credits.CollectRewardsPressed(View(credits))
        assertEquals("A minimum of 1000 rewards is required on convert it to cash.", dialogMessage())
        assertNull(credits.supportFragmentManager.findFragmentByTag("BottomSheetRewards"))

        // 600 + 500 makes 1100, which reaches the minimum. A new CreditsActivity is opened so the
        // totals are read again.
        hang.document("j11-r2").set(mapOf("ouid" to "j11-fan", "uid" to me, "ty" to 1, "coll" to false, "pr" to 500))
        val again = open(main, R.id.rank_settings_form, CreditsActivity::class.java).get()
        again.CollectRewardsPressed(View(again))
        idle()
        click(sheet(again.supportFragmentManager, "BottomSheetRewards").findViewById(R.id.btm_pay_now))
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals("+6593000007", db.collection("COLLECT").document(me).get().result!!.getString("bacc"))

        // A second request, even by bank transfer, is refused while the COLLECT document exists.
        again.CollectRewardsPressed(View(again))
        idle()
        click(sheet(again.supportFragmentManager, "BottomSheetRewards").findViewById(R.id.btm_bank_transfer))
        assertEquals("We have already receive your request.", dialogMessage())
    }

    @Test
    fun infoScreensOpenFromTheirCells() {
        signIn("+6593000008", "Ian")
        // Questions and answers are paired by index, and the screen shows each question, its
        // answer and a blank line.
        db.collection("QNA").document("q&a").set(mapOf("questions" to listOf("How to rent?", "How to pay?"), "answers" to listOf("Tap Rent.", "By card.")))
        db.collection("TERMS").document("terms_of_service").set(mapOf("u" to "https://example.com/terms"))
        db.collection("CERT").document("certinfo").set(mapOf("u" to "https://example.com/cert"))
        val main = home().get()

        val how = open(main, R.id.how_settings_form, HowToUseActivity::class.java).get()
        assertEquals("How to rent?\nTap Rent.\n\nHow to pay?\nBy card.\n\n", text(how.window.decorView, R.id.how_to_use_tv))
        val terms = open(main, R.id.terms_settings_form, TermsActivity::class.java).get()
        // The terms and certificate screens each load the URL stored in their document into their
        // WebView.
        assertEquals("https://example.com/terms", shadowOf(terms.findViewById<WebView>(R.id.terms_web_view)).lastLoadedUrl)
        val cert = open(main, R.id.cert_settings_form, CertActivity::class.java).get()
        assertEquals("https://example.com/cert", shadowOf(cert.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        // The floating button opens CalendarBottomSheet, which must be showing.
        click(tab(main).requireView().findViewById(R.id.settings_form_fab))
        assertTrue((main.supportFragmentManager.findFragmentByTag(CalendarBottomSheet.TAG) as DialogFragment).dialog!!.isShowing)
    }
}

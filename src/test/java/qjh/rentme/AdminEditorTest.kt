/*
 * Robolectric tests for AdminActivity, the profile editor that an approved user reaches from
 * MainActivity's join-us cell. Each test uses its own phone number. Most tests sign in, shape the
 * USERS document, tap the cell and build the started AdminActivity. They then drive its fields,
 * hour dialogs and bottom sheets and check the stored document, toasts, files and button texts.
 * Uploaded photos and videos come from files written to the cache directory, and their stored urls
 * are file uris checked on disk. One test shows that a user without the admin flag lands on
 * JoinUsActivity.
 */
package qjh.rentme

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import qjh.rentme.Admin.AdminActivity
import qjh.rentme.Admin.JoinUsActivity
import qjh.rentme.Admin.VideoPreviewActivity
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.VideoTrimmer.TrimmerActivity
import java.io.File

/** The admin's rentable profile editor, opened from the home tab's join-us cell. */
@RunWith(RobolectricTestRunner::class)
class AdminEditorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test: freshApp is called, Home is chosen as the bottom tab so that the
     * join-us cell is on screen, and storage reading is granted for gallery picks.
     */
    @Before
    fun start() {
        freshApp()
        PreferencesUtility.btm_navi = 2 // the app opens on Home
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Task.result throws unless the read has already completed, so this is called only after the
     * test has idled or waited.
     */
    private fun user(uid: String) = db.collection("USERS").document(uid).get().result!!

    private fun tapJoinUs() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        click(main.findViewById(R.id.join_us_settings_form))
    }

    /** Signs in an approved admin and opens the editor the join-us cell starts. */
    private fun editor(number: String, urls: List<String> = listOf()): Triple<String, AdminActivity, ActivityController<AdminActivity>> {
        val me = signIn(number, "Ada")
        // "a" set to true is what separates this user from the one in aNonAdminIsSentToJoinUs; a
        // stored price of 30 is above the ten-dollar minimum.
        db.collection("USERS").document(me).update(mapOf("a" to true, "nick" to "Ada", "bio" to "Hi", "dr" to "Tea",
            "urls" to urls, "pr" to 30, "h" to 165))
        tapJoinUs()
        // The editor is built from the intent MainActivity started, so it receives the same
        // extras; the `!!` fails the test if no AdminActivity was started.
        val screen = Robolectric.buildActivity(AdminActivity::class.java, started(AdminActivity::class.java)!!).setup().also { idle() }
        return Triple(me, screen.get(), screen)
    }

    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    private fun done(a: AdminActivity) = shadowOf(a).clickMenuItem(R.id.action_done).also { idle() }
    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun positive() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }
    private fun sheet(a: AdminActivity, tag: String) = (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()

    /** Sets an hour through the hour dialog that tapping [layout] opens. */
    private fun hour(a: AdminActivity, layout: Int, h: Int, pm: Boolean) {
        // The dialog takes a 12-hour value and a spinner where item 0 is AM and item 1 is PM, so 5
        // with PM is saved as 17.
        click(a.findViewById(layout))
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.time_edit_text).setText(h.toString())
        d.findViewById<Spinner>(R.id.spinner).setSelection(if (pm) 1 else 0)
        click(d.findViewById(R.id.yesBtn))
    }

    /** A file the test writes and the gallery hands back. */
    private fun picked(name: String, write: (File) -> Unit) = Uri.fromFile(File(app.cacheDir, name).also(write))

    @Test
    fun aSavedProfileWritesTheFieldsAndHours() {
        // One existing photo url keeps the save from being refused for a missing photo.
        val (me, admin) = editor("+6594000001", listOf("https://example.com/a.jpg"))
        type(admin, R.id.name_edit_text, "Bea")
        type(admin, R.id.price_edit_text, "40")
        type(admin, R.id.drinks_edit_text, "Coffee")
        type(admin, R.id.height_edit_text, "170")
        type(admin, R.id.bio_edit_text, "Tour guide")
        // Monday is switched on before its hours are set; Tuesday is left off and is checked as
        // false.
        click(admin.findViewById(R.id.monday_ava_switch))
        hour(admin, R.id.mon_from_layout, 9, false)
        hour(admin, R.id.mon_to_layout, 5, true)
        assertEquals("5 PM", admin.findViewById<TextView>(R.id.monday_to).text.toString())
        done(admin)

        val doc = user(me)
        // Price and height are typed as text but read back as Long, so the editor stores them as
        // numbers.
        assertEquals(listOf("Bea", 40L, "Coffee", 170L, "Tour guide"), listOf("nick", "pr", "dr", "h", "bio").map { doc.get(it) })
        assertEquals(listOf(true, 9L, 17L, false), listOf("mona", "monf", "mont", "tuesa").map { doc.get(it) })
        assertTrue(admin.isFinishing)
    }

    @Test
    fun aPriceUnderTenOrEmptyIsRefusedAndNothingSaved() {
        val (me, admin) = editor("+6594000002", listOf("https://example.com/a.jpg"))
        type(admin, R.id.name_edit_text, "Changed")
        // A price of 5 and an empty price each show their own toast; each attempt is checked
        // against the latest toast.
        for ((price, message) in listOf("5" to "Min. \$10 per hr", "" to "Price required")) {
            type(admin, R.id.price_edit_text, price)
            done(admin)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // The changed name was not written, and the screen stays open.
        assertEquals("Ada", user(me).getString("nick"))
        assertFalse(admin.isFinishing)

        click(admin.findViewById(R.id.mon_from_layout))
        val hour = ShadowDialog.getLatestDialog()
        click(hour.findViewById(R.id.yesBtn)) // with no hour typed
        // An empty hour is refused inside the dialog, which stays open and shows the error.
        assertEquals("Invalid time", hour.findViewById<EditText>(R.id.time_edit_text).error)
        assertTrue(hour.isShowing)
    }

    @Test
    fun theSheetsOfAPhotoSlotAndTheVideoOutliveARotation() {
        // With no photo urls slot 0 is empty, so its sheet hides the remove button.
        val (_, admin, screen) = editor("+6594000007")
        click(slot(admin, 0))
        // recreate() rebuilds the activity as a rotation would, and the sheet is then looked up by
        // tag in the new activity, so it must have been restored.
        var turned = screen.recreate().get().also { idle() }
        assertEquals(View.GONE, sheet(turned, "BottomSheetEx").findViewById<View>(R.id.btm_remove).visibility) // an empty slot

        click(turned.findViewById(R.id.upload_video_btn))
        turned = screen.recreate().get().also { idle() }
        click(sheet(turned, "BottomSheetUploadVideo").findViewById(R.id.btm_remove))
        assertEquals("The video will be removed from server.", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /** The photo grid's slot [i], laid out so that it can be tapped. */
    private fun slot(admin: AdminActivity, i: Int): View {
        val grid = admin.findViewById<RecyclerView>(R.id.photos_admin_recyclerview)
        // A RecyclerView has no view holders before layout, so the grid is laid out before slot i
        // is looked up.
        layOut(grid, 2000)
        return grid.findViewHolderForAdapterPosition(i)!!.itemView.findViewById(R.id.add_photo)
    }

    /**
     * Empty slots are stored as "" in "urls", so they are filtered out to count real photos.
     */
    private fun urls(me: String) = (user(me).get("urls") as List<*>).filter { it != "" }

    /** Picks an image from the gallery for slot [i], and waits until the upload is saved. */
    private fun upload(me: String, admin: AdminActivity, i: Int, name: String) {
        // Counting first lets the wait end only when a url is added beyond those already stored.
        val before = urls(me).size
        click(slot(admin, i))
        click(sheet(admin, "BottomSheetEx").findViewById(R.id.btm_gallery))
        val pick = shadowOf(admin).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val image = picked(name) { f -> f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(admin).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        // The upload finishes later, so the stored document is polled until it has one more url.
        waitFor("photo uploaded") { urls(me).size > before }
    }

    @Test
    fun aPhotoUploadFillsItsSlotAndUrls() {
        val (me, admin) = editor("+6594000003")
        upload(me, admin, 0, "face.png")
        val url = urls(me).single() as String
        // The url carries its slot index, here "/0/" for slot 0.
        assertTrue(url.contains("/0/"))
        assertEquals(listOf(url, "", "", "", "", ""), admin.adapter.dataSet.map { it.data })
        done(admin) // the new photo counts for "Photo required"
        assertTrue(admin.isFinishing)
    }

    @Test
    fun anUploadAfterARemoveKeepsTheOtherPhotos() {
        val (me, admin) = editor("+6594000006")
        for (i in 0..2) upload(me, admin, i, "p$i.png")
        // The first three non-empty urls, in stored order, after uploads to slots 0, 1 and 2.
        val (first, _, third) = urls(me)
        click(slot(admin, 1))
        click(sheet(admin, "BottomSheetEx").findViewById(R.id.btm_remove))
        positive() // Remove
        upload(me, admin, 2, "p3.png")

        val now = urls(me)
        // The remaining photos keep their order at the front, and the new upload adds a third url
        // that differs from both.
        assertEquals(listOf(first, third), now.take(2))
        assertEquals(3, now.distinct().size)
        assertTrue(File(Uri.parse(third as String).path!!).exists())
    }

    @Test
    fun aVideoUploadFillsVideoAndRemovingItEmptiesTheSlot() {
        val (me, admin) = editor("+6594000004", listOf("https://example.com/a.jpg"))
        val clip = picked("clip.mp4") { it.writeBytes(ByteArray(4096) { i -> i.toByte() }) }
        // The clip's Uri has the file scheme, so ThirdPartyIntentsUtil.getMimeType resolves it by
        // extension and needs this mp4 mapping.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        // The retriever reports a duration of 4000 ms for the picked clip.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, clip), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        // The phone's gallery app, which answers the app's pick-a-video request.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Gallery" } })
        val button = admin.findViewById<Button>(R.id.upload_video_btn)

        click(button)
        click(sheet(admin, "BottomSheetUploadVideo").findViewById(R.id.btm_gallery))
        // The picker starts only after this dialog is accepted, so the started activity is read
        // afterwards.
        positive() // Overwrite
        val pick = shadowOf(admin).nextStartedActivityForResult
        shadowOf(admin).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(clip))
        // The picked clip goes to TrimmerActivity, which is run with the same intent, and its
        // result is handed back to the editor.
        val trim = shadowOf(admin).nextStartedActivityForResult
        val trimmer = shadowOf(Robolectric.buildActivity(TrimmerActivity::class.java, trim.intent).setup().get())
        shadowOf(admin).receiveResult(trim.intent, trimmer.resultCode, trimmer.resultIntent)
        idle()
        val url = (user(me).get("video") as List<*>)[0] as String
        assertTrue(url.endsWith("/0/video.mp4"))
        // The stored file holds all 4096 bytes of the picked clip.
        assertEquals(4096L, File(Uri.parse(url).path!!).length())
        assertEquals("Uploaded video", button.text.toString())

        click(button)
        click(sheet(admin, "BottomSheetUploadVideo").findViewById(R.id.btm_preview))
        assertEquals(url, started(VideoPreviewActivity::class.java)!!.getStringExtra(VideoPreviewActivity.getVideoPreviewActivityURL()))

        click(button)
        click(sheet(admin, "BottomSheetUploadVideo").findViewById(R.id.btm_remove))
        positive() // Remove
        // Removing leaves all three entries of "video" as "", deletes the file and resets the
        // button text.
        assertEquals(listOf("", "", ""), user(me).get("video"))
        assertFalse(File(Uri.parse(url).path!!).exists())
        assertEquals("Empty video", button.text.toString())
    }

    @Test
    fun aNonAdminIsSentToJoinUs() {
        signIn("+6594000005", "Joe")
        tapJoinUs()
        // Without "a" set, the same cell opens JoinUsActivity instead of the editor.
        assertNotNull(started(JoinUsActivity::class.java))
    }
}

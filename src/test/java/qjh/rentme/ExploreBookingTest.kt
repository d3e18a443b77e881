/*
 * Drives the rent flow through the real screens under Robolectric. Profiles go into USERS, streams
 * into LIVE and bookings into SCHEDULE, and each next screen is built from the intent the previous
 * one started. Calling signIn again switches identity, so whoever signed in last is the acting
 * user for the next screen. The helpers chain in order: rent opens Explore and the preview and
 * returns the booking intent, form fills in and submits BookingActivity, and schedule and pay open
 * the schedule and checkout screens. Stored documents are then read back through bookings and
 * bookingType, and most times hang off the shared day field.
 */
package qjh.rentme

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FieldValue
import com.stripe.android.Stripe
import com.stripe.android.view.CardInputWidget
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import qjh.rentme.BottomSheet.BottomSheetProfile
import qjh.rentme.Booking.BookingActivity
import qjh.rentme.Enums.EnumsBooking
import qjh.rentme.Enums.EnumsLivestream
import qjh.rentme.LiveStreaming.VideoActivity
import qjh.rentme.Rent.ExploreModel
import qjh.rentme.Rent.ExplorePreviewActivity
import qjh.rentme.Rent.LiveStreamingModel
import qjh.rentme.Rent.PostAdapter
import qjh.rentme.Schedule.CheckoutActivity
import qjh.rentme.Schedule.ScheduleActivity
import qjh.rentme.Utility.PreferencesUtility
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/** Explore feed, profile preview, booking, schedule and checkout, each user played in turn by one process. */
@RunWith(RobolectricTestRunner::class)
class ExploreBookingTest {
    /**
     * Two days from now at the current clock time. pick uses it as its default date, and at builds
     * exact hours on the same date, so a picked booking and its expected timestamps fall on one
     * day. JUnit makes a new instance for each test, so the date is computed afresh for every
     * test.
     */
    private val day = Calendar.getInstance().apply { add(Calendar.DATE, 2) }

    @Before
    fun start() = freshApp()

    /** A person's profile as the admin screen saves it: $25 an hour, every day from 0:00 to 23:00. */
    private fun person(number: String, name: String, rentable: Boolean = true): String {
        // The uid that signIn returns is also the document id, so the profile lives at USERS/<uid>
        // and feed rows are matched by it.
        val uid = signIn(number, name)
        // "a" carries the rentable flag, which the feed test sets to false for a person it expects
        // to be left out. "pr" is the hourly price of 25 that the booking form multiplies by the
        // hours booked.
        val doc = hashMapOf<String, Any>("uid" to uid, "name" to name, "um" to name, "a" to rentable, "nick" to name,
            "bio" to "About $name", "pr" to 25, "urls" to arrayListOf("file:///p/$name.jpg"), "t" to FieldValue.serverTimestamp())
        // For each weekday prefix this adds an available flag and from and to hours, for example
        // "mona" true, "monf" 0 and "mont" 23. The closing-time test later rewrites every "…t" key
        // to 20.
        for (d in listOf("mon", "tues", "wed", "thur", "fri", "sat", "sun")) doc += mapOf(d + "a" to true, d + "f" to 0, d + "t" to 23)
        db.collection("USERS").document(uid).set(doc)
        return uid
    }

    /**
     * The LIVE document id is the host's uid, which is how the feed test picks out this stream by
     * uid.
     */
    private fun goLive(host: String) = db.collection("LIVE").document(host)
        .set(mapOf("ver" to EnumsLivestream.CUSTOM.type, "chid" to "Sunset", "u" to "", "g" to "Music", "t" to FieldValue.serverTimestamp()))

    /**
     * Returns the item view at adapter position i. Scrolling alone does not bind the holder, so
     * the list is laid out again with layOut(list, 5000) before the lookup. The !! fails the test
     * when no holder exists at i, for example when indexOfFirst found nothing and gave -1.
     */
    private fun row(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i)
        layOut(list, 5000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The signed-in user's app, opened on tab [tab] (1 Explore, 2 Home). */
    private fun main(tab: Int): MainActivity {
        Thread.sleep(5) // the feed lists what was written before it opened
        // The tab is set before buildActivity so the new MainActivity opens on it. idle then lets
        // pending reads land before the caller looks at any list.
        PreferencesUtility.btm_navi = tab
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /** Explore, the person's card, then Rent on their preview: the intent of the booking form. */
    private fun rent(person: String): Intent {
        val list = main(1).findViewById<RecyclerView>(R.id.explore_recycler_view)
        // Finds the person's card by uid in the adapter's data set. The feed mixes ExploreModel
        // and LiveStreamingModel rows, so the type is checked first.
        click(row(list, (list.adapter as PostAdapter).dataSet.indexOfFirst { it is ExploreModel && it.uid == person }))
        // The preview is built from the intent the card tap started, so the extras the feed put on
        // it, such as the price, reach the preview as they would in the app.
        val preview = Robolectric.buildActivity(ExplorePreviewActivity::class.java, started(ExplorePreviewActivity::class.java)).setup().get()
        click(preview.findViewById(R.id.explore_preview_rent_button))
        // Only the intent is returned and no activity is built, so one intent can feed several
        // forms, as the clash test does.
        return started(BookingActivity::class.java)!!
    }

    /** Picks the date (if given) and the hour (if given, else keeps the one shown) in the form's from or to field. */
    private fun pick(form: BookingActivity, field: Int, hour: Int?, pm: Boolean = false, date: Calendar? = day) {
        // Tapping the field opens the date picker first; the time dialog comes only after the
        // picker's positive button.
        click(form.findViewById(field))
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // When date is null the picker keeps the date it opened on.
        date?.let { picker.updateDate(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DATE)) }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After idle, the latest dialog is the time dialog that confirming the date opened.
        val time = ShadowDialog.getLatestDialog()
        if (hour != null) {
            // Writes the hour on the 12-hour clock. Spinner index 0 is AM and 1 is PM, so noon is
            // 12 with pm true and midnight is 12 with pm false.
            time.findViewById<EditText>(R.id.time_edit_text).setText("$hour")
            time.findViewById<Spinner>(R.id.spinner).setSelection(if (pm) 1 else 0)
        }
        // yesBtn confirms the dialog. With hour null, this accepts whatever the dialog was
        // prefilled with.
        time.findViewById<View>(R.id.yesBtn).performClick()
        idle()
    }

    /** The booking form filled in from [from] o'clock on [day] to [to] o'clock on [toDay], and Book confirmed. */
    private fun form(intent: Intent, from: Int, to: Int, toDay: Calendar = day) = Robolectric.buildActivity(BookingActivity::class.java, intent).setup().get().also {
        // (from + 11) % 12 + 1 turns a 24-hour value into a 12-hour one, and pm is true from 12
        // upward. For example 0 gives 12 AM, 12 gives 12 PM, 16 gives 4 PM and 22 gives 10 PM.
        pick(it, R.id.booking_from_layout, (from + 11) % 12 + 1, from >= 12)
        // The end time uses the same conversion but goes on toDay, so an end after midnight can
        // fall on the next date.
        pick(it, R.id.booking_to_layout, (to + 11) % 12 + 1, to >= 12, toDay)
        it.findViewById<EditText>(R.id.activity_edit_text).setText("Orchard Road")
        // The Book button opens a confirmation AlertDialog, and its positive button submits. The
        // idle that follows lets the write, a toast or a refusal dialog appear before the test
        // checks.
        click(it.findViewById(R.id.request_booking_btn))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Builds the Date for hour:00:00.000 on day. Minutes, seconds and milliseconds are zeroed so
     * that assertEquals against a stored whole-hour timestamp compares only the hour.
     */
    private fun at(hour: Int): Date = (day.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    /**
     * Returns every booking whose owner (ouid) is the given person, whoever the renter is and
     * whatever its state. The result is read straight off the returned task.
     */
    private fun bookings(person: String) = db.collection("SCHEDULE").whereEqualTo("ouid", person).get().result!!.documents

    /**
     * Reads the title through appcompat's alertTitle view; the !! fails the test if the dialog
     * shows no title.
     */
    private fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun theFeedShowsRentablePeopleAndLiveStreamsButNotOthers() {
        // Oli is stored as not rentable and must not appear among the ExploreModel rows.
        val other = person("+6592000001", "Oli", rentable = false)
        // Host only signs in and goes live, with no USERS profile written.
        val host = signIn("+6592000002", "Host")
        goLive(host)
        val ann = person("+6592000003", "Ann")
        // Ann's empty "cat" list must not keep her out of the feed, and her price must still read
        // 25.
        db.collection("USERS").document(ann).update(mapOf("cat" to listOf<Long>()))
        // Vee signs in last and is the viewer of the feed.
        signIn("+6592000004", "Vee")
        val main = main(1)
        val list = main.findViewById<RecyclerView>(R.id.explore_recycler_view)
        val feed = (list.adapter as PostAdapter).dataSet
        assertTrue(feed.any { it is ExploreModel && it.uid == ann && it.price == 25 })
        assertTrue(feed.any { it is LiveStreamingModel && it.uid == host })
        assertFalse(feed.any { it is ExploreModel && it.uid == other })

        // Load-more pages on past the streams shown; a pull reads the feed again, with whoever joined since.
        main.findViewById<LoadMoreFooterView>(R.id.rent_view_footer).loadMore()
        idle()
        // Exactly one row: load-more must not add a second copy of a stream already on the page.
        assertEquals(1, feed.count { it is LiveStreamingModel && it.uid == host })
        val bea = person("+6592000005", "Bea")
        Thread.sleep(5)
        main.findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header).refresh()
        idle()
        assertTrue(feed.any { it is ExploreModel && it.uid == bea })

        // After "No more", a page of newer streams and a pull: load-more reaches the older stream again.
        val newer = (1..20).map { "j10-stream-$it" }.onEach { goLive(it) }
        Thread.sleep(5)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) // the last pull's indicator stops
        main.findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header).refresh()
        idle()
        assertFalse(feed.any { it is LiveStreamingModel && it.uid == host })
        main.findViewById<LoadMoreFooterView>(R.id.rent_view_footer).loadMore()
        idle()
        assertTrue(feed.any { it is LiveStreamingModel && it.uid == host })

        // A scroll while a pull's queries are on their way.
        layOut(list, 300)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        main.findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header).refresh()
        list.scrollBy(0, 600)
        idle()
        // Deletes the twenty streams written above.
        newer.forEach { db.collection("LIVE").document(it).delete() }
    }

    @Test
    fun previewToBookingWritesAScheduleAndAClashIsRefused() {
        val cat = person("+6592000011", "Cat")
        // Ren signs in last and is the renter of the first booking.
        val ren = signIn("+6592000012", "Ren")
        val intent = rent(cat)
        // The price of 25 from Cat's profile travels through the feed and the preview into the
        // booking intent.
        assertEquals(25, intent.getIntExtra(BookingActivity.PRICE, 0))
        // Noon to 4 PM is 4 hours at 25 each, which gives the $100 shown; it is stored as 10000
        // cents.
        val form = form(intent, 12, 16)
        assertEquals("Price $100 for 4 hours", form.findViewById<TextView>(R.id.booking_price).text.toString())
        // isFinishing true means the form closed after a successful booking; the clash form below
        // stays open.
        assertTrue(form.isFinishing)
        val booking = bookings(cat).single()
        assertEquals(ren, booking.getString("uid"))
        assertEquals(at(12), booking.getTimestamp("from")!!.toDate())
        assertEquals(at(16), booking.getTimestamp("to")!!.toDate())
        assertEquals(10000L, booking.getLong("pr")) // cents

        signIn("+6592000013", "Ike")
        // Ike reuses the same intent, so this form also books Cat. Its 1 PM to 3 PM lies inside
        // the noon-to-4 PM booking, so it gets the clash dialog and nothing is written.
        val clash = form(intent, 13, 15)
        assertFalse(clash.isFinishing)
        assertEquals("Event clashes", title(ShadowDialog.getLatestDialog() as AlertDialog))
        assertEquals(1, bookings(cat).size)
    }

    @Test
    fun theStoredPriceHasTheShownFeesAndARefundedBookingDoesNotClash() {
        val hal = person("+6592000091", "Hal")
        // A refunded booking from 7 PM to 10 PM overlaps the request from 8 PM to 11 PM. Its
        // refunded type is what must let the new request through.
        db.collection("SCHEDULE").document("j21-refunded").set(mapOf("from" to at(19), "to" to at(22), "ouid" to hal,
            "uid" to "j21-other", "ver" to 0, "ty" to EnumsBooking.refunded.type, "pr" to 7500))
        val ren = signIn("+6592000092", "Ren")
        val form = form(rent(hal), 20, 23)
        // 3 hours at 25 is $75. The $105 shown and the 10500 cents stored include $30 of transport
        // fees, so the stored price matches the shown total.
        assertEquals("Price $105 for 3 hours + transport fees", form.findViewById<TextView>(R.id.booking_price).text.toString())
        assertTrue(form.isFinishing)
        // The uid filter in single leaves out the refunded booking, which has the same owner.
        assertEquals(10500L, bookings(hal).single { it.getString("uid") == ren }.getLong("pr"))
    }

    @Test
    fun aBookingAfterClosingOrWithoutAPriceIsRefusedAndTheFormStaysUsable() {
        val gil = person("+6592000081", "Gil")
        // Every day's closing hour drops from 23 to 20, and the opening hour stays 0.
        db.collection("USERS").document(gil).update(listOf("mon", "tues", "wed", "thur", "fri", "sat", "sun").associate { it + "t" to 20 })
        signIn("+6592000082", "Ren")
        val intent = rent(gil)
        // From 10 PM, after closing at 8 PM, to 1 AM, within the next day's hours.
        form(intent, 22, 1, (day.clone() as Calendar).apply { add(Calendar.DATE, 1) })
        // The 10 PM start is after the 8 PM closing, so the request is refused with a toast and
        // nothing is stored.
        assertEquals("Check availability again", ShadowToast.getTextOfLatestToast())
        assertTrue(bookings(gil).isEmpty())

        // The stored price is deleted after the intent was made, so the intent still carries 25
        // while the profile has none. The form refuses anyway.
        db.collection("USERS").document(gil).update(mapOf("pr" to FieldValue.delete()))
        val form = form(intent, 12, 16)
        assertEquals("Price error.", ShadowToast.getTextOfLatestToast())
        // The Book button stays visible, so the form can be submitted again.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.request_booking_btn).visibility)
        assertTrue(bookings(gil).isEmpty())
    }

    @Test
    fun rentFromAHostsProfileSheetCarriesTheirPrice() {
        val gus = person("+6592000061", "Gus")
        // Gus is both rentable and live, and this test reaches him through his stream instead of
        // his card.
        goLive(gus)
        signIn("+6592000062", "Vee")
        val list = main(1).findViewById<RecyclerView>(R.id.explore_recycler_view)
        click(row(list, (list.adapter as PostAdapter).dataSet.indexOfFirst { it is LiveStreamingModel && it.uid == gus }))
        val room = Robolectric.buildActivity(VideoActivity::class.java, started(VideoActivity::class.java)).setup().get()
        click(room.findViewById(R.id.video_broadcaster_avatar))
        // The cast fails the test if tapping the avatar did not add a sheet under the tag
        // "BottomSheetProfile".
        val sheet = room.supportFragmentManager.findFragmentByTag("BottomSheetProfile") as BottomSheetProfile
        click(sheet.requireView().findViewById(R.id.profile_rent_button))
        // Only the intent that started the preview is checked; the price of 25 must come through
        // the profile sheet.
        assertEquals(25, started(ExplorePreviewActivity::class.java)!!.getIntExtra(ExplorePreviewActivity.PRICE, 0))
    }

    @Test
    fun aBookingUnderTwoHoursIsRefused() {
        val dee = person("+6592000021", "Dee")
        signIn("+6592000022", "Ren")
        // Noon to 1 PM is one hour, under the two-hour minimum, so a toast refuses it and the form
        // stays open with nothing stored.
        val form = form(rent(dee), 12, 13)
        assertEquals("Min. 2 hours", ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)
        assertTrue(bookings(dee).isEmpty())
    }

    @Test
    fun theTimeDialogReadsNoonAndMidnightBackAsTheyWere() {
        val eve = person("+6592000031", "Eve")
        signIn("+6592000032", "Ren")
        // The form is built but never submitted, so the from field can be picked as often as
        // needed.
        val form = Robolectric.buildActivity(BookingActivity::class.java, rent(eve)).setup().get()
        val from = form.findViewById<TextView>(R.id.booking_from)
        // Noon and midnight are the two hours whose 12-hour reading is easy to swap. Each is set
        // once, then the dialog is reopened on the same date and confirmed unchanged, and the
        // field must still end in the same text.
        for ((hour, pm, shown) in listOf(Triple(12, true, "12:00 PM"), Triple(12, false, "12:00 AM"))) {
            pick(form, R.id.booking_from_layout, hour, pm)
            pick(form, R.id.booking_from_layout, null, date = null) // reopened and confirmed as shown
            // The field's text is the assertion message, so a failure shows what was read back.
            assertTrue(from.text.toString(), from.text.endsWith(shown))
        }
    }

    /** A booking as the booking form writes it, three days ahead. */
    private fun booking(id: String, person: String, renter: String, type: EnumsBooking) {
        // Three days ahead, clear of the two-day date the forms use.
        val from = Calendar.getInstance().apply { add(Calendar.DATE, 3) }.time
        // The end is 4 × 3600000 ms after the start, and pr is 10000. This matches what a
        // noon-to-4 PM booking at 25 an hour stores, so checkout shows $100.
        db.collection("SCHEDULE").document(id).set(mapOf("from" to from, "to" to Date(from.time + 4 * 3600_000), "ouid" to person,
            "uid" to renter, "ver" to 0, "ty" to type.type, "pr" to 10000, "otu" to "", "oname" to "Fay", "name" to "Ren",
            "um" to "ren", "t" to FieldValue.serverTimestamp(), "act" to "Orchard Road"))
    }

    /** The schedule screen, from the home tab's schedule cell. */
    private fun schedule(admin: Boolean): ActivityController<ScheduleActivity> {
        // The admin flag decides which side of a booking the screen shows. True gives the owner's
        // accept and reject buttons; false gives the renter's Pay.
        PreferencesUtility.is_admin = admin
        click(main(2).findViewById(R.id.schedule_settings_form))
        // The controller is returned rather than the activity, so a caller can take the screen
        // through pause, stop and destroy later.
        return Robolectric.buildActivity(ScheduleActivity::class.java, started(ScheduleActivity::class.java)).setup().also { idle() }
    }

    /**
     * Finds a row by booking_id rather than by position, so the tests do not depend on row order.
     */
    private fun row(s: ScheduleActivity, id: String, view: Int) =
        row(s.findViewById(R.id.mRecyclerView), s.adapter.dataSet.indexOfFirst { it.booking_id == id }).findViewById<TextView>(view)

    @Test
    fun acceptThenRejectWithAReasonShowOnBothSides() {
        val fay = signIn("+6592000041", "Fay")
        // Both sign in once to get their uids; Fay signs in again before opening the owner's view.
        val ren = signIn("+6592000042", "Ren")
        booking("j10-accept", fay, ren, EnumsBooking.pending)
        booking("j10-reject", fay, ren, EnumsBooking.pending)

        signIn("+6592000041", "Fay")
        val hers = schedule(admin = true).get()
        // On a pending row, left accepts and right asks for a reason before rejecting.
        click(row(hers, "j10-accept", R.id.left_button))
        click(row(hers, "j10-reject", R.id.right_button))
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // The typed reason is confirmed here, and the renter's view must later show exactly this
        // text.
        ask.findViewById<EditText>(R.id.categoryEditText)!!.setText("Away that week")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After accepting, the owner's middle button reads Expire, and the rejected row is
        // described as Rejected.
        assertEquals("Expire", row(hers, "j10-accept", R.id.middle_button).text.toString())
        assertEquals("Rejected", row(hers, "j10-reject", R.id.description_middle).text.toString())

        signIn("+6592000042", "Ren")
        val his = schedule(admin = false).get()
        // For the accepted booking the renter's middle button reads Pay. On the rejected one,
        // tapping it opens a dialog with the owner's reason.
        assertEquals("Pay", row(his, "j10-accept", R.id.middle_button).text.toString())
        click(row(his, "j10-reject", R.id.middle_button))
        val reason = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Away that week", reason.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun aDeletedBookingLeavesTheScheduleAndAClosedScheduleStopsListening() {
        val fay = signIn("+6592000101", "Fay")
        val ren = signIn("+6592000102", "Ren")
        for (id in listOf("j21-gone", "j21-kept")) booking(id, fay, ren, EnumsBooking.pending)
        signIn("+6592000101", "Fay")
        val screen = schedule(admin = true)
        // rows is the adapter's own list, so later reads see what the screen's listener changed
        // without rebuilding anything.
        val rows = screen.get().adapter.dataSet
        db.collection("SCHEDULE").document("j21-gone").delete()
        idle()
        assertEquals(listOf("j21-kept"), rows.map { it.booking_id })

        // Once destroyed, the screen must stop listening: a booking added afterwards must not
        // reach the list kept from before.
        screen.pause().stop().destroy()
        booking("j21-later", fay, ren, EnumsBooking.pending)
        idle()
        assertEquals(listOf("j21-kept"), rows.map { it.booking_id })
    }

    /** Pay on the renter's schedule for an accepted booking [id], whose payment secret the payment server has put on it. */
    private fun pay(id: String, fay: String, ren: String): Pair<ScheduleActivity, ActivityController<CheckoutActivity>> {
        // Kotlin evaluates arguments left to right, so Fay signs in first and Ren last. That
        // leaves the renter as the acting user when the schedule opens.
        booking(id, signIn(fay, "Fay"), signIn(ren, "Ren"), EnumsBooking.accepted)
        // The payment secret is written straight onto the booking, as the payment server would.
        db.collection("SCHEDULE").document(id).update(mapOf("client_secret" to "pi_${id}_secret_1"))
        val list = schedule(admin = false).get()
        // On an accepted booking the renter's middle button is Pay, and tapping it starts
        // CheckoutActivity.
        click(row(list, id, R.id.middle_button))
        // The schedule is returned too, so the caller can check the row's state after Pay.
        return list to Robolectric.buildActivity(CheckoutActivity::class.java, started(CheckoutActivity::class.java)).setup()
    }

    /** A card typed into the checkout, then its Pay button: the title of the dialog that answers. */
    private fun card(checkout: CheckoutActivity): String {
        val card = checkout.findViewById<CardInputWidget>(R.id.cardInputWidget)
        // Children 0, 1 and 2 of the CardInputWidget are filled as card number, expiry and CVC.
        // 4242 4242 4242 4242 is Stripe's standard test card.
        listOf("4242 4242 4242 4242", "12/40", "123").forEachIndexed { i, s -> (card.getChildAt(i) as EditText).setText(s) }
        click(checkout.findViewById(R.id.payButton))
        return title(ShadowDialog.getLatestDialog() as AlertDialog)
    }

    /**
     * Firestore returns whole numbers as Long, so callers compare against type.toLong().
     */
    private fun bookingType(id: String) = db.collection("SCHEDULE").document(id).get().result!!.getLong("ty")

    @Test
    fun payReachesStripeWhichAnswersUnpaidSoTheBookingIsAcceptedAgain() {
        val (list, checkout) = pay("j10-pay", "+6592000051", "+6592000052")
        // Pay moves the row to Processing before any card is entered.
        assertEquals("Processing", row(list, "j10-pay", R.id.description_middle).text.toString())
        // pr 10000 cents is shown as $100.
        assertEquals("Amount: $100", checkout.get().findViewById<TextView>(R.id.credit).text.toString())

        // Were the app stopped now, its next start would reopen this checkout.
        main(2)
        // A fresh MainActivity must start CheckoutActivity again for the same document id.
        assertEquals("j10-pay", started(CheckoutActivity::class.java)!!.getStringExtra(CheckoutActivity.DOCUMENT_ID))

        // answerPaid is not set in this test, so Stripe's answer is unpaid and the dialog title
        // reads Payment failed.
        assertEquals("Payment failed", card(checkout.get()))
        // Leaving the checkout after the failed payment puts the booking back to accepted and
        // clears checkout_did, so the next start no longer reopens the checkout.
        checkout.pause().stop().destroy()
        idle()
        assertEquals(EnumsBooking.accepted.type.toLong(), bookingType("j10-pay"))
        assertNull(PreferencesUtility.checkout_did)
    }

    @Test
    fun aPaidCheckoutSaysSoAndLeavingKeepsTheBookingPaying() {
        val (_, checkout) = pay("j10-paid", "+6592000071", "+6592000072")
        // try/finally resets the flag, so a failed assertion cannot leave later tests getting paid
        // answers.
        Stripe.answerPaid = true
        try {
            assertEquals("Payment succeeded", card(checkout.get()))
        } finally {
            Stripe.answerPaid = false
        }
        checkout.pause().stop().destroy()
        idle()
        // After a paid answer, leaving the checkout keeps the booking at paying instead of
        // returning it to accepted.
        assertEquals(EnumsBooking.paying.type.toLong(), bookingType("j10-paid"))
    }
}

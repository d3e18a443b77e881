/*
 * Collects a time range and activity location for booking one profile, shows a running price, and
 * on confirmation writes a pending entry to the Firestore SCHEDULE collection. Dates come from a
 * date picker followed by a custom hour dialog; that dialog sets from_date or to_date with its
 * hour field and then calls calculateHours to refresh number_of_hours, fees and the price label.
 * The Book button runs a chain of callbacks in a fixed order: local checks, a fresh read of the
 * profile from USERS, an availability check, a clash query on the current user's schedule, a clash
 * query on the booked profile's schedule, and only then the write. The hasBookClick flag, together
 * with clicked and unClicked, locks the form while that chain runs, and every way out of the chain
 * resets both.
 */
package qjh.rentme.Booking

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.booking_form.*

import qjh.rentme.R
import qjh.rentme.Enums.BookingVersion
import qjh.rentme.Enums.EnumsBooking
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

/**
 * Expects the intent to carry UID, NAME and OTHER_URL as strings, and optionally INFO and PRICE.
 * onCreate throws on a missing required extra, and the screen closes when the price is zero or
 * negative.
 */
class BookingActivity : AppCompatActivity() {

    /**
     * Id of the profile being booked: the USERS document id, the "ouid" filter of the second clash
     * query, and the "ouid" value of the new entry.
     */
    lateinit var uid : String
    /**
     * Shown at the head of the clash message for the booked profile and stored as "oname".
     */
    lateinit var name : String
    /**
     * Text shown under the form. It is replaced when the fresh profile read yields different text,
     * so the shown details match what the price was last checked against.
     */
    lateinit var info: String
    /**
     * Copied unchanged into the new entry under "otu".
     */
    lateinit var other_url: String

    /**
     * Rate multiplied by the hour count in calculateHours. It is replaced by the stored "pr" value
     * when the profile turns out to have changed.
     */
    var price: Int = 0

    /**
     * Whole hours between from_date and to_date, truncated, as set by calculateHours. The Book
     * checks require 2 to 16 inclusive.
     */
    var number_of_hours: Int = 0

    /**
     * Hour of day picked for each end. showCustomDialog sets each one together with its matching
     * date, so calculateHours can read both with !! whenever both dates are set.
     */
    var from_24hour: Int? = null
    var to_24hour: Int? = null

    /**
     * Start and end of the request on a whole hour, with minutes, seconds and milliseconds
     * cleared. Each stays null until picked.
     */
    var from_date: Date? = null
    var to_date: Date? = null

    /**
     * True while a booking attempt is in flight. During that time a second Book press or a back
     * press only shows "Please wait..." instead of acting.
     */
    var hasBookClick = false

    /**
     * 30 when the transport checkbox is checked and no surcharge applies, otherwise 0.
     * calculateHours forces it back to 0 whenever a surcharge applies.
     */
    var transport_fee = 0

    // The surcharge and transport fee of the price shown, stored with the booking.
    var fees = 0

    /**
     * Intent extra keys read in onCreate.
     */
    companion object {
        private const val TAG = "BookingActivity"
        val UID = "UID"
        val NAME = "NAME"
        val PRICE = "PRICE"
        val INFO = "INFO"
        val OTHER_URL = "OTHER_URL"
    }

    /**
     * Locks the inputs and swaps the Book button for the loading indicator. It is called together
     * with setting hasBookClick, so the dates cannot change while the checks run.
     */
    fun clicked(){
        //đang xử lí
        activity_edit_text.isEnabled = false
        booking_from_layout.isEnabled = false
        booking_to_layout.isEnabled = false
        request_booking_btn.visibility = View.INVISIBLE
        booking_loading.visibility = View.VISIBLE
    }

    /**
     * Reverses clicked. Each failing or finishing path of the booking flow calls it together with
     * clearing hasBookClick.
     */
    fun unClicked(){
        //xong
        activity_edit_text.isEnabled = true
        booking_from_layout.isEnabled = true
        booking_to_layout.isEnabled = true
        request_booking_btn.visibility = View.VISIBLE
        booking_loading.visibility = View.INVISIBLE
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.booking_form)

        // Initialised here, before the booking write reads any PreferencesUtility value.
        PreferencesUtility.init(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // INFO is optional and falls back to empty text. The three extras after it use !! and
        // throw if absent.
        info = intent.getStringExtra(INFO) ?: ""
        uid = intent.getStringExtra(UID)!!
        name = intent.getStringExtra(NAME)!!
        other_url = intent.getStringExtra(OTHER_URL)!!
        // PRICE defaults to 50 when absent. A zero or negative value closes the screen on the next
        // line and again in onResume.
        price = intent.getIntExtra(PRICE,50)

        if(price <= 0) finish()

        // Toggling transport recomputes the label at once. calculateHours does nothing until both
        // dates are set.
        transportation_fee.setOnCheckedChangeListener { _, isChecked ->
            transport_fee = if(isChecked) 30 else 0
            calculateHours()
        }

        // Asks for confirmation first; all checks and network calls run only from the positive
        // button.
        request_booking_btn.setOnClickListener {
            val alertDialog = AlertDialog.Builder(this)
                    .apply {
                        setTitle("Are you sure?")
                        setMessage("A booking request will be sent and RentB will review it. There will be no payment.")
                        setCancelable(false)
                        setPositiveButton("Book") { d, _ ->
                            d?.dismiss()
                            // Labelled so that each failed check can leave with
                            // return@processClick after unlocking the form.
                            run processClick@
                            {
                                // Guards against double submission: a press during an attempt only
                                // shows a toast.
                                if(hasBookClick) {
                                    Toast.makeText(applicationContext,"Please wait...", Toast.LENGTH_SHORT).show()
                                } else {
                                    hasBookClick = true
                                    clicked()
                                    // The checks below run in order and stop at the first failure;
                                    // each failure clears hasBookClick and unlocks the form before
                                    // returning.
                                    if (from_date != null && to_date != null) {
                                        val current = Calendar.getInstance().time
                                        // toHours truncates, so a start 59 minutes away gives 0
                                        // and is refused as too soon. A start in the past gives a
                                        // negative count and is refused the same way.
                                        val from_time = TimeUnit.MILLISECONDS.toHours(from_date!!.time - current.time).toInt()
                                        if(from_time < 1) {
                                            Toast.makeText(applicationContext,"Too rush", Toast.LENGTH_LONG).show()
                                            hasBookClick = false
                                            unClicked()
                                            return@processClick
                                        } else if (number_of_hours < 2) {
                                            Toast.makeText(applicationContext,"Min. 2 hours", Toast.LENGTH_LONG).show()
                                            hasBookClick = false
                                            unClicked()
                                            return@processClick
                                        } else if (number_of_hours > 16) {
                                            Toast.makeText(applicationContext,"Max. 16 hours", Toast.LENGTH_LONG).show()
                                            hasBookClick = false
                                            unClicked()
                                            return@processClick
                                        } else if(from_date!! >= to_date!!) {
                                            Toast.makeText(applicationContext,"Wrong date", Toast.LENGTH_LONG).show()
                                            hasBookClick = false
                                            unClicked()
                                            return@processClick
                                        } else if(activity_edit_text.text.isEmpty()) {
                                            Toast.makeText(applicationContext,"Activity Location required", Toast.LENGTH_LONG).show()
                                            hasBookClick = false
                                            unClicked()
                                            return@processClick
                                        }
                                        // Re-reads the booked profile, so the price and details
                                        // are checked against current data rather than against
                                        // what the intent carried.
                                        FirebaseFirestore.getInstance().collection("USERS").document(uid)
                                                .get()
                                                .addOnSuccessListener(
                                                        OnSuccessListener<DocumentSnapshot?> {
                                                            if (it != null) {
                                                                // "pr" must hold a number; when it does not, control
                                                                // goes to the "Price error." branch further down.
                                                                val new_price = it.getLong("pr")
                                                                if(new_price != null){
                                                                    val information = Utility.info(it,new_price)
                                                                    // When the text built from the fresh document and
                                                                    // price differs from the text the form holds, the
                                                                    // form is refreshed and the user must press Book
                                                                    // again. No booking is written on this pass.
                                                                    if(info != information){
                                                                        price = new_price.toInt()
                                                                        info = information
                                                                        AlertDialog.Builder(this@BookingActivity)
                                                                                .apply {
                                                                                    setTitle("This profile has been updated recently")
                                                                                    setMessage("Please check the price and availability again.")
                                                                                    setCancelable(true)
                                                                                }.show()
                                                                        // Recalculates with the new rate so the label is
                                                                        // correct before the next attempt.
                                                                        calculateHours()
                                                                        other_info_booking_form.text = information
                                                                        hasBookClick = false
                                                                        unClicked()
                                                                        return@OnSuccessListener
                                                                    }
                                                                    // The dates are non-null here because the outer
                                                                    // check passed and the date inputs stay disabled
                                                                    // while the chain runs.
                                                                    if(!Utility.checkAvailability(it,from_date!!, to_date!!)) {
                                                                        hasBookClick = false
                                                                        unClicked()
                                                                        Toast.makeText(applicationContext,"Check availability again", Toast.LENGTH_LONG).show()
                                                                        return@OnSuccessListener
                                                                    }
                                                                    // first check the current user's own schedule
                                                                    FirebaseFirestore.getInstance().collection("SCHEDULE")
                                                                            .whereGreaterThanOrEqualTo("to",Timestamp(from_date!!))
                                                                            .whereEqualTo("uid", FirebaseAuth.getInstance().currentUser!!.uid)
                                                                            .get()
                                                                            .addOnSuccessListener(OnSuccessListener<QuerySnapshot> { snap ->

                                                                                var own_clash = false
                                                                                // The query fetched only this user's entries that
                                                                                // end at or after the requested start, since an
                                                                                // entry ending earlier cannot overlap.
                                                                                for(d in snap.documents){
                                                                                    val day_from = d.getTimestamp("from")!!
                                                                                    val day_to = d.getTimestamp("to")!!

                                                                                    Log.d(TAG,"schdule from : " + day_from.toDate().time.toString())
                                                                                    Log.d(TAG,"schdule to : " + day_to.toDate().time.toString())

                                                                                    val type = d.getLong("ty")!!.toInt()

                                                                                    // Rejected, expired and refunded entries no longer
                                                                                    // hold the time, so they never count as a clash.
                                                                                    if(type == EnumsBooking.rejected.type || type == EnumsBooking.expire.type || type == EnumsBooking.refunded.type) continue

                                                                                    // The four tests cover the new start inside an
                                                                                    // entry, the new end inside it, and the entry
                                                                                    // starting or ending inside the new range. The
                                                                                    // comparisons are inclusive, so ranges that only
                                                                                    // touch still clash. Example: an entry from 10:00 to
                                                                                    // 12:00 and a request from 12:00 to 14:00 meet the
                                                                                    // first test, because the start equals the entry's
                                                                                    // end.
                                                                                    if(      (from_date!! >= day_from.toDate() && from_date!! <= day_to.toDate()) // from on the middle
                                                                                            || (to_date!!   >= day_from.toDate() && to_date!!   <= day_to.toDate()) // to on the middle
                                                                                            || (day_from.toDate() >= from_date!! && day_from.toDate() <= to_date!!)
                                                                                            || (day_to.toDate()   >= from_date!! && day_to.toDate()   <= to_date!!)) { // check from to
                                                                                        own_clash = true
                                                                                        break
                                                                                    }
                                                                                }

                                                                                // The booked profile's schedule is queried only when
                                                                                // the user's own schedule has no clash, so an
                                                                                // attempt shows at most one clash dialog.
                                                                                if(!own_clash){
                                                                                    // then check the booked person's schedule
                                                                                    FirebaseFirestore.getInstance().collection("SCHEDULE")
                                                                                            .whereGreaterThanOrEqualTo("to",Timestamp(from_date!!))
                                                                                            .whereEqualTo("ouid", uid)
                                                                                            .get()
                                                                                            .addOnSuccessListener(OnSuccessListener<QuerySnapshot> { other_snap ->

                                                                                                var clash = false
                                                                                                // Uses the same window filter, status skip and
                                                                                                // overlap rule as the own-schedule loop, applied to
                                                                                                // entries whose "ouid" is the booked profile.
                                                                                                for(d in other_snap.documents){
                                                                                                    val day_from = d.getTimestamp("from")!!
                                                                                                    val day_to = d.getTimestamp("to")!!

                                                                                                    Log.d(TAG,"schdule from : " + day_from.toDate().time.toString())
                                                                                                    Log.d(TAG,"schdule to : " + day_to.toDate().time.toString())

                                                                                                    val type = d.getLong("ty")!!.toInt()

                                                                                                    if(type == EnumsBooking.rejected.type || type == EnumsBooking.expire.type || type == EnumsBooking.refunded.type) continue

                                                                                                    if(      (from_date!! >= day_from.toDate() && from_date!! <= day_to.toDate()) // from on the middle
                                                                                                            || (to_date!!   >= day_from.toDate() && to_date!!   <= day_to.toDate()) // to on the middle
                                                                                                            || (day_from.toDate() >= from_date!! && day_from.toDate() <= to_date!!)
                                                                                                            || (day_to.toDate()   >= from_date!! && day_to.toDate()   <= to_date!!)) { // check from to
                                                                                                        clash = true
                                                                                                        break
                                                                                                    }
                                                                                                }

                                                                                                if(!clash){
                                                                                                    // The form is unlocked before the write because the
                                                                                                    // screen finishes right after starting it.
                                                                                                    hasBookClick = false
                                                                                                    unClicked()
                                                                                                    // Mutable so that "myu" can be added below only when
                                                                                                    // an image URL is stored. "pr" uses the freshly read
                                                                                                    // rate times the hours plus fees, then multiplies by
                                                                                                    // 100. Example: rate 50, 3 hours, no surcharge,
                                                                                                    // transport 30 gives (50×3+30)×100 = 18000, while
                                                                                                    // the label showed 180.
                                                                                                    val data = mutableMapOf(
                                                                                                            "from" to Timestamp(from_date!!),
                                                                                                            "to" to Timestamp(to_date!!),
                                                                                                            "ouid" to uid,
                                                                                                            "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
                                                                                                            "ver" to BookingVersion.VERSION0.type,
                                                                                                            "ty" to EnumsBooking.pending.type,
                                                                                                            "pr" to (new_price * number_of_hours + fees) * 100,
                                                                                                            "otu" to other_url,
                                                                                                            "oname" to name,
                                                                                                            "show" to false,
                                                                                                            "um" to (PreferencesUtility.username ?: "error"),
                                                                                                            "name" to (PreferencesUtility.profile_name ?: "error"),
                                                                                                            "t" to FieldValue.serverTimestamp(),
                                                                                                            "act" to activity_edit_text.text.toString()
                                                                                                    )

                                                                                                    val imageUri = PreferencesUtility.image_url
                                                                                                    if(imageUri != null) data["myu"] = imageUri
                                                                                                    // The add is started without listeners; the toast
                                                                                                    // and finish on the next lines run without waiting
                                                                                                    // for it to complete.
                                                                                                    FirebaseFirestore.getInstance().collection("SCHEDULE").add(data)
                                                                                                    Toast.makeText(applicationContext,"Done",Toast.LENGTH_SHORT).show()
                                                                                                    finish()
                                                                                                } else {
                                                                                                    // Lists every returned entry that still holds time,
                                                                                                    // not only the clashing ones, each with its range
                                                                                                    // and a Pending or Accepted tag.
                                                                                                    var message = "$name already have event on"
                                                                                                    docs@ for(d in other_snap.documents){
                                                                                                        d.getString("uid")!!
                                                                                                        val day_from = d.getTimestamp("from")!!
                                                                                                        val day_to = d.getTimestamp("to")!!
                                                                                                        val type = d.getLong("ty")!!.toInt()
                                                                                                        // Refunded entries pass this test, but the when
                                                                                                        // below drops them through continue@docs.
                                                                                                        if(type == EnumsBooking.rejected.type || type == EnumsBooking.expire.type) continue
                                                                                                        var tmp_message = Utility.convertTimeStampSchedule(day_from.toDate(),day_to.toDate())
                                                                                                        when(EnumsBooking.create(type)){
                                                                                                            EnumsBooking.pending -> {
                                                                                                                tmp_message += " (Pending)"
                                                                                                            }
                                                                                                            // All of these statuses are shown to the user as
                                                                                                            // Accepted.
                                                                                                            EnumsBooking.accepted,
                                                                                                            EnumsBooking.paying,
                                                                                                            EnumsBooking.paid,
                                                                                                            EnumsBooking.error,
                                                                                                            EnumsBooking.paymentError -> {
                                                                                                                tmp_message += " (Accepted)"
                                                                                                            }
                                                                                                            EnumsBooking.rejected,
                                                                                                            EnumsBooking.refunded,
                                                                                                            EnumsBooking.expire -> continue@docs
                                                                                                        }

                                                                                                        message+="\n$tmp_message"
                                                                                                    }

                                                                                                    // The user stays on the form with the dates kept, so
                                                                                                    // another time can be chosen.
                                                                                                    AlertDialog.Builder(this@BookingActivity)
                                                                                                            .apply {
                                                                                                                setTitle("Event clashes")
                                                                                                                setMessage(message)
                                                                                                                setCancelable(true)
                                                                                                            }.show()
                                                                                                    hasBookClick = false
                                                                                                    unClicked()
                                                                                                }
                                                                                            })
                                                                                            .addOnFailureListener {
                                                                                                // Any failure of the booked-profile query unlocks
                                                                                                // the form so another attempt is possible.
                                                                                                hasBookClick = false
                                                                                                unClicked()
                                                                                                Toast.makeText(applicationContext,"Please try again", Toast.LENGTH_LONG).show()
                                                                                            }
                                                                                } else {
                                                                                    // Builds the same listing as for the booked profile,
                                                                                    // but from the current user's own schedule entries.
                                                                                    var message = "You already have event on"
                                                                                    docs@ for(d in snap.documents){
                                                                                        d.getString("uid")!!
                                                                                        val day_from = d.getTimestamp("from")!!
                                                                                        val day_to = d.getTimestamp("to")!!
                                                                                        val type = d.getLong("ty")!!.toInt()
                                                                                        if(type == EnumsBooking.rejected.type || type == EnumsBooking.expire.type) continue
                                                                                        var tmp_message = Utility.convertTimeStampSchedule(day_from.toDate(),day_to.toDate())
                                                                                        when(EnumsBooking.create(type)){
                                                                                            EnumsBooking.pending -> {
                                                                                                tmp_message += " (Pending)"
                                                                                            }
                                                                                            EnumsBooking.accepted,
                                                                                            EnumsBooking.paying,
                                                                                            EnumsBooking.paid,
                                                                                            EnumsBooking.error,
                                                                                            EnumsBooking.paymentError -> {
                                                                                                tmp_message += " (Accepted)"
                                                                                            }
                                                                                            EnumsBooking.rejected,
                                                                                            EnumsBooking.refunded,
                                                                                            EnumsBooking.expire -> continue@docs
                                                                                        }

                                                                                        message+="\n$tmp_message"
                                                                                    }

                                                                                    AlertDialog.Builder(this@BookingActivity)
                                                                                            .apply {
                                                                                                setTitle("Event clashes")
                                                                                                setMessage(message)
                                                                                                setCancelable(true)
                                                                                            }.show()
                                                                                    hasBookClick = false
                                                                                    unClicked()
                                                                                }


                                                                            })
                                                                            .addOnFailureListener {
                                                                                // Any failure of the own-schedule query unlocks the
                                                                                // form for another try.
                                                                                hasBookClick = false
                                                                                unClicked()
                                                                                Toast.makeText(applicationContext,"Please try again", Toast.LENGTH_LONG).show()
                                                                            }
                                                                } else {
                                                                    // Reached when the profile document has no numeric
                                                                    // "pr".
                                                                    Toast.makeText(applicationContext,"Price error.", Toast.LENGTH_LONG).show()
                                                                    hasBookClick = false
                                                                    unClicked()
                                                                }

                                                            }
                                                        })
                                                .addOnFailureListener(OnFailureListener {
                                                    // A failed read of the profile is reported as a
                                                    // missing profile, and the form is unlocked for
                                                    // another try.
                                                    hasBookClick = false
                                                    unClicked()
                                                    Toast.makeText(applicationContext,"Profile does not exist", Toast.LENGTH_LONG).show()
                                                })
                                    }  else {
                                        // A missing date stops the attempt before any network
                                        // call.
                                        Toast.makeText(applicationContext,"Date required", Toast.LENGTH_LONG).show()
                                        hasBookClick = false
                                        unClicked()
                                        return@processClick
                                    }
                                }
                            }

                        }
                        setNegativeButton("Cancel") { d, _ ->
                            d?.dismiss()
                        }
                    }

            alertDialog.show()
        }

        // Opens the picker on the current start date if one is set, otherwise on today; the chosen
        // day is then passed to the hour dialog.
        booking_from_layout.setOnClickListener {
            val c = Calendar.getInstance()

            if(from_date != null) c.time = from_date!!

            // DatePicker months are zero-based, as Calendar.set expects, so the values are passed
            // on unchanged.
            DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, day_of_month ->
                showCustomDialog(year, month, day_of_month,true, booking_from)
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show()
        }

        // Works like the start picker but edits to_date and its label.
        booking_to_layout.setOnClickListener {
            val c = Calendar.getInstance()

            if(to_date != null) c.time = to_date!!

            DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, day_of_month ->
                showCustomDialog(year, month, day_of_month,false,booking_to)
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show()
        }

        // Shows the intent's INFO text; only the fresh-profile check during booking replaces it
        // later.
        other_info_booking_form.text = info
    }

    /**
     * Asks for the hour on the day picked in the date picker. On a valid entry it sets that end's
     * date and hour fields, updates the given label and recalculates the price. Minutes are always
     * zero, so bookings run in whole hours.
     */
    private fun showCustomDialog(year: Int, month: Int, day_of_month: Int, isFrom: Boolean,textView: TextView) {
        val c = Calendar.getInstance()

        // Pre-fills from the end being edited if it is already set, otherwise from the current
        // time.
        if(from_date != null && isFrom) c.time = from_date!!
        else if(to_date != null && !isFrom) c.time = to_date!!

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.cutsom_dialog_layout)
        val time_text = dialog.findViewById(R.id.time_edit_text) as EditText
        val spinner = dialog.findViewById(R.id.spinner) as Spinner
        // The result is split on a space: the first part fills the hour box and the second picks
        // AM or PM. The code therefore relies on to12Hours returning the hour, a space, then AM or
        // PM.
        val timeSplit = Utility.to12Hours(c.get(Calendar.HOUR_OF_DAY)).split(" ")
        time_text.setText(timeSplit[0])
        val listToSelect = listOf("AM","PM")
        // Position 0 is AM, which the am test below relies on.
        val default = listToSelect.indexOf(timeSplit[1])
        val adapter = ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,
                listToSelect)
        spinner.adapter = adapter
        spinner.setSelection(default)
        val yesBtn = dialog.findViewById(R.id.yesBtn) as Button
        val noBtn = dialog.findViewById(R.id.noBtn) as Button
        yesBtn.setOnClickListener {
            if(time_text.text.isNullOrEmpty()){
                Toast.makeText(this,"Time required", Toast.LENGTH_SHORT).show()
            }else{
                val hour = time_text.text.toString().toInt()
                val am = spinner.selectedItemPosition == 0

                // Only 1 to 12 are accepted in 12-hour form; the AM/PM choice is applied in the
                // conversion to 24 hours.
                if(hour > 12 || hour < 1){
                    time_text.error = "Invalid time"
                } else {
                    if(isFrom){
                        from_24hour = Utility.to24Hours(hour,am)
                        val cal = Calendar.getInstance()
                        // Minutes and seconds are zeroed here, but Calendar.set with these
                        // arguments keeps the millisecond field from the current time.
                        cal.set(year,month, day_of_month, from_24hour!!,0,0)
                        // Clears those leftover milliseconds so the date falls exactly on the
                        // hour; a time ending in 437 ms loses 437. Without this, a start carrying
                        // 437 ms and an end carrying 100 ms three hours later would differ by just
                        // under 3 hours, and calculateHours would truncate that to 2.
                        cal.timeInMillis = cal.time.time - ( cal.time.time % 1000 )
                        from_date = cal.time
                        val formatter = SimpleDateFormat("dd MMM yyyy h:mm a", Locale.ENGLISH)
                        textView.text = formatter.format(from_date!!)
                    } else {
                        to_24hour = Utility.to24Hours(hour,am)
                        val cal = Calendar.getInstance()
                        cal.set(year,month, day_of_month, to_24hour!!,0,0)
                        // Clears leftover milliseconds the same way as for the start date.
                        cal.timeInMillis = cal.time.time - ( cal.time.time % 1000 )
                        to_date = cal.time
                        val formatter = SimpleDateFormat("dd MMM yyyy h:mm a", Locale.ENGLISH)
                        textView.text = formatter.format(to_date!!)
                    }
                    // The price is computed only once both dates are set; the first pick just
                    // updates its own label.
                    calculateHours()
                    dialog.dismiss()
                }

            }
        }
        noBtn.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Sets number_of_hours and fees and rewrites the price label after every date pick, transport
     * toggle or rate change. It does nothing until both dates are picked.
     */
    fun calculateHours(){
        if(from_date != null && to_date != null){
            // Truncated hour count. An end before the start makes it negative, which the Book
            // checks refuse as under 2 hours.
            val num = TimeUnit.MILLISECONDS.toHours(to_date!!.time - from_date!!.time).toInt()

            Log.d(TAG,"From date " + to_24hour!!.toString())
            Log.d(TAG,"To date " + from_24hour!!.toString())

            // surcharge when the booking starts or ends outside 10:00 - 22:59
            val surcharge = when {
                // The start hour is tested first, so a start outside the window gives 50 whatever
                // the end is; an end outside it gives 30 only when the start is inside. Example:
                // 8:00 to 14:00 gives 50, 10:00 to 23:00 gives 30, and 10:00 to 18:00 gives 0. The
                // two surcharges are never added together.
                from_24hour!! >= 23 -> 50
                from_24hour!! <= 9  -> 50
                to_24hour!! >= 23   -> 30
                to_24hour!! <= 9    -> 30
                else -> 0
            }

            // Transport is offered only when there is no surcharge. With a surcharge the option is
            // hidden and its fee zeroed, so fees never holds both.
            if(surcharge == 0){
                transportation_fee_layout.visibility = View.VISIBLE
            } else {
                transportation_fee_layout.visibility = View.GONE
                transport_fee = 0
            }

            // The suffix appears whenever any extra is included, whether surcharge or transport.
            val transport = if(surcharge == 0 && transport_fee == 0) "" else " + transport fees"

            number_of_hours = num
            fees = surcharge + transport_fee
            // Example: rate 50, 10:00 to 13:00 with transport checked gives 0 + 3×50 + 30 = 180,
            // shown as "Price $180 for 3 hours + transport fees".
            booking_price.text = "Price $${surcharge + num * price + transport_fee} for $number_of_hours hours" + transport
        }
    }

    override fun onResume() {

        super.onResume()
        // Repeats the onCreate price check each time the screen comes back to the front.
        if(price <= 0) finish()
    }

    /**
     * Sends the toolbar up arrow through the same guarded back handling.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // During an attempt the back press only shows a toast; otherwise leaving needs
        // confirmation.
        if(hasBookClick) Toast.makeText(applicationContext,"Please wait...", Toast.LENGTH_SHORT).show() else showAlertDialog()
    }

    /**
     * Yes finishes the activity; No only closes the dialog and leaves the form as it was.
     */
    fun showAlertDialog(){
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle("Are you sure?")
        alertDialogBuilder.setMessage("This page will not be saved")
        alertDialogBuilder.setCancelable(true)
                .setPositiveButton(android.R.string.yes)
                { _, _ ->
                    finish()
                }
                .setNegativeButton(android.R.string.no)
                { _, _ ->

                }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }
}

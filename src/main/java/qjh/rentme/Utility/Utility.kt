package qjh.rentme.Utility

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.text.Editable
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import qjh.rentme.BottomSheet.BottomSheetProfile
import qjh.rentme.Enums.EnumsRank
import qjh.rentme.R
import qjh.rentme.Rent.ExploreModel

object Utility {
    /**
     * Joins the non-empty elements with commas, so skipped empties never leave doubled or leading
     * commas. ["a","","b"] gives "a,b", and an all-empty array gives "".
     */
    fun convertCSV(array : Array<String>) : String {
        var result: String = ""
        var i = 0
        for (element in array) {
            if (element != "") {
                if (i == 0) {
                    result += element
                    i++
                } else {
                    result += ("," + element)
                }
            }
        }
        return result
    }

    /**
     * Moves every empty string to the end of the list while keeping the order of the others. The
     * list is changed in place and the same instance is returned. The loop walks backwards so that
     * each removal only shifts elements already visited, and the empty strings appended at the
     * tail lie behind the index, so they are never looked at again. Example: ["a","","b"] becomes
     * ["a","b",""].
     */
    fun moveEmptyStringBehind(array : ArrayList<String>) : ArrayList<String> {
        if (array.size == 0) {
            return array
        }
        var i = array.size - 1
        while(i >= 0) {
            if (array[i] == "") {
                array.removeAt(i)
                array.add("")
            }
            i -= 1
        }
        return array
    }

    /**
     * A null input gives a one-element array holding "", the same as splitting an empty string, so
     * callers always get at least one element.
     */
    fun convertString(csv : String?) : Array<String> {
        if (csv == null) {
            return arrayOf("")
        } else {
            return csv.split(",").toTypedArray()
        }
    }

    /**
     * Returns the absolute number of calendar days between the two dates, ignoring the time of
     * day. The arguments are cloned so the caller's Calendars are not changed by the year stepping
     * below.
     */
    fun daysBetween(day1 : Calendar, day2 : Calendar) : Int{
        var d1 : Calendar = day1.clone() as Calendar
        var d2 : Calendar = day2.clone() as Calendar

        if (d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR)) {
            return abs(d1.get(Calendar.DAY_OF_YEAR) - d2.get(Calendar.DAY_OF_YEAR))
        } else {
            // The later year is swapped into d1, so the result never depends on argument order.
            if (d2.get(Calendar.YEAR) > d1.get(Calendar.YEAR)) {
                val swap = d1
                d1 = d2
                d2 = swap
            }
            var days = 0
            val d1DayOfYear = d1.get(Calendar.DAY_OF_YEAR)
            // Each step back adds the length of the year being stepped into (365 or 366), counting
            // whole years from d2's year up to d1's. Example: d1 = 5 Jan 2021 (day 5), d2 = 30 Dec
            // 2020 (day 365 of a 366-day year). One step adds 366, giving 366 - 365 + 5 = 6.
            while (d1.get(Calendar.YEAR) > d2.get(Calendar.YEAR)) {
                d1.add(Calendar.YEAR, -1)
                days += d1.getActualMaximum(Calendar.DAY_OF_YEAR)
            }
            return days - d2.get(Calendar.DAY_OF_YEAR) + d1DayOfYear
        }
    }

    fun openReportDialog(uid : String, context: Context) {
        // The builder is held by a strong local until it is shown, so no get() below finds it
        // collected.
        val builder = MaterialAlertDialogBuilder(context)
        val reportDialog : WeakReference<MaterialAlertDialogBuilder> = WeakReference(builder)

        reportDialog.get()?.setTitle("Report user/bug")
        val dialogLayout : View = LayoutInflater.from(context).inflate(R.layout.dialog_chat_request, null)

        val editText : EditText = dialogLayout.findViewById(R.id.categoryEditText)
        editText.hint = "Write a reason"

        reportDialog.get()?.setView(dialogLayout)

        reportDialog.get()?.setPositiveButton("Report") { dialogInterface : DialogInterface, which : Int ->
            var success = true

            val reason : Editable = editText.text

            // isBlank already covers the empty string, so an all-whitespace reason is rejected.
            // The dialog stays open because dismiss is skipped.
            if (reason.isBlank() || reason.toString() == "") {
                success = false
                editText.error = "Write something"
            }

            if (success) {
                val db = FirebaseFirestore.getInstance()
                val reportRef = db.collection("REPORT")
                // The write is started and not awaited, and its failure is not observed, so the
                // dialog closes as soon as the request is queued. The reporter uid is read with
                // !!, so this throws when no user is signed in.
                reportRef.add(mapOf(
                    "n" to reason.toString(),
                    "t" to FieldValue.serverTimestamp(),
                    "ouid" to uid,
                    "ty" to 0,
                    "uid" to FirebaseAuth.getInstance().currentUser!!.uid
                ))
            }

            if (success) {
                dialogInterface.dismiss()
            }
        }
        reportDialog.get()?.setNegativeButton(android.R.string.cancel) { dialogInterface : DialogInterface, i : Int ->
            dialogInterface.cancel()
        }

        builder.show()
    }

    fun getDefaultProfileImageColor(initial : Char) : Int {
        // Letters map in pairs to the profile colours, with 'l' falling to the default. Anything
        // other than a-z, such as digits or accented letters, uses profile_1.
        return when (initial.toLowerCase()) {
            'a' -> R.color.profile_1
            'b' -> R.color.profile_1
            'c' -> R.color.profile_2
            'd' -> R.color.profile_2
            'e' -> R.color.profile_3
            'f' -> R.color.profile_3
            'g' -> R.color.profile_4
            'h' -> R.color.profile_4
            'i' -> R.color.profile_5
            'j' -> R.color.profile_5
            'k' -> R.color.profile_6
            'n' -> R.color.profile_6
            'm' -> R.color.profile_7
            'o' -> R.color.profile_7
            'p' -> R.color.profile_8
            'q' -> R.color.profile_8
            'r' -> R.color.profile_9
            's' -> R.color.profile_9
            't' -> R.color.profile_10
            'u' -> R.color.profile_10
            'v' -> R.color.profile_11
            'w' -> R.color.profile_11
            'x' -> R.color.profile_11
            'y' -> R.color.profile_11
            'z' -> R.color.profile_11
            else -> R.color.profile_1
        }
    }


    /**
     * Index 0 is Monday and 6 is Sunday, the same order as indexToDay. This differs from
     * Calendar.DAY_OF_WEEK, which starts at Sunday. Missing or non-boolean fields count as
     * unavailable.
     */
    fun convertBooleanArray(doc : DocumentSnapshot) : BooleanArray {
        val result : BooleanArray = BooleanArray(7)
        result[0] = doc.getBoolean("mona") ?: false
        result[1] = doc.getBoolean("tuesa") ?: false
        result[2] = doc.getBoolean("weda")?: false
        result[3] = doc.getBoolean("thura") ?: false
        result[4] = doc.getBoolean("fria") ?: false
        result[5] = doc.getBoolean("sata") ?: false
        result[6] = doc.getBoolean("suna") ?: false

        return result
    }

    /**
     * A null uid yields no model so callers can drop the entry. The price is narrowed to Int and
     * wraps if it is outside the Int range.
     */
    fun convertDocToExploreModel(category : Int, type : Int, uid : String?, title : String, about_me : String, info : String, username : String, price : Long, time_stamp : Timestamp, image_urls : ArrayList<String>, video_urls : ArrayList<String>?, number_of_views : Int) : ExploreModel? {
        if (uid == null) {
            return null
        }
        return ExploreModel(category, type, uid, title, about_me, info, username, price.toInt(), number_of_views, time_stamp, image_urls, video_urls)
    }

    /**
     * Expects 0..23; 0 is midnight ("12 AM") and 12 is noon ("12 PM"), so to24Hours reads both
     * back unchanged. Example: 15 gives "3 PM".
     */
    fun to12Hours(hour_24 : Int) : String {
        var result = ""
        if (hour_24 >= 0 && hour_24 < 12) {
            if (hour_24 == 0) {
                result = "12 AM (Midnight)"
            } else {
                result = "$hour_24 AM"
            }
        } else {
            result = "${if (hour_24 == 12) 12 else hour_24 - 12} PM"
        }
        return result
    }

    fun checkAvailability(document: DocumentSnapshot, from : Date, to : Date) : Boolean{
        val calFrom = Calendar.getInstance()
        calFrom.time = from
        val day =  calFrom.get(Calendar.DAY_OF_WEEK)
        // The hour is taken in 24-hour form ("HH") from the device's default time zone, so 2:30 PM
        // gives 14 and minutes are dropped.
        val hourFrom: Int = SimpleDateFormat("HH", Locale.ENGLISH).format(calFrom.time).toInt()
        Log.d("Utility", "day from: " + day.toString())

        // Calendar.DAY_OF_WEEK runs 1 = Sunday through 7 = Saturday, so case 1 reads the Sunday
        // fields. A day with a missing flag, start or end hour makes the whole slot unavailable.
        // The start hour is checked against that day's opening and closing hours here; the end
        // time is checked against its own day below.
        when (day) {
            1 -> {
                val suna = document.getBoolean("suna") ?: return false
                if (!suna) return false

                val sunf = document.getLong("sunf") ?: return false

                if (hourFrom < sunf.toInt()) return false
                if (hourFrom > (document.getLong("sunt") ?: return false)) return false
            }
            2 -> {
                val mona = document.getBoolean("mona") ?: return false
                if (!mona) return false

                val monf = document.getLong("monf") ?: return false

                if (hourFrom < monf.toInt()) return false
                if (hourFrom > (document.getLong("mont") ?: return false)) return false
            }
            3 -> {
                val tuesa = document.getBoolean("tuesa") ?: return false
                if (!tuesa) return false

                val tuesf = document.getLong("tuesf") ?: return false

                if (hourFrom < tuesf.toInt()) return false
                if (hourFrom > (document.getLong("tuest") ?: return false)) return false
            }
            4 -> {
                val weda = document.getBoolean("weda") ?: return false
                if (!weda) return false

                val wedf = document.getLong("wedf") ?: return false

                if (hourFrom < wedf.toInt()) return false
                if (hourFrom > (document.getLong("wedt") ?: return false)) return false
            }
            5 -> {
                val thura = document.getBoolean("thura") ?: return false
                if (!thura) return false

                val thurf = document.getLong("thurf") ?: return false

                if (hourFrom < thurf.toInt()) return false
                if (hourFrom > (document.getLong("thurt") ?: return false)) return false
            }
            6 -> {
                val fria = document.getBoolean("fria") ?: return false
                if (!fria) return false

                val frif = document.getLong("frif") ?: return false

                if (hourFrom < frif.toInt()) return false
                if (hourFrom > (document.getLong("frit") ?: return false)) return false
            }
            7 -> {
                val sata = document.getBoolean("sata") ?: return false
                if (!sata) return false

                val satf = document.getLong("satf") ?: return false

                if (hourFrom < satf.toInt()) return false
                if (hourFrom > (document.getLong("satt") ?: return false)) return false
            }
        }

        val calTo = Calendar.getInstance()
        calTo.time = to
        val day2 =  calTo.get(Calendar.DAY_OF_WEEK)
        val hourTo: Int = SimpleDateFormat("HH", Locale.ENGLISH).format(calTo.time).toInt()
        // True when the end hour differs from the start hour. When both fall in the same hour, the
        // end day's open/close range is not checked at all, only its enabled flag and the presence
        // of its fields.
        val hoursDiffer = hourTo != hourFrom

        // The end time is checked against its own weekday, which may differ from the start's day.
        // A slot from Monday 22:00 to Tuesday 01:00 needs both days enabled, with Tuesday's range
        // covering hour 1.
        when (day2) {
            1 -> {
                val suna = document.getBoolean("suna") ?: return false
                if (!suna) return false

                val sunf = document.getLong("sunf") ?: return false
                val sunt = document.getLong("sunt") ?: return false

                if (hoursDiffer) {
                    if (hourTo.toLong() < sunf) return false
                    if (hourTo.toLong() > sunt) return false
                }
            }
            2 -> {
                val mona = document.getBoolean("mona") ?: return false
                if (!mona) return false

                val monf = document.getLong("monf") ?: return false
                val mont = document.getLong("mont") ?: return false

                if (hoursDiffer) {
                    if (hourTo.toLong() < monf) return false
                    if (hourTo.toLong() > mont) return false
                }
            }
            3 -> {
                val tuesa = document.getBoolean("tuesa") ?: return false
                if (!tuesa) return false

                val tuesf = document.getLong("tuesf") ?: return false
                val tuest = document.getLong("tuest") ?: return false

                if (hoursDiffer) {
                    if (hourTo.toLong() < tuesf) return false
                    if (hourTo.toLong() > tuest) return false
                }
            }
            4 -> {
                val weda = document.getBoolean("weda") ?: return false
                if (!weda) return false

                val wedf = document.getLong("wedf") ?: return false
                val wedt = document.getLong("wedt") ?: return false

                if (hoursDiffer) {
                    if (hourTo.toLong() < wedf) return false
                    if (hourTo.toLong() > wedt) return false
                }
            }
            5 -> {
                val thura = document.getBoolean("thura") ?: return false
                if (!thura) return false

                val thurf = document.getLong("thurf") ?: return false
                val thurt = document.getLong("thurt") ?: return false

                if (hoursDiffer) {
                    if (hourTo.toLong() < thurf) return false
                    if (hourTo.toLong() > thurt) return false
                }
            }
            6 -> {
                val fria = document.getBoolean("fria") ?: return false
                if (!fria) return false

                val frif = document.getLong("frif") ?: return false
                val frit = document.getLong("frit") ?: return false

                if (hoursDiffer) {
                    if (hourTo.toLong() < frif) return false
                    if (hourTo.toLong() > frit) return false
                }
            }
            7 -> {
                val sata = document.getBoolean("sata") ?: return false
                if (!sata) return false

                val satf = document.getLong("satf") ?: return false
                val satt = document.getLong("satt") ?: return false

                if (hoursDiffer) {
                    if (hourTo.toLong() < satf) return false
                    if (hourTo.toLong() > satt) return false
                }
            }
        }

        // A day number outside 1..7 cannot come from Calendar, so reaching here means both ends
        // passed their day's checks.
        return true
    }

    /**
     * The hours here are stored as whole numbers 0..23 and shown through to12Hours. A day is
     * listed only when its flag is true and both its from and to fields are Longs. The rate line
     * doubles the price, so a price of 25 reads "$50 for 2 hours".
     */
    fun info(document: DocumentSnapshot, price : Long) : String {
        var result : String = "Rate: $${price.toInt() * 2} for 2 hours.\nAdditional tranportation fees might be included\n\nAvailability"


        val mona = document.get("mona") as? Boolean
        if (mona != null) {
            val monf = document.get("monf") as? Long
            val mont = document.get("mont") as? Long
            if (monf != null && mont != null) {
                if (mona) {
                    result += "\nMonday ${to12Hours(monf.toInt())} - ${to12Hours(mont.toInt())}"
                }
            }
        }

        val tuesa = document.get("tuesa") as? Boolean
        if (tuesa != null) {
            val tuesf = document.get("tuesf") as? Long
            val tuest = document.get("tuest") as? Long
            if (tuesf != null && tuest != null) {
                if (tuesa) {
                    result += "\nTuesday ${to12Hours(tuesf.toInt())} - ${to12Hours(tuest.toInt())}"
                }
            }
        }

        val weda = document.get("weda") as? Boolean
        if (weda != null) {
            val wedf = document.get("wedf") as? Long
            val wedt = document.get("wedt") as? Long
            if (wedf != null && wedt != null) {
                if (weda) {
                    result += "\nWednesday ${to12Hours(wedf.toInt())} - ${to12Hours(wedt.toInt())}"
                }
            }
        }

        val thura = document.get("thura") as? Boolean
        if (thura != null) {
            val thurf = document.get("thurf") as? Long
            val thurt = document.get("thurt") as? Long
            if (thurf != null && thurt != null) {
                if (thura) {
                    result += "\nThursday ${to12Hours(thurf.toInt())} - ${to12Hours(thurt.toInt())}"
                }
            }
        }

        val fria = document.get("fria") as? Boolean
        if (fria != null) {
            val frif = document.get("frif") as? Long
            val frit = document.get("frit") as? Long
            if (frif != null && frit != null) {
                if (fria) {
                    result += "\nFriday ${to12Hours(frif.toInt())} - ${to12Hours(frit.toInt())}"
                }
            }
        }

        val sata = document.get("sata") as? Boolean
        if (sata != null) {
            val satf = document.get("satf") as? Long
            val satt = document.get("satt") as? Long
            if (satf != null && satt != null) {
                if (sata) {
                    result += "\nSaturday ${to12Hours(satf.toInt())} - ${to12Hours(satt.toInt())}"
                }
            }
        }

        val suna = document.get("suna") as? Boolean
        if (suna != null) {
            val sunf = document.get("sunf") as? Long
            val sunt = document.get("sunt") as? Long
            if (sunf != null && sunt != null) {
                if (suna) {
                    result += "\nSunday ${to12Hours(sunf.toInt())} - ${to12Hours(sunt.toInt())}"
                }
            }
        }

        val dr = document.get("dr") as? String
        if (dr != null) {
            result += "\n\nDrinks: $dr"
        }

        val height = document.getLong("h")
        if (height != null) {
            result += "\nHeight: ${height}cm"
        }

        val nlity = document.getString("nlity")
        if (nlity != null) {
            result += "\n${nlity}"
        }

        val lang = document.getString("lang")
        if (lang != null) {
            result += "\nSpeaks ${lang}"
        }

        return result
    }

    /**
     * This is the same layout as info, but here the day bounds are stored as Timestamps and shown
     * as h:mm a in the device time zone, so fields stored as Longs are skipped silently.
     */
    fun info2(document: DocumentSnapshot, price : Long) : String {
        var result : String = "Rate: $${price.toInt() * 2} for 2 hours\n\nAvailability"


        val mona = document.get("mona") as? Boolean
        if (mona != null) {
            val monf = document.get("monf") as? Timestamp
            val mont = document.get("mont") as? Timestamp
            if (monf != null && mont != null) {
                if (mona) {
                    val sdf = SimpleDateFormat("h:mm a",  Locale.ENGLISH)
                    result += "\nMonday ${sdf.format(monf.toDate())} - ${sdf.format(mont.toDate())}"
                }
            }
        }

        val tuesa = document.get("tuesa") as? Boolean
        if (tuesa != null) {
            val tuesf = document.get("tuesf") as? Timestamp
            val tuest = document.get("tuest") as? Timestamp
            if (tuesf != null && tuest != null) {
                if (tuesa) {
                    val sdf = SimpleDateFormat("h:mm a",  Locale.ENGLISH)
                    result += "\nTuesday ${sdf.format(tuesf.toDate())} - ${sdf.format(tuest.toDate())}"
                }
            }
        }

        val weda = document.get("weda") as? Boolean
        if (weda != null) {
            val wedf = document.get("wedf") as? Timestamp
            val wedt = document.get("wedt") as? Timestamp
            if (wedf != null && wedt != null) {
                if (weda) {
                    val sdf = SimpleDateFormat("h:mm a",  Locale.ENGLISH)
                    result += "\nWednesday ${sdf.format(wedf.toDate())} - ${sdf.format(wedt.toDate())}"
                }
            }
        }

        val thura = document.get("thura") as? Boolean
        if (thura != null) {
            val thurf = document.get("thurf") as? Timestamp
            val thurt = document.get("thurt") as? Timestamp
            if (thurf != null && thurt != null) {
                if (thura) {
                    val sdf = SimpleDateFormat("h:mm a",  Locale.ENGLISH)
                    result += "\nThursday ${sdf.format(thurf.toDate())} - ${sdf.format(thurt.toDate())}"
                }
            }
        }

        val fria = document.get("fria") as? Boolean
        if (fria != null) {
            val frif = document.get("frif") as? Timestamp
            val frit = document.get("frit") as? Timestamp
            if (frif != null && frit != null) {
                if (fria) {
                    val sdf = SimpleDateFormat("h:mm a",  Locale.ENGLISH)
                    result += "\nFriday ${sdf.format(frif.toDate())} - ${sdf.format(frit.toDate())}"
                }
            }
        }

        val sata = document.get("sata") as? Boolean
        if (sata != null) {
            val satf = document.get("satf") as? Timestamp
            val satt = document.get("satt") as? Timestamp
            if (satf != null && satt != null) {
                if (sata) {
                    val sdf = SimpleDateFormat("h:mm a",  Locale.ENGLISH)
                    result += "\nSaturday ${sdf.format(satf.toDate())} - ${sdf.format(satt.toDate())}"
                }
            }
        }

        val suna = document.get("suna") as? Boolean
        if (suna != null) {
            val sunf = document.get("sunf") as? Timestamp
            val sunt = document.get("sunt") as? Timestamp
            if (sunf != null && sunt != null) {
                if (suna) {
                    val sdf = SimpleDateFormat("h:mm a",  Locale.ENGLISH)
                    result += "\nSunday ${sdf.format(sunf.toDate())} - ${sdf.format(sunt.toDate())}"
                }
            }
        }

        val dr = document.get("dr") as? String
        if (dr != null) {
            result += "\n\nDrinks: $dr"
        }

        val height = document.getLong("h")
        if (height != null) {
            result += "\nHeight: ${height}cm"
        }

        val nlity = document.getString("nlity")
        if (nlity != null) {
            result += "\n\n${nlity}"
        }

        val lang = document.getString("lang")
        if (lang != null) {
            result += "\nSpeaks $lang"
        }

        return result
    }

    fun convertTimeStamp(date : Date) : String {
        val sdf = SimpleDateFormat("dd MMM yyyy h:mm a", Locale.ENGLISH)

        return sdf.format(date)
    }

    /**
     * The date is dropped from the end part only when both ends fall on the same weekday. Ends
     * exactly a week apart share a weekday, so they would also be shortened.
     */
    fun convertTimeStampSchedule(from : Date, to : Date) : String {
        var result : String = ""

        val c = Calendar.getInstance()
        c.time = from
        val day1 = c.get(Calendar.DAY_OF_WEEK)
        c.time = to
        val day2 = c.get(Calendar.DAY_OF_WEEK)


        if (day1 == day2) {
            val sdf = SimpleDateFormat("dd MMM yyyy h:mm a", Locale.ENGLISH)
            val sdf2 = SimpleDateFormat("h:mm a", Locale.ENGLISH)
            result = "${sdf.format(from)} - ${sdf2.format(to)}"
        } else {
            val sdf = SimpleDateFormat("dd MMM yyyy h:mm a", Locale.ENGLISH)
            result = "${sdf.format(from)} - ${sdf.format(to)}"
        }

        return result
    }

    /**
     * Ranges are half-open [rank, next rank). Anything below VIP, including negative values, is
     * "Beginner". This assumes the EnumsRank points rise from VIP to CRAZY_RICH_ASIAN;
     * getRankRawID must keep the same bounds.
     */
    fun getRank(p: Int): String {
        var result = ""
        if (p >= EnumsRank.VIP.points && p < EnumsRank.BOSS.points) {
            result = "VIP"
        } else if (p >= EnumsRank.BOSS.points && p < EnumsRank.YOLO.points) {
            result = "BOSS"
        } else if (p >= EnumsRank.YOLO.points && p < EnumsRank.BALLER.points) {
            result = "YOLO"
        } else if (p >= EnumsRank.BALLER.points && p < EnumsRank.CRAZY_RICH_ASIAN.points) {
            result = "BALLER"
        } else if (p >= EnumsRank.CRAZY_RICH_ASIAN.points) {
            result = "CRAZY RICH ASIAN"
        } else {
            result = "Beginner"
        }
        return result
    }

    fun getRankRawID(p : Int) : Int {
        return if (p >= EnumsRank.VIP.points && p < EnumsRank.BOSS.points) {
            R.raw.vip
        } else if (p >= EnumsRank.BOSS.points && p < EnumsRank.YOLO.points) {
            R.raw.boss
        } else if (p >= EnumsRank.YOLO.points && p < EnumsRank.BALLER.points) {
            R.raw.yolo
        } else if (p >= EnumsRank.BALLER.points && p < EnumsRank.CRAZY_RICH_ASIAN.points) {
            R.raw.baller
        } else if (p >= EnumsRank.CRAZY_RICH_ASIAN.points) {
            R.raw.crazy_rich_asian
        } else {
            R.raw.begineer
        }
    }

    fun setProfileImage(context : Context,image_url : String?, profile_name: String, settings_profile_image_label: TextView, imgb_avatar_wrap : CircleImageView, default_imgb_avatar_wrap : CircleImageView) {
        if (image_url == null) {
            imgb_avatar_wrap.setImageDrawable(null)
            settings_profile_image_label.visibility = View.VISIBLE
            // profile_name[0] throws on an empty name, so callers must pass at least one
            // character.
            settings_profile_image_label.text = profile_name[0].toString().toUpperCase()
            default_imgb_avatar_wrap.setCircleBackgroundColorResource(getDefaultProfileImageColor(profile_name[0]))
        } else {
            settings_profile_image_label.visibility = View.GONE
            Glide.with(context)
                .load(image_url)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        imgb_avatar_wrap.setImageDrawable(null)
                        settings_profile_image_label.visibility = View.VISIBLE
                        settings_profile_image_label.text = profile_name[0].toString().toUpperCase()
                        default_imgb_avatar_wrap.setCircleBackgroundColorResource(getDefaultProfileImageColor(profile_name[0]))
                        // Returning false lets Glide still apply its own error handling to the
                        // target after the initials fallback is shown.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        imgb_avatar_wrap.setImageDrawable(resource)
                        return false
                    }
                })
                .into(imgb_avatar_wrap)
        }
    }

    fun openBottomSheetProfile(uid : String, showTop: Boolean = false, showHangBtn : Boolean = false, attachDoc: Boolean = false, isHost: Boolean = false, isMine: Boolean = false, supportFragmentManager : WeakReference<FragmentManager>, callback: () -> Unit) {
        FirebaseFirestore.getInstance()
            .collection("USERS")
            .document(uid)
            .get()
            .addOnSuccessListener {
                val user_avatar_url: String? = it.getString("u")
                val username: String = it.getString("um")?:""
                // The elvis after username can never apply, as username is already non-null, so the
                // display name falls back to the "um" field even when that is an empty string.
                val display_name: String = it.getString("name")?:username?: "A"
                val profile_bio: String? = it.getString("pbio")
                val doc : DocumentSnapshot? = if (!attachDoc) {
                    null
                } else {
                    it
                }
                val bsProfile = BottomSheetProfile(isHost, uid, isMine, user_avatar_url, username, display_name, profile_bio, showTop, showHangBtn, doc)
                // If the fragment manager has been collected, the sheet is not shown, but the
                // callback still runs, as it does on failure, so the caller can always reset its
                // state.
                supportFragmentManager.get()?.let { manager ->
                    bsProfile.show(manager, "BottomSheetProfile")
                }
                callback()
            }
            .addOnFailureListener {
                callback()
            }
    }

    /**
     * Reads the bytes with the first byte as least significant. {0x01, 0x02} gives 0x0201 = 513.
     * Masking with 0xFF stops a negative byte from sign-extending into the higher bytes. More than
     * four bytes cannot fit, because the shift is taken mod 32 and later bytes land on earlier
     * ones.
     */
    fun littleEndianConversion(bytes: ByteArray): Int {
        var result = 0
        for (i in bytes.indices) {
            result = result or ((bytes[i].toInt() and 0xFF) shl 8 * i)
        }
        return result
    }

    /**
     * Rounds to the nearest pixel rather than truncating, so 1.5dp at a density of 1.0 gives 2.
     */
    fun dpToPixel(dip : Float, context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            context.resources.displayMetrics).roundToInt()
    }

    fun hideKeyboard(view : View, context : Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // The view only supplies its window token. A detached view has a null token and nothing is
        // hidden.
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Expects the Monday-first index 0..6 used by convertBooleanArray. Any other value returns
     * "error" instead of throwing.
     */
    fun indexToDay(index : Int) : String {
        return when (index) {
            0 -> {
                "Monday"
            }
            1 -> {
                "Tuesday"
            }
            2 -> {
                "Wednesday"
            }
            3 -> {
                "Thursday"
            }
            4 -> {
                "Friday"
            }
            5 -> {
                "Saturday"
            }
            6 -> {
                "Sunday"
            }
            else -> {
                "error"
            }
        }
    }

    /**
     * This is the inverse of the 12-hour notation: 12 AM maps to 0 and 12 PM stays 12. Example: 3
     * PM gives 15.
     */
    fun to24Hours(hour12: Int, isAM: Boolean): Int {
        var hour24 = 0
        if (isAM) {
            if (hour12 == 12){
                hour24 = 0
            }else{
                hour24 = hour12
            }
        }else{
            if (hour12 == 12){
                hour24 = 12
            }else{
                hour24 = hour12 + 12
            }
        }
        return hour24
    }
}

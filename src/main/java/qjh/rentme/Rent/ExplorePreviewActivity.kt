/*
 * Shows a profile preview built only from intent extras, so every value is read once in onCreate
 * and kept in fields. Image and video URLs are cleaned of empty strings and merged into one slide
 * list, with images first, that feeds a pager. Tap zones on the left and right step the pager and
 * select the matching tab. The rent button copies info, uid, price, name and the first image URL
 * into a booking intent, and admins are refused. PreferencesUtility.init runs first because the
 * rent handler later reads is_admin.
 */
package qjh.rentme.Rent

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_explore_preview.*

import qjh.rentme.Booking.BookingActivity
import qjh.rentme.Extensions.setSafeOnClickListener
import qjh.rentme.R
import qjh.rentme.TermsActivity
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

class ExplorePreviewActivity : AppCompatActivity() {

    lateinit var uid:String
    lateinit var nickname:String
    lateinit var description:String
    lateinit var info:String
    lateinit var image_urls:Array<String>
    lateinit var videos_urls:Array<String>
    var number_of_views = 0
    var price = 0
    var isClick = false
    var number_of_videos = 0
    var number_of_images = 0

    /**
     * Extra keys that callers use to fill the intent; sender and receiver must use the same
     * strings.
     */
    companion object{
        private val TAG = "ExplorePreview"
        val UID = "UID"
        val NICKNAME = "NICKNAME"
        val PRICE = "PRICE"
        val DESCRIP = "DESCRIP"
        val INFO = "INFO"
        val IMAGE_URL = "IMAGE_URL"
        val VIDEOS_URL = "VIDEOS_URL"
        val NUMBER_OF_VIEWS = "NUMBER_OF_VIEWS"


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_explore_preview)

        PreferencesUtility.init(this)

        // UID is required, while the other extras fall back to empty strings, empty arrays or zero
        // when absent.
        uid = intent.getStringExtra(UID)!!
        nickname = intent.getStringExtra(NICKNAME) ?: ""
        description = intent.getStringExtra(DESCRIP) ?: ""
        info = intent.getStringExtra(INFO)?: ""
        image_urls = intent.getStringArrayExtra(IMAGE_URL)?: emptyArray<String>()
        videos_urls = intent.getStringArrayExtra(VIDEOS_URL)?: emptyArray<String>()
        number_of_views = intent.getIntExtra(NUMBER_OF_VIEWS, 0)
        price =  intent.getIntExtra(PRICE,0)
        // Empty strings are dropped so the counts reflect real URLs, and a mutable ArrayList is
        // kept so videos can be appended. For example, ["a","","b"] gives two images.
        val urlStrings = image_urls.filter{it != ""}.toCollection(ArrayList<String>())
        val videoStrings = videos_urls.filter{it != ""}.toList()
         // The adapter gets this count with the merged list, in which every index below it holds
         // an image URL and the rest hold video URLs.
         number_of_images = urlStrings.size

        number_of_videos = videoStrings.size
        if (number_of_videos != 0){
            // videos are shown after the images
            for (url in videoStrings){
                Log.d(TAG, "adding url $url")
                urlStrings.add(url)
            }
            urlStrings.toTypedArray()
        }

        val num_slides = urlStrings.size
        // One tab is added per slide, and a single slide hides the tab strip. With zero slides the
        // range 1..0 is empty, so no tabs are added and getTabAt(0) returns null, which the safe
        // call ignores.
        if (num_slides != 1) {
            for (i in 1..num_slides) {
                preview_tablayout_2.addTab(preview_tablayout_2.newTab())
            }
            val selected_tab = preview_tablayout_2.getTabAt(0)
            selected_tab?.select()

        } else {
            preview_tablayout_2.visibility = View.GONE
        }
        val pageAdapter = PreviewPagerAdapter(this, urlStrings,number_of_images)
        explore_preview_view_pager.adapter = pageAdapter

        preview_right_frame.setOnClickListener {
            Log.d("DEBUG", "Right tap")


            // With three slides the last index is 2, so a right tap at item 2 does nothing, and
            // otherwise the pager and tab both move to item + 1.
            if (explore_preview_view_pager.currentItem != urlStrings.size - 1) {
                val new_target = explore_preview_view_pager.currentItem + 1
                explore_preview_view_pager.currentItem = new_target


                val tab = preview_tablayout_2.getTabAt(new_target)
                tab?.select()
            } else {
                Log.d("DEBUG", "Cannot move to right anymore")
            }
        }

        preview_left_frame.setOnClickListener {
            Log.d("DEBUG", "Left tap")

            // A left tap mirrors the right tap and stops at index 0, so the pager and tab never go
            // below the first slide.
            if (explore_preview_view_pager.currentItem != 0) {

                val new_target = explore_preview_view_pager.currentItem - 1


                explore_preview_view_pager.currentItem = new_target


                val tab = preview_tablayout_2.getTabAt(new_target)
                tab?.select()
            } else {
                Log.d("DEBUG", "Cannot move to left anymore")
            }
        }


        explore_preview_title.text = nickname
        explore_number_of_views.text = "$number_of_views views"
        explore_preview_info.text = info
        explore_preview_about_me.text = description

        explore_preview_finish_button.setSafeOnClickListener {
            finish()

            // Passing 0 gives no enter animation to the screen underneath, while this one slides
            // down as it closes.
            this.overridePendingTransition(0,R.anim.slide_out_down)

        }

        // The button starts disabled and is enabled at the end of onCreate, once the profile
        // is shown and the booking handler below is set.
        explore_preview_rent_button.isEnabled = false
        explore_preview_rent_button.setSafeOnClickListener {

            // Admin accounts get a toast and never reach the booking screen.
            if (PreferencesUtility.is_admin){
                Toast.makeText(this.applicationContext,"Admin cannot rent", Toast.LENGTH_LONG).show()
                return@setSafeOnClickListener
            }

            val booking = Intent(this, BookingActivity::class.java)
            booking.putExtra(BookingActivity.INFO,info)
            booking.putExtra(BookingActivity.UID,uid)
            booking.putExtra(BookingActivity.PRICE,price)
            booking.putExtra(BookingActivity.NAME,nickname)
            // The first entry is taken from the unfiltered image array, not from the cleaned slide
            // list.
            booking.putExtra(BookingActivity.OTHER_URL,image_urls.first())
            startActivity(booking)
        }
        explore_preview_report.setOnClickListener {
            // The report dialog receives this profile's uid so the report targets the previewed
            // user.
            Utility.openReportDialog(uid,this)
        }
        explore_preview_tc_button.setOnClickListener {
            val tc = Intent (this, TermsActivity::class.java)
            startActivity(tc)
        }
        explore_preview_rent_button.isEnabled = true

    }
    override fun onStop() {
        super.onStop()
        // isClick is set back to false each time the activity stops.
        isClick = false


    }


}

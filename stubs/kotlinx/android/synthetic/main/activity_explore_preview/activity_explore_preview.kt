// Stand-in for the Kotlin Android Extensions synthetic accessors of layout activity_explore_preview (the plugin cannot run here).
package kotlinx.android.synthetic.main.activity_explore_preview

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import qjh.rentme.R

/**
 * Each accessor calls findViewById again on every read, whereas Kotlin Android Extensions caches
 * the views it has looked up for each activity.
 */
val Activity.preview_tablayout_2: TabLayout get() = findViewById(R.id.preview_tablayout_2)
val Activity.explore_preview_view_pager: ViewPager get() = findViewById(R.id.explore_preview_view_pager)
val Activity.preview_right_frame: View get() = findViewById(R.id.preview_right_frame)
val Activity.preview_left_frame: View get() = findViewById(R.id.preview_left_frame)
val Activity.explore_preview_title: TextView get() = findViewById(R.id.explore_preview_title)
val Activity.explore_number_of_views: TextView get() = findViewById(R.id.explore_number_of_views)
val Activity.explore_preview_info: TextView get() = findViewById(R.id.explore_preview_info)
val Activity.explore_preview_about_me: TextView get() = findViewById(R.id.explore_preview_about_me)
val Activity.explore_preview_finish_button: View get() = findViewById(R.id.explore_preview_finish_button)
val Activity.explore_preview_rent_button: View get() = findViewById(R.id.explore_preview_rent_button)
val Activity.explore_preview_report: View get() = findViewById(R.id.explore_preview_report)
val Activity.explore_preview_tc_button: View get() = findViewById(R.id.explore_preview_tc_button)

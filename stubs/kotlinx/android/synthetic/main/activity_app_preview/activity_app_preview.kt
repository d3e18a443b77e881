// Stand-in for the Kotlin Android Extensions synthetic accessors of layout activity_app_preview (the plugin cannot run here).
package kotlinx.android.synthetic.main.activity_app_preview

import android.app.Activity
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import qjh.rentme.R

/**
 * Not cached, unlike the plugin's.
 */
val Activity.app_preview_view_pager: ViewPager get() = findViewById(R.id.app_preview_view_pager)
val Activity.get_started: View get() = findViewById(R.id.get_started)
val Activity.tab_layout: TabLayout get() = findViewById(R.id.tab_layout)

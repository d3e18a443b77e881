/*
 * Shows an onboarding pager of four preview pages, each pairing a raw resource with a description
 * string, and reveals the get-started button only on the last page. The back button is ignored, so
 * GetStarted is the only way out: it writes PreferencesUtility.firstRun and finishes.
 * PreferencesUtility.init runs in onCreate so the preferences are ready before GetStarted writes
 * to them.
 */
package qjh.rentme.AppPreview

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.activity_app_preview.*
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility

class AppPreviewActivity : AppCompatActivity() {
    /**
     * Left empty so the back button cannot close the preview before the user reaches GetStarted.
     */
    override fun onBackPressed() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_preview)
        PreferencesUtility.init(this)
        val models = ArrayList<AppPreviewModel>()
        models.add(AppPreviewModel(R.raw.interview, getString(R.string.interview_description)))
            models.add(AppPreviewModel(R.raw.secure, getString(R.string.secure_description)))
            models.add(AppPreviewModel(R.raw.atomic, getString(R.string.atomic_description)))
            models.add(AppPreviewModel(R.raw.live_streaming, getString(R.string.live_streaming_description)))

        val adapter = AppPreviewPagerAdapter(this, models)
            app_preview_view_pager.adapter = adapter

        // The pager opens on page 0, so the button starts hidden; INVISIBLE keeps its layout
        // space, so the page does not shift when it appears.
        get_started.visibility = View.INVISIBLE

        app_preview_view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) { /*Do Nothing*/ }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { /*Do Nothing*/ }
            // With four models, only position 3 shows the button, and swiping back from it hides
            // it again.
            override fun onPageSelected(position: Int) { if(position == models.size - 1) get_started.visibility = View.VISIBLE else get_started.visibility = View.INVISIBLE }
        })

        // Passing true makes the tabs refresh whenever the pager's adapter changes.
        tab_layout.setupWithViewPager(app_preview_view_pager, true)
    }

     /**
      * The View parameter matches the signature Android requires for a layout onClick handler.
      */
     fun GetStarted(view: View) {
        PreferencesUtility.firstRun = true
        finish()
    }
}

/*
 * Click handler that opens the how-to-use screen from the settings fragment and posts
 * startActivity to the UI thread; it does nothing when the fragment has no activity.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.view.View
import qjh.rentme.HowToUseActivity

class HowToUseClick(private val fragment: SettingsFragment): (View)-> Unit {
    override fun invoke(it: View) {
        val intent= Intent(fragment.myContext, HowToUseActivity::class.java)
            fragment.activity?.apply {
                runOnUiThread {
                    fragment.startActivity(intent)
                }
            }
    }
}

/*
 * On click, opens TermsActivity from the settings fragment, posting the start to the activity's UI
 * thread.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.view.View
import qjh.rentme.TermsActivity

class TermsClickListener(val fragment: SettingsFragment) : (View) -> Unit {

    override fun invoke(it: View) {
        val intent =
            Intent(fragment.myContext, TermsActivity::class.java)
        // When the fragment is detached, activity is null and nothing starts.
        fragment.activity?.runOnUiThread {
            fragment.startActivity(intent)
        }
    }

}

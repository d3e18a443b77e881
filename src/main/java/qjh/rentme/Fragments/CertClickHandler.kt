/*
 * Starts CertActivity from the settings fragment's context, queuing the start on the UI thread.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.view.View
import qjh.rentme.CertActivity

class CertClickHandler(private val fragment: SettingsFragment) : Function1<View, Unit> {
    override fun invoke(it: View) {
        val intent = Intent(fragment.myContext, CertActivity::class.java)
        fragment.activity?.runOnUiThread(Runnable { fragment.startActivity(intent) })
    }

}

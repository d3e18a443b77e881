/*
 * Opens CreditsActivity from the settings fragment's context, queuing the start on the UI thread.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.view.View
import qjh.rentme.LiveStreaming.CreditsActivity

class CreditsClickHandler(private val fragment: SettingsFragment) : Function1<View, Unit> {
    override fun invoke(it: View) {
        val intent = Intent(fragment.myContext, CreditsActivity::class.java)
        fragment.activity?.runOnUiThread(Runnable { fragment.startActivity(intent) })
    }
}

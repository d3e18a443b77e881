/*
 * Starts BioActivity from the settings fragment, handing the start to the UI thread through
 * StartActivityRunnable.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.view.View
import qjh.rentme.Settings.BioActivity

class BioClickHandler(private val fragment: SettingsFragment) : Function1<View, Unit> {
    override fun invoke(it: View) {
        val intent = Intent(fragment.requireActivity(), BioActivity::class.java)
        fragment.activity?.runOnUiThread(StartActivityRunnable(fragment,intent))
    }
}

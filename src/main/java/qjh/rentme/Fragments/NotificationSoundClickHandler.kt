/*
 * Starts NotificationSoundForm from the host activity through StartActivityRunnable on the UI
 * thread.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.view.View
import qjh.rentme.Settings.NotificationSoundForm

class NotificationSoundClickHandler(private val fragment: SettingsFragment) : Function1<View, Unit> {
    override fun invoke(it: View) {
        val intent = Intent(fragment.requireActivity(), NotificationSoundForm::class.java)
        fragment.activity?.runOnUiThread(StartActivityRunnable(fragment,intent))
    }
}

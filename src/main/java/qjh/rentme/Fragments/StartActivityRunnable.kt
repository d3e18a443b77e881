/*
 * Runnable that starts the held intent from the settings fragment when run, for posting onto the
 * UI thread.
 */
package qjh.rentme.Fragments

import android.content.Intent

class StartActivityRunnable(private val fragment: SettingsFragment, private val intent:Intent) : Runnable {
    override fun run() {
        fragment.startActivity(intent)
    }
}

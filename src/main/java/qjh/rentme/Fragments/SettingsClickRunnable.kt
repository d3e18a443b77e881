/*
 * When run, starts the stored intent through owner's fragment.
 */
package qjh.rentme.Fragments

import android.content.Intent

class SettingsClickRunnable(val owner: SettingsClick, private val intent: Intent) :
    Runnable {
    override fun run() {
        owner.fragment.startActivity(intent)
    }
}

package qjh.rentme.Fragments

import android.content.Intent

/**
 * Starts the given intent from the owner's fragment when run.
 */
class SettingsClick12Runnable(val owner: SettingsClick12, private val intent: Intent) :
    Runnable {
    override fun run() {
        owner.fragment.startActivity(intent)
    }
}

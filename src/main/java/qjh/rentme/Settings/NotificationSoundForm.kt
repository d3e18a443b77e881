/*
 * Settings screen with a single switch for notification sound. The switch starts from the stored
 * is_sound_on preference. Each toggle is passed to SoundManager and written back to the
 * preference, so both keep the same value.
 */
package qjh.rentme.Settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import qjh.rentme.R
import qjh.rentme.SoundManager
import qjh.rentme.Utility.PreferencesUtility

class NotificationSoundForm : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_sound_form)
        PreferencesUtility.init(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = "Notification and Sound"
        // The switch starts from the stored preference.
        val settings_sound_switcher = findViewById<SwitchCompat>(R.id.settings_sound_switcher)
        // This value is set before the listener is attached, so the initial state triggers no
        // callback.
        settings_sound_switcher.isChecked = PreferencesUtility.is_sound_on
        // SoundManager is told first, then the preference is updated, on every user toggle.
        settings_sound_switcher.setOnCheckedChangeListener { buttonView, isChecked ->
            SoundManager.set_sound_on(isChecked);
            PreferencesUtility.is_sound_on = isChecked;
        }
    }

    /**
     * The up arrow acts as back. No save step is needed, because each switch change is stored as
     * soon as it happens.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

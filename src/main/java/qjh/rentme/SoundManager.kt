package qjh.rentme

import android.content.Context
import android.media.MediaPlayer
import qjh.rentme.Utility.PreferencesUtility

/**
 * Plays a raw sound resource, unless sound is off.
 */
class SoundManager(private val context: Context) {

    fun playSound(rawRes: Int) {
        // The session's setting wins once set_sound_on was called; before that the stored one
        // counts.
        if (!(sound_on ?: PreferencesUtility.is_sound_on)) return
        // create gives null when the resource cannot be played.
        val player = MediaPlayer.create(context, rawRes) ?: return
        // Each sound gets its own player, released when playback ends.
        player.setOnCompletionListener { it.release() }
        player.start()
    }

    companion object {
        /**
         * Null until set_sound_on is called, and shared by every SoundManager.
         */
        private var sound_on: Boolean? = null

        fun set_sound_on(on: Boolean) {
            sound_on = on
        }
    }
}

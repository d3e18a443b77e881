/*
 * Runnable that refreshes the settings fragment from stored preferences: the scheduled-payment
 * badge, profile image, name, username, bio and follow counts.
 */
package qjh.rentme.Fragments

import android.view.View
import qjh.rentme.Utility.PreferencesUtility

class ResumeUpdate(private val fragment: SettingsFragment):Runnable{
    override fun run() {
        // A zero count hides the badge; other counts show it with the count.
        if (PreferencesUtility.sch_pay_noti == 0) {
            fragment.schedule_payment_notification_label.visibility = View.INVISIBLE
        } else {
            fragment.schedule_payment_notification_label.visibility = View.VISIBLE
            fragment.schedule_payment_notification_label.text = PreferencesUtility.sch_pay_noti.toString()
        }
        fragment.setProfileImage()
        // A null stored name or bio leaves the field's current text in place.
        PreferencesUtility.profile_name?.let {
            fragment.name_wrap.setText(
                it
            )
        }
        fragment.setUsername()
        PreferencesUtility.profile_bio?.let {
            fragment.my_bio_settings_form.text = it
        }
        // The follow counts are posted to each view's message queue, so they are set on a later
        // UI-thread pass rather than during this run.
        fragment.following_number.post(Runnable { fragment.following_number.text = PreferencesUtility.following.toString() })

        fragment.follower_number.post(Runnable { fragment.follower_number.text = PreferencesUtility.followers.toString()})

    }
}

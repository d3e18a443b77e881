/*
 * Click handler that clears the stored scheduled-payment notification count, asks the listener to
 * refresh the main navigation, and then opens the schedule screen.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.view.View
import qjh.rentme.Schedule.ScheduleActivity
import qjh.rentme.Utility.PreferencesUtility

class ScheduleClick(private val fragment: SettingsFragment):(View)->Unit{
    override fun invoke(it: View) {
        PreferencesUtility.sch_pay_noti = 0
        // A null listener skips the refresh, but the screen still opens.
        fragment.listener?.updateMainNav()
        val intent = Intent(fragment.myContext, ScheduleActivity::class.java)
        fragment.activity?.apply{
            runOnUiThread{fragment.startActivity(intent)}
        }

    }
}

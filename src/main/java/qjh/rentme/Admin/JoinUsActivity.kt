/*
 * Shows the join-us screen with the app name as the action bar title and an up arrow. Pressing up
 * runs the same path as the back button, so it leaves the screen just as back does.
 */
package qjh.rentme.Admin

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import qjh.rentme.R

class JoinUsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_us)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle(resources.getText(R.string.app_name))


    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

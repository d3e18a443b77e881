// Stand-in for the Kotlin Android Extensions synthetic accessors of layout activity_username (the plugin cannot run here).
package kotlinx.android.synthetic.main.activity_username

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import qjh.rentme.R

/**
 * Not cached, unlike the plugin's.
 */
val Activity.username_info: TextView get() = findViewById(R.id.username_info)
val Activity.username_setup: EditText get() = findViewById(R.id.username_setup)

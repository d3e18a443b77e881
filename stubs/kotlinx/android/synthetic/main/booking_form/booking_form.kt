// Stand-in for the Kotlin Android Extensions synthetic accessors of layout booking_form (the plugin cannot run here).
package kotlinx.android.synthetic.main.booking_form

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import qjh.rentme.R

/**
 * Each access repeats the findViewById lookup; Kotlin Android Extensions would reuse a cached view
 * for each activity.
 */
val Activity.activity_edit_text: EditText get() = findViewById(R.id.activity_edit_text)
val Activity.booking_from_layout: View get() = findViewById(R.id.booking_from_layout)
val Activity.booking_to_layout: View get() = findViewById(R.id.booking_to_layout)
val Activity.booking_from: TextView get() = findViewById(R.id.booking_from)
val Activity.booking_to: TextView get() = findViewById(R.id.booking_to)
val Activity.request_booking_btn: View get() = findViewById(R.id.request_booking_btn)
val Activity.booking_loading: View get() = findViewById(R.id.booking_loading)
val Activity.transportation_fee: CompoundButton get() = findViewById(R.id.transportation_fee)
val Activity.transportation_fee_layout: View get() = findViewById(R.id.transportation_fee_layout)
val Activity.other_info_booking_form: TextView get() = findViewById(R.id.other_info_booking_form)
val Activity.booking_price: TextView get() = findViewById(R.id.booking_price)

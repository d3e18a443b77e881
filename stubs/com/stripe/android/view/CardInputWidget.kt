// Stand-in for Stripe's CardInputWidget (com.stripe.android.view): card number, expiry (MM/YY) and
// CVC fields; paymentMethodCreateParams stays null until all three are valid.
package com.stripe.android.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.PaymentMethodCreateParams
import java.util.Calendar

/**
 * Uses three plain EditTexts, with no card-brand icon and no formatting as the user types, unlike
 * Stripe's widget; a card number passes here on any 12 to 19 digits that pass the Luhn check, with
 * no length check per card brand.
 */
class CardInputWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val numberField = field("Card number", InputType.TYPE_CLASS_NUMBER, 2f)
    private val expiryField = field("MM/YY", InputType.TYPE_CLASS_DATETIME, 1f)
    private val cvcField = field("CVC", InputType.TYPE_CLASS_NUMBER, 1f)

    private fun field(hint: String, inputType: Int, weight: Float) = EditText(context).also {
        it.hint = hint
        it.inputType = inputType
        addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, weight))
    }

    val paymentMethodCreateParams: PaymentMethodCreateParams?
        get() {
            val number = numberField.text.toString().replace(" ", "").replace("-", "")
            if (number.length !in 12..19 || !number.all { it.isDigit() } || !passesLuhn(number)) return null
            val expiry = Regex("(\\d{2})/(\\d{2})").matchEntire(expiryField.text.toString().trim()) ?: return null
            val month = expiry.groupValues[1].toInt()
            val year = 2000 + expiry.groupValues[2].toInt()
            val now = Calendar.getInstance()
            val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
            if (month !in 1..12 || year * 12 + month < thisMonth) return null
            val cvc = cvcField.text.toString().trim()
            if (!cvc.matches(Regex("\\d{3,4}"))) return null
            return PaymentMethodCreateParams(number, month, year, cvc)
        }

    private fun passesLuhn(number: String) = number.reversed().mapIndexed { i, c ->
        val d = c - '0'
        if (i % 2 == 1) (if (d * 2 > 9) d * 2 - 9 else d * 2) else d
    }.sum() % 10 == 0
}

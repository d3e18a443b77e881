// Stand-in for Stripe's PaymentConfiguration (com.stripe.android): keeps the publishable key in the app's preferences.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(val publishableKey: String) {
    companion object {
        private const val PREFS = "PaymentConfiguration"
        private const val KEY = "key"

        fun init(context: Context, publishableKey: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, publishableKey).apply()
        }

        fun getInstance(context: Context): PaymentConfiguration {
            val key = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
                ?: throw IllegalStateException("PaymentConfiguration was not initialized")
            return PaymentConfiguration(key)
        }
    }
}

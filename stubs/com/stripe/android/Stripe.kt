// Stand-in for the Stripe client (com.stripe.android.Stripe). No payment service is reached: every
// confirmation answers unpaid, with a lastPaymentError, unless a test sets answerPaid itself.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.StripeIntent

class Stripe(context: Context, publishableKey: String) {

    /** Hands the outcome to the activity's onActivityResult, as a returning payment screen would. */
    fun confirmPayment(activity: Activity, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        val data = Intent()
        if (answerPaid) {
            data.putExtra(EXTRA_STATUS, StripeIntent.Status.Succeeded.name)
        } else {
            val last4 = confirmPaymentIntentParams.paymentMethodCreateParams.number.takeLast(4)
            data.putExtra(EXTRA_STATUS, StripeIntent.Status.RequiresPaymentMethod.name)
                .putExtra(EXTRA_ERROR_CODE, "payment_unavailable")
                .putExtra(EXTRA_ERROR_MESSAGE, "No payment service is available; the card ending in $last4 was not charged.")
        }
        Handler(Looper.getMainLooper()).post {
            if (!activity.isDestroyed) {
                // onActivityResult is protected, so it is reached by reflection; Stripe returns
                // through its own activity's result instead.
                val onActivityResult = Activity::class.java.getDeclaredMethod(
                    "onActivityResult", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java
                )
                onActivityResult.isAccessible = true
                onActivityResult.invoke(activity, PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data)
            }
        }
    }

    /** Reads an outcome made by confirmPayment; other results are left alone and give false. */
    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean {
        val status = data?.getStringExtra(EXTRA_STATUS)
        if (requestCode != PAYMENT_REQUEST_CODE || status == null) return false
        val error = data.getStringExtra(EXTRA_ERROR_CODE)?.let {
            PaymentIntent.Error(it, data.getStringExtra(EXTRA_ERROR_MESSAGE))
        }
        callback.onSuccess(PaymentIntentResult(PaymentIntent(StripeIntent.Status.valueOf(status), error)))
        return true
    }

    companion object {
        const val PAYMENT_REQUEST_CODE = 50000
        private const val EXTRA_STATUS = "stripe_status"
        private const val EXTRA_ERROR_CODE = "stripe_error_code"
        private const val EXTRA_ERROR_MESSAGE = "stripe_error_message"

        /** Only a test sets this; the app never does. While true, confirmations answer Succeeded. */
        @JvmStatic
        var answerPaid = false
    }
}

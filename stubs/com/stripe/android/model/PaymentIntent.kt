// Stand-in for Stripe's PaymentIntent (com.stripe.android.model): its status and, when unpaid, the error.
package com.stripe.android.model

class PaymentIntent(override val status: StripeIntent.Status, val lastPaymentError: Error?) : StripeIntent {
    class Error(val code: String?, val message: String?)
}

// Stand-in for Stripe's PaymentIntentResult (com.stripe.android): the outcome of a confirmation.
package com.stripe.android

import com.stripe.android.model.PaymentIntent

class PaymentIntentResult(val intent: PaymentIntent)

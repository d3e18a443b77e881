// Stand-in for Stripe's StripeIntent (com.stripe.android.model): the states of a payment intent.
package com.stripe.android.model

interface StripeIntent {
    val status: Status

    /**
     * Fewer states than Stripe's enum.
     */
    enum class Status { RequiresPaymentMethod, RequiresAction, Succeeded }
}

// Stand-in for Stripe's PaymentMethodCreateParams (com.stripe.android.model): the card entered in a CardInputWidget.
package com.stripe.android.model

class PaymentMethodCreateParams(val number: String, val expiryMonth: Int, val expiryYear: Int, val cvc: String)

// Stand-in for Stripe's PaymentAuthConfig (com.stripe.android): the 3-D Secure 2 settings; the
// builders only hold the values given.
package com.stripe.android

/**
 * The builders here only store the values given, and instance stays null until init runs, whereas
 * Stripe's PaymentAuthConfig.get() falls back to a default configuration.
 */
class PaymentAuthConfig private constructor(val stripe3ds2Config: Stripe3ds2Config?) {
    class Builder {
        private var stripe3ds2Config: Stripe3ds2Config? = null
        fun set3ds2Config(stripe3ds2Config: Stripe3ds2Config) = apply { this.stripe3ds2Config = stripe3ds2Config }
        fun build() = PaymentAuthConfig(stripe3ds2Config)
    }

    class Stripe3ds2Config private constructor(val timeout: Int, val uiCustomization: Stripe3ds2UiCustomization?) {
        class Builder {
            private var timeout = 0
            private var uiCustomization: Stripe3ds2UiCustomization? = null
            fun setTimeout(timeout: Int) = apply { this.timeout = timeout }
            fun setUiCustomization(uiCustomization: Stripe3ds2UiCustomization) = apply { this.uiCustomization = uiCustomization }
            fun build() = Stripe3ds2Config(timeout, uiCustomization)
        }
    }

    class Stripe3ds2UiCustomization private constructor(val labelCustomization: Stripe3ds2LabelCustomization?) {
        class Builder {
            private var labelCustomization: Stripe3ds2LabelCustomization? = null
            fun setLabelCustomization(labelCustomization: Stripe3ds2LabelCustomization) =
                apply { this.labelCustomization = labelCustomization }
            fun build() = Stripe3ds2UiCustomization(labelCustomization)
        }
    }

    class Stripe3ds2LabelCustomization private constructor(val textFontSize: Int) {
        class Builder {
            private var textFontSize = 0
            fun setTextFontSize(textFontSize: Int) = apply { this.textFontSize = textFontSize }
            fun build() = Stripe3ds2LabelCustomization(textFontSize)
        }
    }

    companion object {
        var instance: PaymentAuthConfig? = null
            private set

        fun init(config: PaymentAuthConfig) {
            instance = config
        }
    }
}

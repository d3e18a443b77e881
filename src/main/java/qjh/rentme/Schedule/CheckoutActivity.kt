/*
 * Runs a card payment for one booking. onCreate reads the client secret, document id, price and
 * name from the launching intent, stores them in PreferencesUtility, and wires the pay button to
 * confirm a payment intent with Stripe. The outcome comes back through onActivityResult, which
 * hands it to the same Stripe object; the result either marks the booking paid, sets up 3DS2
 * settings, or reports a failure in a dialog. Two flags link these steps: isClick blocks repeat
 * submissions until a result arrives, and isPaid decides whether the dialog closes the screen and
 * whether onDestroy resets the Firestore booking.
 */
package qjh.rentme.Schedule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentAuthConfig
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import com.stripe.android.view.CardInputWidget
import java.lang.ref.WeakReference
import qjh.rentme.Enums.EnumsBooking
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility

class CheckoutActivity : AppCompatActivity() {

    /**
     * Secret of the payment intent to confirm; the !! read in onCreate throws when this extra is
     * missing.
     */
    private lateinit var paymentIntentClientSecret: String
    /**
     * Replaced on every pay click; onActivityResult routes the result through whichever instance
     * was assigned last.
     */
    private lateinit var stripe: Stripe
    private lateinit var documentId: String
    private lateinit var name: String
    /**
     * Set on the first pay click and cleared on incomplete card input or any payment result, so
     * taps while a confirmation is pending are ignored.
     */
    var isClick = false

    companion object {
        const val CLIENT_SECRET: String = "CLIENT_SECRET"
        const val PRICE = "PRICE"
        const val DOCUMENT_ID = "DOCUMENT_ID"
        const val NAME = "NAME"
        const val TAG = "CheckOut"
    }

    /**
     * Becomes true only on a succeeded intent; it makes the alert's Ok button finish the screen
     * and stops onDestroy from reverting the booking.
     */
    var isPaid = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)
        PreferencesUtility.init(this)
        // Each string extra is forced non-null, so launching without CLIENT_SECRET, DOCUMENT_ID or
        // NAME throws here rather than closing the screen.
        paymentIntentClientSecret = intent.getStringExtra(CLIENT_SECRET)!!
        documentId = intent.getStringExtra(DOCUMENT_ID)!!
        val price = intent.getIntExtra(PRICE, 0)
        name = intent.getStringExtra(NAME)!!
        // A zero or missing price closes the screen before anything else is set up.
        if (price == 0) {
            finish()
            return
        }
        // Stored only after the price check, so a zero-price launch never writes these values,
        // although onDestroy still clears them.
        PreferencesUtility.checkout_client_secret = paymentIntentClientSecret
        PreferencesUtility.checkout_did = documentId
        PreferencesUtility.checkout_price = price
        PreferencesUtility.checkout_name = name
        // For a price of 25 the label reads "Amount: $25"; the integer is shown without decimal
        // formatting.
        findViewById<TextView>(R.id.credit).text = "Amount: $" + price.toString()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle(R.string.schedule_and_payment)
        val processingLayout = findViewById<LinearLayout>(R.id.processing_layout)
        processingLayout.visibility = View.GONE
        stripe = Stripe(
            applicationContext,
            PaymentConfiguration.getInstance(applicationContext).publishableKey
        )
        // Flips isClick before any work so a second tap returns at once, then shows the processing
        // layout while Stripe confirms.
        findViewById<Button>(R.id.payButton).setOnClickListener {
            if (isClick) {
                return@setOnClickListener
            } else {
                isClick = true
            }
            val processingLayout = findViewById<LinearLayout>(R.id.processing_layout)
            processingLayout.visibility = View.VISIBLE
            val paymentMethodCreateParams = findViewById<CardInputWidget>(R.id.cardInputWidget)
                .paymentMethodCreateParams
            if (paymentMethodCreateParams != null) {
                val confirmParams = ConfirmPaymentIntentParams
                    .createWithPaymentMethodCreateParams(
                        paymentMethodCreateParams, paymentIntentClientSecret
                    )
                stripe = Stripe(
                    applicationContext,
                    PaymentConfiguration.getInstance(applicationContext).publishableKey
                )
                // The confirmation result is not returned here; it is delivered later to
                // onActivityResult on this activity.
                stripe.confirmPayment(this, confirmParams)
            } else {
                // Card input is incomplete, let the user try again
                isClick = false
                processingLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Does nothing when the weak reference has been cleared; otherwise it builds the dialog on the
     * UI thread, and its Ok button finishes the screen only once isPaid is set.
     */
    private fun displayAlert(activity: Activity?, title: String, message: String) {
        if (activity == null) {
            return
        }
        runOnUiThread {
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setPositiveButton("Ok") { _, _ ->
                if (isPaid) finish()
            }
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Held weakly so the callback does not keep the activity alive; a cleared reference makes
        // displayAlert skip its dialog.
        val weakActivity = WeakReference<Activity>(this)
        stripe.onPaymentResult(
            requestCode,
            data,
            object : ApiResultCallback<PaymentIntentResult> {
                override fun onSuccess(result: PaymentIntentResult) {
                    // Any intent result unlocks the button so the user can retry; so does onError.
                    isClick = false
                    val processingLayout = findViewById<LinearLayout>(R.id.processing_layout)
                    processingLayout.visibility = View.GONE
                    val paymentIntent = result.intent
                    val status = paymentIntent.status
                    // Three outcomes: Succeeded marks the booking paid and thanks the user,
                    // RequiresAction installs 3DS2 settings, and every other status is shown as a
                    // failure.
                    if (status == StripeIntent.Status.Succeeded) {
                        Log.d(TAG, "StripeIntent.Status.Succeeded")
                        val message =
                            "Payment succeeded $name is looking forward to meet you!"
                        isPaid = true
                        displayAlert(weakActivity.get(), "Payment succeeded", message)
                    } else if (status == StripeIntent.Status.RequiresAction) {
                        Log.d(TAG, "StripeIntent.Status.RequiresAction")
                        val uiCustomization =
                            PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()
                                .setLabelCustomization(
                                    PaymentAuthConfig.Stripe3ds2LabelCustomization.Builder()
                                        .setTextFontSize(12)
                                        .build()
                                )
                                .build()
                        // Configures the 3DS2 challenge with a timeout of 5 and label text size
                        // 12; no dialog is shown in this branch, and the processing layout stays
                        // hidden.
                        PaymentAuthConfig.init(
                            PaymentAuthConfig.Builder()
                                .set3ds2Config(
                                    PaymentAuthConfig.Stripe3ds2Config.Builder()
                                        .setTimeout(5)
                                        .setUiCustomization(uiCustomization)
                                        .build()
                                )
                                .build()
                        )
                    } else {
                        processingLayout.visibility = View.GONE
                        paymentIntent.lastPaymentError?.code
                        // The message falls back to an empty string when the intent carries no
                        // lastPaymentError.
                        displayAlert(
                            weakActivity.get(),
                            "Payment failed",
                            paymentIntent.lastPaymentError?.message
                                ?: "",
                        )
                    }
                }

                // Errors land here with the same reset as onSuccess, and the exception's text
                // becomes the dialog message.
                override fun onError(e: Exception) {
                    isClick = false
                    findViewById<LinearLayout>(R.id.processing_layout).visibility = View.GONE
                    displayAlert(
                        weakActivity.get(),
                        "Payment failed",
                        e.toString()
                    )
                }
            })
    }

    /**
     * The action bar's up arrow behaves like the back button, which leads to onDestroy.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // An unpaid booking goes back to the accepted state
        if (!isPaid) {
            // Writes only the "ty" field of the SCHEDULE document; the update is started, but its
            // result is neither awaited nor checked.
            FirebaseFirestore.getInstance()
                .collection("SCHEDULE")
                .document(documentId)
                .update(mapOf("ty" to EnumsBooking.accepted.type))
        }
        // Cleared on every destroy, paid or not, so the stored checkout state lasts only as long
        // as this screen.
        PreferencesUtility.checkout_client_secret = null
        PreferencesUtility.checkout_did = null
        PreferencesUtility.checkout_price = 0
        PreferencesUtility.checkout_name = null
    }
}

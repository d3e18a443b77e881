/*
 * Collects a card payment from the signed-in user toward a host whose uid comes from the launching
 * intent. A tap on the pay button checks the amount, writes a request document to Firestore and
 * shows a processing layout. Later, receive takes a client secret, reads the card from the widget
 * and confirms the payment through Stripe. The outcome returns in onActivityResult, where the
 * intent status decides whether to finish, install 3DS2 settings or show an alert. The companion's
 * instance, stripe and params fields link these steps, and isClick blocks a second request until
 * the current one ends.
 */
package qjh.rentme.LiveStreaming

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentAuthConfig
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent
import com.stripe.android.view.CardInputWidget

import java.lang.ref.WeakReference

import qjh.rentme.R
import qjh.rentme.Extensions.setSafeOnClickListener
import qjh.rentme.Utility.PreferencesUtility

class HangFlowerActivity : AppCompatActivity() {
    /**
     * Required extra: onCreate reads it with a non-null assertion, so launching without HOST_UID
     * throws.
     */
    private lateinit var host_uid: String
    /**
     * Becomes true only when the payment intent reports Succeeded; the alert's Ok button finishes
     * the activity only in that case.
     */
    var isPaid = false
    /**
     * True while a request is in flight; it is cleared on a Firestore failure, on either Stripe
     * callback, or when receive finds the card incomplete.
     */
    var isClick = false

    /**
     * Sets the static instance before onCreate runs, so receive can reach this activity.
     * onDestroy clears it again.
     */
    init {
        instance = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hang_flower)
        PreferencesUtility.init(this)
        host_uid = intent.getStringExtra(HOST_UID)!!
        val layout = findViewById<LinearLayout>(R.id.hang_flower_processing_layout)
        layout.visibility = View.GONE
        // This client is replaced in receive before confirming, so the one confirmPayment uses
        // always comes from receive.
        stripe = Stripe(applicationContext, PaymentConfiguration.getInstance(applicationContext).publishableKey)
        val payButton: View = findViewById<TextView>(R.id.hang_flower_payButton)
        payButton.setSafeOnClickListener{
            if (findViewById<EditText>(R.id.hang_flower_credit).text == null) {
                Toast.makeText(this, "Amount required", Toast.LENGTH_LONG).show()
                return@setSafeOnClickListener
            }
            // toFloatOrNull gives null for blank or non-numeric text such as "abc", so the minimum
            // check below also rejects those.
            val credit = findViewById<EditText>(R.id.hang_flower_credit).text.toString().toFloatOrNull()
            if (credit == null || credit < 1) {
                Toast.makeText(this, "Minimum \$1", Toast.LENGTH_LONG).show()
                return@setSafeOnClickListener
            }
            // Set after validation, so an invalid amount never blocks a later tap. It is reset
            // when the payment or its request ends.
            if (isClick)
                return@setSafeOnClickListener
            isClick = true
            // The amount is stored in whole cents, so an entry of 2.5 is written as 250. The
            // document goes to the HANG collection, and receive is expected to be called with a
            // client secret afterwards.
            val pr = mapOf("uid" to host_uid, "ouid" to FirebaseAuth.getInstance().currentUser!!.uid, "pr" to Math.round(credit * 100))
            // Only failure is handled here; on success the processing layout stays visible until
            // receive or a payment callback hides it.
            FirebaseFirestore.getInstance().collection("HANG").add(pr).addOnFailureListener {
                isClick = false
                findViewById<LinearLayout>(R.id.hang_flower_processing_layout).visibility = View.GONE
                Toast.makeText(this, "Please try again", Toast.LENGTH_LONG).show()
            }
            val layout = findViewById<LinearLayout>(R.id.hang_flower_processing_layout)
            // Shown right after the write is issued, without waiting for its result; the failure
            // listener hides it again.
            layout.visibility = View.VISIBLE
        }

    }
    /**
     * Posts the dialog to the UI thread and does nothing for a null activity; its Ok button closes
     * the screen only after a successful payment.
     */
    private fun displayAlert(activity: Activity?, title: String, message: String) {
        if (activity == null) return
        runOnUiThread(
            Runnable {
                val builder = WeakReference(MaterialAlertDialogBuilder(activity))
                builder.get()?.setTitle(title)
                builder.get()?.setMessage(message)
                builder.get()?.setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        if (isPaid)
                            finish()
                    }
                })
                val dialog = builder.get()?.create()
                dialog?.show()
            }
        )
    }

    /**
     * Receives the result of the confirmPayment call made in receive; Stripe's onPaymentResult
     * matches the request code and reports through the callback below.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {

        super.onActivityResult(requestCode, resultCode, data)
        // Handle the result of stripe.confirmPayment
        val weakActivity = WeakReference<Activity>(this)
        stripe?.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
            override fun onSuccess(result: PaymentIntentResult) {
                // Reset first, so any outcome below allows another tap on the pay button.
                isClick = false
                val layout = findViewById<LinearLayout>(R.id.hang_flower_processing_layout)
                layout.visibility = View.GONE
                // Check the status of the PaymentIntent to decide the next step.
                val paymentIntent = result.intent
                val status = paymentIntent.status
                if (status == StripeIntent.Status.Succeeded) {
                    Log.d(TAG, "StripeIntent.Status.Succeeded")
                    // Set before finish, so the flag is already true while the activity closes.
                    isPaid = true
                    finish()
                } else if (status == StripeIntent.Status.RequiresAction) {
                    Log.d(TAG, "StripeIntent.Status.RequiresAction")

                    // Builds a 3DS2 setup with a 5-second timeout and 12-point label text and
                    // installs it globally through PaymentAuthConfig.init; this branch does
                    // nothing else, and the processing layout stays hidden.
                    val uiCustomization = PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()
                        .setLabelCustomization(
                            PaymentAuthConfig.Stripe3ds2LabelCustomization.Builder()
                                .setTextFontSize(12)
                                .build()
                        )
                        .build()
                    val stripe3ds2Config = PaymentAuthConfig.Stripe3ds2Config.Builder()
                        .setTimeout(5)
                        .setUiCustomization(uiCustomization)
                        .build()
                    val paymentAuthConfig = PaymentAuthConfig.Builder()
                        .set3ds2Config(stripe3ds2Config)
                        .build()

                    PaymentAuthConfig.init(paymentAuthConfig)
                } else {
                    val layout = findViewById<LinearLayout>(R.id.hang_flower_processing_layout)
                    layout.visibility = View.GONE
                    // Payment request failed
                    val errCode = paymentIntent.lastPaymentError?.code
                    // When the intent carries no last error, the alert shows an empty message.
                    displayAlert(weakActivity.get(), "Payment failed", paymentIntent.lastPaymentError?.message ?: "")
                }

            }

            // Same reset as in onSuccess, and the exception text is shown to the user.
            override fun onError(e: Exception) {
                // Payment request failed
                isClick = false
                findViewById<LinearLayout>(R.id.hang_flower_processing_layout).visibility = View.GONE
                displayAlert(weakActivity.get(), "Payment failed", e.toString())
            }
        })
    }

    /**
     * Clears the companion state, so a late receive call does nothing and no Stripe client
     * outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
        stripe = null
        HangFlowerActivity.params = null
    }

    companion object {
        const val TAG = "HangFlower"
        const val HOST_UID = "HOST_UID"
        private  var instance: HangFlowerActivity? = null
        private  var stripe: Stripe? = null
        private  var params: PaymentMethodCreateParams? = null
        fun receive(paymentIntentClientSecret: String) {
            // Runs only while an instance is alive, because onDestroy clears instance. If the card
            // widget has no valid card details, params stays null, nothing is confirmed and the
            // user is told so and can pay again.
            instance?.run instance@{
                // Inside run, this refers to the live activity, so view lookups and the context
                // belong to it.
                val applicationContext = this.applicationContext
                // Stored in the companion, where onDestroy clears it along with instance and
                // stripe.
                HangFlowerActivity.params = this.findViewById<CardInputWidget>(R.id.cardInputWidget)?.paymentMethodCreateParams
                if(HangFlowerActivity.params == null) {
                    isClick = false
                    findViewById<LinearLayout>(R.id.hang_flower_processing_layout).visibility = View.GONE
                    displayAlert(this, "Payment failed", "Card details are incomplete")
                    return@instance
                }
                val confirmParams = ConfirmPaymentIntentParams
                    .createWithPaymentMethodCreateParams(HangFlowerActivity.params!!, paymentIntentClientSecret)
                stripe = Stripe(applicationContext, PaymentConfiguration.getInstance(applicationContext).publishableKey)
                // Passing the activity makes Stripe deliver the result to its onActivityResult.
                stripe?.confirmPayment(this, confirmParams)

            }
        }
    }
}

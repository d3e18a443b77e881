/*
 * Bottom sheet that takes a whole-number amount and card details for a payment to the user named
 * by its host_uid argument. Pressing pay writes a pending request document to the Firestore "HANG"
 * collection and shows the processing layout. The card is confirmed only later, when receive is
 * given a payment intent client secret and passes the CardInputWidget's params to Stripe. The
 * isClick flag and the disabled pay button allow one request per sheet unless the write fails. The
 * host activity must implement BottomSheetListener, or attaching throws.
 */
package qjh.rentme.BottomSheet

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.view.CardInputWidget

import java.lang.ref.WeakReference

import qjh.rentme.Enums.EnumsLivestreamPayment
import qjh.rentme.Extensions.setSafeOnClickListener
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility

class BottomSheetPaying() : BottomSheetDialogFragment() {
    // Kept in the arguments, so the sheet can be recreated after a rotation or process restore.
    constructor(host_uid: String) : this() { arguments = Bundle().apply { putString("host_uid", host_uid) } }
    /**
     * Throws if the sheet was built with the no-argument constructor and no arguments were set:
     * requireArguments fails on null arguments, and the !! fails on a missing key.
     */
    val host_uid: String get() = requireArguments().getString("host_uid")!!

    /**
     * Set in onAttach, which runs before onCreateView, so the Stripe client built there can read
     * it.
     */
    private lateinit var mContext: Context
    private var mBottomSheetListener: WeakReference<BottomSheetListener>? = null
    private var params: PaymentMethodCreateParams? = null
    private var stripe: Stripe? = null
    var isClick = false
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View =
            inflater.inflate(R.layout.activity_hang_flower, container, false)

        view.findViewById<LinearLayout>(R.id.hang_flower_processing_layout).visibility = View.GONE

        view.findViewById<ImageButton>(R.id.close_paying).setSafeOnClickListener {
            // While the processing layout is showing, a request may already have been written, so
            // closing asks first. Yes dismisses the sheet and then the alert; No keeps the sheet
            // open.
            if(view.findViewById<LinearLayout>(R.id.hang_flower_processing_layout).visibility == View.VISIBLE) {
                val activity = activity
                if (activity != null) {
                    MaterialAlertDialogBuilder(activity).apply {
                        setCancelable(true)
                        setTitle("Payment is still processing...")
                        setMessage("You might need to re-enter your payment details again.")
                        setPositiveButton("Yes") { dialog, _ ->
                            dismiss()
                            dialog.dismiss()
                        }
                        setNegativeButton("No") { dialog, _ ->
                            dialog.dismiss()
                        }
                    }.show()
                }
            } else {
                dismiss()
            }


        }

        stripe = Stripe(
            mContext,
            PaymentConfiguration.getInstance(mContext).publishableKey
        )

        val payNow = view.findViewById<TextView>(R.id.hang_flower_payButton)

        payNow.setSafeOnClickListener { v ->
            if (view.findViewById<EditText>(R.id.hang_flower_credit).text.isNullOrEmpty()) {
                activity?.let { Toast.makeText(it, "Amount required", Toast.LENGTH_LONG).show() }
                return@setSafeOnClickListener
            }
            // A non-numeric or out-of-range value returns silently, with no toast and without
            // setting isClick.
            val amount = view.findViewById<EditText>(R.id.hang_flower_credit).text.toString().toIntOrNull() ?: run {
                return@setSafeOnClickListener
            }

            // Only one payment request per sheet
            if (isClick) return@setSafeOnClickListener
            // The flag is reset only when the request cannot be written, so a second attempt
            // otherwise needs a new sheet instance.
            isClick = true
            payNow.isEnabled = false
            // Throws if no user is signed in.
            val user = FirebaseAuth.getInstance().currentUser!!
            // pr holds the amount times 100, so entering 25 stores 2500. ty starts as the pending
            // type, coll starts as false, and the server's clock fills t.
            val myMap = mutableMapOf<String, Any>(
                "uid" to host_uid,
                "ty" to EnumsLivestreamPayment.PENDING.type,
                "ouid" to user.uid,
                "coll" to false,
                "t" to FieldValue.serverTimestamp(),
                "pr" to amount * 100
            )
            // The fields u, name and um are added only when the stored preference is non-null, so
            // the document may lack them.
            PreferencesUtility.image_url?.let {
                myMap["u"] = it
            }
            PreferencesUtility.profile_name?.let {
                myMap["name"] = it
            }
            PreferencesUtility.username?.let {
                myMap["um"] = it
            }
            // add creates a document with a generated id. Only failure is handled here, which
            // restores the flag, the button and the layout so the user can retry.
            FirebaseFirestore.getInstance().collection("HANG")
                .add(
                    myMap

            ).addOnFailureListener {
                isClick = false
                payNow.isEnabled = true
                view.findViewById<LinearLayout>(R.id.hang_flower_processing_layout).visibility = View.GONE
                activity?.let { Toast.makeText(it, "Please try again", Toast.LENGTH_LONG).show() }
            }

            val view = requireView()
            // This is shown as soon as add is called, before its result arrives, so the failure
            // listener later hides it again.
            view.findViewById<LinearLayout>(R.id.hang_flower_processing_layout).visibility = View.VISIBLE
            val inputManager = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputManager?.hideSoftInputFromWindow(v.windowToken, 0)
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
        PreferencesUtility.init(context)
        try {
            mBottomSheetListener = WeakReference(context as BottomSheetListener)

        } catch (e: ClassCastException) {
            // A host that does not implement BottomSheetListener makes attaching fail, with the
            // context's text as the message.
            throw ClassCastException(context.toString())
        }
    }

    fun receive(paymentIntentClientSecret: String) {
        Log.d("BSPaying","BSPaying receive")
        val fa = activity ?: return

        // This is null when the view is gone or the card entry is incomplete or invalid. In that
        // case nothing is confirmed, and only a log line is written.
        params = view?.findViewById<CardInputWidget>(R.id.hang_flower_cardInputWidget)?.paymentMethodCreateParams
        if (params != null) {
            Log.d("BSPaying","BSPaying have params or fa")

            params?.let { pp ->

                val confirmParams =
                    ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
                        pp,
                        paymentIntentClientSecret,
                    )
                if(stripe == null) {
                    stripe = Stripe(
                        fa,
                        PaymentConfiguration.getInstance(fa).publishableKey
                    )
                }

                // Confirmation starts with the fragment's activity, and this class does not read
                // its outcome.
                stripe!!.confirmPayment(fa, confirmParams)
                Log.d("BSPaying","BSPaying confirmParams")

                // The status text is posted to the main thread, so receive may be called from
                // another thread. requireView throws if the view is gone by then.
                activity?.runOnUiThread {
                    val view = requireView()
                    view.findViewById<TextView>(R.id.hang_flower_credit_info).text =
                        "Updating..."
                }


            }

        } else if (params == null) Log.d("BSPaying","BSPaying no params")
        else if (fa == null) Log.d("BSPaying","BSPaying no fa")
    }

    interface BottomSheetListener {
        fun onOptionClick(index: Int)
    }

    companion object {
        const val TAG = "BSPaying"
    }

}

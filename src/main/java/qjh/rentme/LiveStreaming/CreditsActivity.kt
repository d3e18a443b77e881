/*
 * Shows the signed-in user's rank and reward total from Firestore and lets them request a cash
 * payout. onCreate sums the "pr" values of PAID "HANG" entries where the user is "ouid", maps that
 * total to a rank label and Lottie animation, and then runs a second query that fills rewards.
 * CollectRewardsPressed reads rewards to decide whether to open BottomSheetRewards. The sheet
 * calls back into onOptionClick, which writes one payout request per user into "COLLECT".
 */
package qjh.rentme.LiveStreaming

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import qjh.rentme.BottomSheet.BottomSheetRewards
import qjh.rentme.Enums.EnumsLivestreamPayment
import qjh.rentme.Enums.EnumsRank.*
import qjh.rentme.R
import java.lang.ref.WeakReference

/**
 * Implements the rewards sheet's listener, so the sheet opened by CollectRewardsPressed reports
 * the chosen payout option through onOptionClick.
 */
class CreditsActivity: AppCompatActivity(), BottomSheetRewards.CollectRewardsBottomSheetListener {

    companion object {
        const val TAG = "CreditsActivity"
    }

    /**
     * Set true when onCreate starts the spending query and back to false once that query
     * completes, whether it succeeds or fails.
     */
    var loading: Boolean = false

    /**
     * Running total of "pr" from the second onCreate query; CollectRewardsPressed compares it
     * against 1000.
     */
    var rewards: Int = 0

    /**
     * Written only in CollectRewardsPressed, and only when a sheet is opened.
     */
    var bottomSheet: WeakReference<BottomSheetRewards>? = null

    /**
     * Receives the payout option from the sheet. It first reads the user's "COLLECT" document,
     * because each uid can hold only one request. It then shows a dialog for BANK_TRANSFER or
     * PAY_NOW, and any other index shows nothing.
     */
    override fun onOptionClick(index: Int) {

        val cl: CollectionReference = FirebaseFirestore.getInstance().collection("COLLECT")
        // The !! throws if no user is signed in.
        val currentUser: FirebaseUser = FirebaseAuth.getInstance().currentUser!!

        cl.document(currentUser.uid).get().addOnSuccessListener {

            // exists
            if(it.exists()) {

                // Each builder is held by a strong local until it is shown.
                val builder = MaterialAlertDialogBuilder(this)
                val dialog: WeakReference<MaterialAlertDialogBuilder> = WeakReference(builder)
                dialog.get()?.setTitle("Processing...")
                dialog.get()?.setMessage("We have already receive your request.")
                dialog.get()?.setPositiveButton("Ok") { mdialog, _ ->
                    mdialog.dismiss()
                }
                builder.show()

                // Leaves only the success lambda, so neither payout dialog is built once a request
                // exists.
                return@addOnSuccessListener
            }

            // Bank transfer asks the user to type an account into the reused chat-request layout.
            if(index == BottomSheetRewards.BANK_TRANSFER) {
                val builder = MaterialAlertDialogBuilder(this)
                val dialog: WeakReference<MaterialAlertDialogBuilder> = WeakReference(builder)
                dialog.get()?.setTitle("Bank Account number")
                dialog.get()?.setMessage("We might whatsapp/sms you for further verification. The request cannot be change.")
                // Inflated with a null parent because the dialog builder, not a view group, hosts
                // it.
                val view: View =
                    LayoutInflater.from(this).inflate(R.layout.dialog_chat_request, null)

                val category: EditText = view.findViewById(R.id.categoryEditText)
                category.hint = "Bank account"

                dialog.get()?.setView(view)
                // Inside this lambda, index is the clicked button's id and shadows the sheet
                // option index.
                dialog.get()?.setPositiveButton("SEND") { mdialog, index ->

                    var validate = false

                    // Whitespace-only text fails here, because isBlank is also true for text made
                    // only of spaces.
                    if(!category.text.isBlank() && category.text.toString() != "") {
                        validate = true
                    } else {
                        validate = false
                        category.error = "Write something"
                    }

                    if(validate) {
                        // The merge write stores uid, a server timestamp and the account text
                        // under "bacc". This is the document whose existence blocks later
                        // requests.
                        FirebaseFirestore.getInstance().collection("COLLECT")
                            .document(FirebaseAuth.getInstance().currentUser!!.uid).set(mapOf(
                            "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
                            "t" to FieldValue.serverTimestamp(),
                            "bacc" to category.text.toString()
                        ), SetOptions.merge())
                    }

                    // The write is not awaited, so "Done!" appears as soon as the call is issued.
                    if(validate) {
                        mdialog.dismiss()
                        Toast.makeText(this, "Done!", Toast.LENGTH_LONG).show()
                    }

                }
                builder.show()
            } else if(index == BottomSheetRewards.PAY_NOW) {
                val builder = MaterialAlertDialogBuilder(this)
                val dialog: WeakReference<MaterialAlertDialogBuilder> = WeakReference(builder)
                dialog.get()?.setTitle("The request cannot be change")
                // PayNow needs no input, because the login phone number becomes the account.
                dialog.get()?.setMessage("The credits will be PayNow to the phone number that you have used to login in this app.")

                // This writes the same three fields as the bank path. "bacc" falls back to an
                // empty string when the user has no phone number.
                dialog.get()?.setPositiveButton("SEND") { mdialog, index ->


                    FirebaseFirestore.getInstance().collection("COLLECT")
                        .document(FirebaseAuth.getInstance().currentUser!!.uid).set(mapOf(
                        "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
                        "t" to FieldValue.serverTimestamp(),
                        "bacc" to (FirebaseAuth.getInstance().currentUser!!.phoneNumber ?: "")
                    ), SetOptions.merge())
                    mdialog.dismiss()
                    Toast.makeText(this, "Done!", Toast.LENGTH_LONG).show()

                }
                builder.show()
            }

        }.addOnFailureListener {
            // Only a failed read of the "COLLECT" document lands here; the payout writes have no
            // failure handling.
            Toast.makeText(this, "please try again...", Toast.LENGTH_LONG).show()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credits)

        findViewById<ProgressBar>(R.id.rank_loading_progress_bar).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.rank_loading_progress_bar).isIndeterminate = true
        loading = true

        // Spending counts PAID entries where this user is "ouid".
        FirebaseFirestore.getInstance().collection("HANG")
            .whereEqualTo("ouid", FirebaseAuth.getInstance().currentUser!!.uid)
            .whereEqualTo("ty", EnumsLivestreamPayment.PAID.type)
            .get().addOnSuccessListener {

                // Entries without "pr" add 0, and each Long is narrowed with toInt before summing.
                var spending: Int = 0
                it.documents.forEach { documentSnapshot: DocumentSnapshot ->
                    spending += documentSnapshot.getLong("pr")?.toInt() ?: 0
                }

                var resId: Int
                var RANK: String
                // Each band is half-open through until, so a total exactly equal to a threshold
                // takes the higher rank. For example, spending equal to BOSS.points is BOSS, not
                // VIP. Anything below VIP.points falls to Beginner.
                when {
                    spending in VIP.points until BOSS.points -> {
                        resId = R.raw.vip
                        RANK = "VIP"
                    }
                    spending in BOSS.points until YOLO.points -> {
                        resId = R.raw.boss
                        RANK = "BOSS"
                    }
                    spending in YOLO.points until BALLER.points -> {
                        resId = R.raw.yolo
                        RANK = "YOLO"
                    }
                    spending in BALLER.points until CRAZY_RICH_ASIAN.points -> {
                        resId = R.raw.baller
                        RANK = "BALLER"
                    }
                    spending >= CRAZY_RICH_ASIAN.points -> {
                        resId = R.raw.crazy_rich_asian
                        RANK = "CRAZY RICH ASIAN"
                    }
                    else -> {
                        resId = R.raw.begineer
                        RANK = "Beginner"
                    }
                }

                findViewById<LottieAnimationView>(R.id.credits_rank_animation).setAnimation(resId)
                findViewById<LottieAnimationView>(R.id.credits_rank_animation).playAnimation()

                Log.d(TAG, "Rank: $RANK | Spending: $spending")

                // A var because the rewards query appends a second line to it later.
                var rankText: String = "Rank: $RANK | Spending: $spending\n"

                // The rank line is shown at once, before rewards are known.
                runOnUiThread {
                    findViewById<TextView>(R.id.rank_text_view).text = rankText
                }
                
                // Runs only after the spending query succeeds, so if that query fails the rewards
                // line is never shown and rewards stays 0.
                FirebaseFirestore.getInstance().collection("HANG")
                    .whereEqualTo("uid", FirebaseAuth.getInstance().currentUser!!.uid)
                    .whereEqualTo("coll", false)
                    .whereEqualTo("ty", EnumsLivestreamPayment.PAID.type)
                    .get().addOnSuccessListener {

                        // rewards is a field that is never reset, so if this block runs twice in the
                        // same activity instance the totals add up. It counts PAID entries where
                        // this user is "uid" and "coll" is false. The spending total above instead
                        // matches on "ouid".
                        it.documents.forEach { documentSnapshot: DocumentSnapshot ->
                            rewards += documentSnapshot.getLong("pr")?.toInt() ?: 0
                        }


                        // The final text has two lines, "Rank: … | Spending: …" and then "Rewards:
                        // …".
                        rankText += "Rewards: $rewards"
                        runOnUiThread {
                            findViewById<TextView>(R.id.rank_text_view).text = rankText
                        }
                    }

            }.addOnCompleteListener {
                loading = false
                // INVISIBLE rather than GONE, so the bar keeps its space in the layout.
                findViewById<ProgressBar>(R.id.rank_loading_progress_bar).visibility = View.INVISIBLE
            }


    }

    /**
     * Closes the screen with finish(); the View argument is ignored.
     */
    fun backCreditsActivity(view: View) { finish() }

    /**
     * Opens the payout sheet only when the rewards total is at least 1000, and otherwise explains
     * the minimum.
     */
    fun CollectRewardsPressed(view: View) {

        // rewards is filled in asynchronously, so tapping before the rewards query returns always shows
        // "Not enough", even when the real total reaches 1000. A total of exactly 1000 opens the
        // sheet.
        if(rewards < 1000) {

            val builder: WeakReference<MaterialAlertDialogBuilder> =
                WeakReference(MaterialAlertDialogBuilder(this))
            builder.get()?.setTitle("Not enough")
            builder.get()?.setMessage("A minimum of 1000 rewards is required on convert it to cash.")
            builder.get()?.setPositiveButton("Ok") { dialog, index ->
                dialog.dismiss()
            }
            builder.get()?.show()

        } else {
            // The sheet is held by a strong local until it is shown; the field keeps only a weak
            // reference, which may read null after the fragment manager drops it.
            val sheet = BottomSheetRewards()
            // Only this weak reference outlives the method, so the activity never keeps the sheet
            // alive.
            bottomSheet = WeakReference(sheet)
            bottomSheet?.get()?.isCancelable = true
            // The tag lets the fragment manager identify this sheet instance.
            sheet.show(supportFragmentManager, "BottomSheetRewards")
        }

    }

}

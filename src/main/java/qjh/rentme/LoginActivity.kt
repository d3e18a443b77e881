/*
 * Runs phone-number sign-in with Firebase Auth, then loads the signed-in user's profile from
 * Firestore into local preferences and a Room conversation table before closing. Button clicks in
 * onClick start, resend or confirm an SMS code through PhoneAuthProvider. The shared callbacks
 * object reports results back, and updateUI then moves the screen between the integer states in
 * the companion object. A 60-second CountDownTimer shows the time left on the code, and
 * verificationInProgress survives recreation through the saved-state Bundle. Reaching
 * STATE_SIGNIN_SUCCESS sets result 9, writes device fields, and runs three subcollection loads,
 * finishing the activity once all three have reported.
 */
package qjh.rentme

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.hbb20.CountryCodePicker

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import qjh.rentme.AppPreview.AppPreviewActivity
import qjh.rentme.Conversation.Conversation
import qjh.rentme.Conversation.ConversationDao
import qjh.rentme.Conversation.ConversationRoomDatabase
import qjh.rentme.Enums.EnumsConversation
import qjh.rentme.Enums.EnumsDevice
import qjh.rentme.Settings.EditNameActivity
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

/**
 * Acts as its own click listener, so the four buttons wired in onCreate are all handled by the
 * single onClick dispatcher.
 */
class LoginActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Firestore handle used for the USERS document and its CONVO, NUMFING and NUMFWER
     * subcollections in STATE_SIGNIN_SUCCESS.
     */
    val db = FirebaseFirestore.getInstance()
    /**
     * Set in onCreate before any sign-in can finish, so the coroutine inserts in the conversation
     * loop always find it initialized.
     */
    private lateinit var conversationDao: ConversationDao
    /**
     * Counts down 60 seconds in 1-second ticks, the same length as the timeout passed to
     * verifyPhoneNumber. It is restarted on each send or resend, and cancelled on failure, success
     * and onDestroy.
     */
    val timer = object : CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division drops the remainder, for example 59,400 ms left shows as 59.
            val seconds: Long = millisUntilFinished / 1000
            findViewById<TextView>(R.id.detail).text = seconds.toInt().toString()
        }

        // When the countdown ends, the detail text is replaced with a prompt to resend.
        override fun onFinish() {
            findViewById<TextView>(R.id.detail).text = "Resent to try again."
        }

    }

    // [START declare_auth]
    private lateinit var auth: FirebaseAuth
    // [END declare_auth]

    private var verificationInProgress = false
    /**
     * Empty until onCodeSent stores the ID. buttonVerifyPhone passes whatever is held here, so a
     * code entered before onCodeSent pairs with the empty ID.
     */
    private var storedVerificationId: String = ""
    /**
     * Assigned only in onCodeSent. Reading it earlier throws UninitializedPropertyAccessException,
     * so buttonResend relies on being enabled only in STATE_CODE_SENT.
     */
    private lateinit var resendToken: PhoneAuthProvider.ForceResendingToken
    /**
     * One callbacks object is shared by both the first send and the resend, so both report through
     * the same three handlers.
     */
    private lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks

    /**
     * The order matters here: the layout must be set before any findViewById, and the preferences
     * must be initialized before firstRun is read. Auth and callbacks must exist before onStart
     * uses auth.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Must run before the PreferencesUtility fields are read below or written during sign-in.
        PreferencesUtility.init(this@LoginActivity)

        // Restore instance state
        if (savedInstanceState != null) {
            // Restores verificationInProgress early, so onStart can see it and restart a
            // verification that was interrupted.
            onRestoreInstanceState(savedInstanceState)
        }

        // Uses applicationContext so the database does not hold on to this activity.
        conversationDao = ConversationRoomDatabase.getDatabase(applicationContext).conversationDao()

        // Assign click listeners
        findViewById<Button>(R.id.buttonStartVerification).setOnClickListener(this)
        findViewById<Button>(R.id.buttonVerifyPhone).setOnClickListener(this)
        findViewById<Button>(R.id.buttonResend).setOnClickListener(this)
        findViewById<Button>(R.id.signOutButton).setOnClickListener(this)

        // [START initialize_auth]
        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()
        // Signing out on every creation means onStart sees a null currentUser and shows
        // STATE_INITIALIZED, so the user always starts at the phone-number entry.
        auth.signOut()
        // [END initialize_auth]

        // [START initialize_phone_auth_callbacks]
        // Initialize phone auth callbacks
        // [START phone_auth_callbacks]
        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Clears the in-progress flag and shows the code or an instant-validation note, then
            // signs in directly without waiting for the user to press verify.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                Log.d(TAG, "onVerificationCompleted:$credential")
                // [START_EXCLUDE silent]
                verificationInProgress = false
                // [END_EXCLUDE]

                // Update the UI and attempt sign in with the phone credential
                updateUI(STATE_VERIFY_SUCCESS, credential)
                // The STATE_VERIFY_SUCCESS update above has already disabled all inputs, so the
                // user cannot act while this sign-in runs.
                signInWithPhoneAuthCredential(credential)
            }

            // Only two exception types get a specific message; any other failure falls through to
            // the generic STATE_VERIFY_FAILED screen.
            override fun onVerificationFailed(e: FirebaseException) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.w(TAG, "onVerificationFailed", e)
                // [START_EXCLUDE silent]
                verificationInProgress = false
                // [END_EXCLUDE]

                if (e is FirebaseAuthInvalidCredentialsException) {
                    // Stops the countdown at once for a malformed number;
                    // updateUI(STATE_VERIFY_FAILED) below also cancels it.
                    timer.cancel()
                    // Invalid request
                    findViewById<EditText>(R.id.fieldPhoneNumber).error = "Invalid phone number."
                    // [START_EXCLUDE]
                } else if (e is FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.",
                            Snackbar.LENGTH_SHORT).show()
                    // [END_EXCLUDE]
                }

                // Show a message and update the UI
                // [START_EXCLUDE]
                updateUI(STATE_VERIFY_FAILED)
                // [END_EXCLUDE]
            }

            // Stores the ID and resend token that the verify and resend buttons need, then enables
            // those buttons through STATE_CODE_SENT.
            override fun onCodeSent(
                    verificationId: String,
                    token: PhoneAuthProvider.ForceResendingToken) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Log.d(TAG, "onCodeSent:$verificationId")

                // Save verification ID and resending token so we can use them later
                storedVerificationId = verificationId
                // Once this is assigned, resendVerificationCode can be called safely.
                resendToken = token

                // [START_EXCLUDE]
                // Update UI
                updateUI(STATE_CODE_SENT)
                // [END_EXCLUDE]
            }
        }
        // [END phone_auth_callbacks]
        if (!PreferencesUtility.firstRun) {
            // When firstRun reads false, the preview activity is opened on top, and this activity
            // stays underneath in the back stack.
            val intent: Intent = Intent(this@LoginActivity, AppPreviewActivity::class.java)
            this@LoginActivity.startActivity(intent)
        }
    }

    /**
     * Runs after onCreate and after any restore, so both auth and the restored flag are ready.
     */
    override fun onStart() {
        super.onStart()
        // Check if user is signed in (non-null) and update UI accordingly.
        val currentUser = auth.currentUser
        // The one-argument overload maps a null user to STATE_INITIALIZED and a non-null user to
        // STATE_SIGNIN_SUCCESS.
        updateUI(currentUser)

        // [START_EXCLUDE]
        if (verificationInProgress && validatePhoneNumber()) {
            // Restarts the send with the same country code plus typed digits that onClick builds,
            // so recreation in the middle of a flow does not lose the request.
            startPhoneNumberVerification(findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus + findViewById<EditText>(R.id.fieldPhoneNumber).text.toString())
        }
        // [END_EXCLUDE]
    }

    /**
     * Only the in-progress flag is saved; the verification ID and resend token are not, so a
     * restored activity gets them again through the restarted send.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The matching read happens in onRestoreInstanceState under the same key.
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, verificationInProgress)
    }

    /**
     * Called explicitly from onCreate as well as by the framework.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // getBoolean returns false when the key is absent.
        verificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS)
    }

    /**
     * The 60-second timeout matches the timer, and the activity argument binds the callbacks to
     * this activity's lifecycle. The flag is set after the request so that onStart can repeat it
     * after recreation.
     */
    private fun startPhoneNumberVerification(phoneNumber: String) {
        // [START start_phone_auth]
        Log.d(TAG, "Sign in with $phoneNumber")
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber, // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                callbacks)        // OnVerificationStateChangedCallbacks
        // [END start_phone_auth]

        verificationInProgress = true
    }

    /**
     * Combines the stored ID with the typed code into a credential. It then goes through the same
     * sign-in path as auto-retrieval.
     */
    private fun verifyPhoneNumberWithCode(verificationId: String?, code: String) {
        // [START verify_with_code]
        val credential = PhoneAuthProvider.getCredential(verificationId!!, code)
        // [END verify_with_code]
        signInWithPhoneAuthCredential(credential)
    }

    /**
     * The same as the first send, but passing the token from onCodeSent asks for a new SMS instead
     * of reusing the pending one. Results arrive through the same callbacks.
     */
    private fun resendVerificationCode(
            phoneNumber: String,
            token: PhoneAuthProvider.ForceResendingToken?) {
        // [START resend_verification]
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber, // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                callbacks,          // OnVerificationStateChangedCallbacks
                token)             // ForceResendingToken from callbacks
        // [END resend_verification]
    }

    /**
     * The listener is bound to this activity, so it is dropped if the activity stops before
     * completion.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        Log.d(TAG, "signInWithCredential:success")

                        // On success this user goes into STATE_SIGNIN_SUCCESS, which dereferences
                        // it with !!.
                        val user = task.result?.user
                        updateUI(STATE_SIGNIN_SUCCESS, user)
                    } else {
                        Log.w(TAG, "signInWithCredential:failure", task.exception)
                        // A wrong SMS code shows on the code field; other failures only get the
                        // generic sign-in-failed text.
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            // The verification code entered was invalid
                            findViewById<EditText>(R.id.fieldVerificationCode).error = "Invalid code."
                        }
                         // Uses the default user argument, auth.currentUser, for the panel switch
                         // at the end of updateUI.
                         updateUI(STATE_SIGNIN_FAILED)
                    }
                }
    }

    /**
     * The empty body means the back button does nothing on this screen, so it can only be left
     * through finish or another activity.
     */
    override fun onBackPressed() {
    }

    /**
     * Sign-out resets to the phone-number entry state; since the user argument defaults to
     * currentUser, which is now null, the signed-out panel is shown.
     */
    private fun signOut() {
        auth.signOut()
        updateUI(STATE_INITIALIZED)
    }

    /**
     * Used from onStart to choose the starting state from the current auth user.
     */
    private fun updateUI(user: FirebaseUser?) {
        if (user != null) {
            updateUI(STATE_SIGNIN_SUCCESS, user)
        } else {
            updateUI(STATE_INITIALIZED)
        }
    }

    /**
     * Passes an explicit null user, so the signed-out panel stays visible while auto-verification
     * signs in.
     */
    private fun updateUI(uiState: Int, cred: PhoneAuthCredential) {
        updateUI(uiState, null, cred)
    }

    /**
     * The default user is read from auth.currentUser at call time, not at declaration. The when
     * block sets widget states for uiState; the user check afterwards separately switches between
     * the signed-in and signed-out panels.
     */
    private fun updateUI(
            uiState: Int,
            user: FirebaseUser? = auth.currentUser,
            cred: PhoneAuthCredential? = null) {
        when (uiState) {
            // Only number entry is allowed here; the code field and its buttons stay off until
            // onCodeSent.
            STATE_INITIALIZED -> {
                // Initialized state, show only the phone number field and start button
                enableViews(findViewById(R.id.buttonStartVerification), findViewById(R.id.fieldPhoneNumber))
                disableViews(findViewById(R.id.buttonVerifyPhone), findViewById(R.id.buttonResend),
                        findViewById(R.id.fieldVerificationCode))
                // Clears any countdown or error text from the previous attempt.
                findViewById<TextView>(R.id.detail).text = null
            }
            // The phone field stays enabled so the number can be changed before pressing resend.
            STATE_CODE_SENT -> {
                // Code sent state, enable the verification field and its buttons
                enableViews(findViewById(R.id.buttonVerifyPhone), findViewById(R.id.buttonResend),
                        findViewById(R.id.fieldPhoneNumber), findViewById(R.id.fieldVerificationCode))
                disableViews(findViewById(R.id.buttonStartVerification))
                findViewById<EditText>(R.id.fieldVerificationCode).requestFocus()
            }
            // Same widget set as STATE_INITIALIZED, but with a failure message instead of cleared
            // text.
            STATE_VERIFY_FAILED -> {
                // Verification has failed, show all options
                timer.cancel()
                enableViews(findViewById(R.id.buttonStartVerification),
                        findViewById(R.id.fieldPhoneNumber))
                disableViews(findViewById(R.id.buttonVerifyPhone), findViewById(R.id.buttonResend),
                        findViewById(R.id.fieldVerificationCode))
                findViewById<TextView>(R.id.detail).setText(R.string.status_verification_failed)
            }
            // Everything is disabled so the user cannot start a second flow while
            // signInWithPhoneAuthCredential runs.
            STATE_VERIFY_SUCCESS -> {
                // Verification has succeeded, proceed to firebase sign in
                disableViews(findViewById(R.id.buttonStartVerification),
                        findViewById(R.id.buttonVerifyPhone), findViewById(R.id.buttonResend),
                        findViewById(R.id.fieldPhoneNumber),
                        findViewById(R.id.fieldVerificationCode))

                // Set the verification text based on the credential
                if (cred != null) {
                    // smsCode is null when verification was instant with no SMS, so a fixed string
                    // is shown instead.
                    if (cred.smsCode != null) {
                        findViewById<EditText>(R.id.fieldVerificationCode).setText(cred.smsCode)
                    } else {
                        findViewById<EditText>(R.id.fieldVerificationCode).setText(R.string.instant_validation)
                    }
                }
            }
            // Cancels the countdown and only changes the detail text; the field states from the
            // earlier state are kept.
            STATE_SIGNIN_FAILED ->
                {
                    timer.cancel()
                    findViewById<TextView>(R.id.detail).setText(R.string.status_sign_in_failed)
                }
            // Requires a non-null user. From here on everything is asynchronous: the profile
            // fetch, then the device-token write and the three subcollection loads in parallel.
            STATE_SIGNIN_SUCCESS -> {
                timer.cancel()
                findViewById<TextView>(R.id.status).setText(R.string.signed_in)
                findViewById<TextView>(R.id.detail).text = "Please wait..."
                val uid = user!!.uid
                Log.d(TAG, "Login in with uid: $uid")
                // Result code 9 is set before any loading, so the caller receives it whenever this
                // activity finishes.
                setResult(9)
                // Profile fields are copied into PreferencesUtility only after this read succeeds;
                // on failure the user is signed out again.
                db.collection("USERS").document(uid).get()
                        .addOnSuccessListener { document ->
                            findViewById<TextView>(R.id.status).text = "Do not close your application"
                            // Writes the push token with merge, so existing profile fields are
                            // kept. Each branch writes at least uid and dev.
                            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
                                if (!task.isSuccessful) {
                                    Log.w(TAG, "getInstanceId failed", task.exception)
                                    // When the token cannot be fetched, uid and device type are
                                    // still recorded without a dt field.
                                    FirebaseFirestore.getInstance().collection("USERS")
                                            .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                            .set(mapOf("uid" to auth.currentUser!!.uid,
                                                    "dev" to EnumsDevice.ANDROID.type),
                                                    SetOptions.merge())
                                    return@OnCompleteListener
                                }
                                // Get new Instance ID token
                                val deviceToken = task.result?.token
                                FirebaseFirestore.getInstance().collection("USERS")
                                        .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                        .set(mapOf("dt" to deviceToken, "uid" to auth.currentUser!!.uid,
                                                "dev" to EnumsDevice.ANDROID.type), SetOptions.merge())
                                // Records whether a token was actually stored, so a null token
                                // sets the flag to false.
                                PreferencesUtility.has_device_token = deviceToken != null

                                // The write above has already set uid and dev with a null dt; this
                                // repeats the write without dt.
                                if (deviceToken == null) {
                                    FirebaseFirestore.getInstance().collection("USERS")
                                            .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                            .set(mapOf("uid" to auth.currentUser!!.uid,
                                                    "dev" to EnumsDevice.ANDROID.type),
                                                    SetOptions.merge())
                                }
                            }).addOnFailureListener {
                                // Same minimal write as the unsuccessful-task branch, for a
                                // failure reported through the failure listener.
                                FirebaseFirestore.getInstance().collection("USERS")
                                        .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                        .set(mapOf("uid" to auth.currentUser!!.uid,
                                                "dev" to EnumsDevice.ANDROID.type),
                                                SetOptions.merge())
                            }
                            // The three counter-driven loads start only in this branch, so the
                            // activity finishes by itself only when the document is non-null.
                            if (document != null) {
                                Log.d(TAG, "DocumentSnapshot data: ${document.data}")
                                // Each field overwrites its preference only when present, so
                                // missing fields leave previously stored values unchanged.
                                val name = document.getString("name")
                                if (name != null) {
                                    PreferencesUtility.profile_name = name
                                }
                                val bio = document.getString("pbio")
                                if (bio != null) {
                                    PreferencesUtility.profile_bio = bio
                                }
                                val username = document.getString("um")
                                if (username != null) {
                                    PreferencesUtility.username = username
                                }
                                val url = document.getString("u")
                                if (url != null) {
                                    PreferencesUtility.image_url = url
                                }
                                val admin = document.getBoolean("a")
                                if (admin != null) {
                                    PreferencesUtility.is_admin = admin
                                }
                                val urls: List<*>? = document.get("urls") as? List<*>
                                if (urls != null) {
                                    // Stores the list as one CSV string through
                                    // Utility.convertCSV.
                                    PreferencesUtility.admin_image_urls = Utility.convertCSV((urls as List<String>).toTypedArray())
                                }
                                // Counts finished loads; the activity closes once all three are done
                                var i = 0

                                // This load and the two after it run in parallel and share the
                                // counter i.
                                db.collection("USERS").document(uid).collection("CONVO").get()
                                        .addOnSuccessListener { convo ->
                                            findViewById<TextView>(R.id.detail).text = "Loading conversations..."
                                            for (doc in convo) {
                                                // Missing fields fall back to fixed defaults, so one
                                                // incomplete document does not stop the loop.
                                                val uid = doc.getString("uid") ?: "1yptieRn2YZ4rfhFYTd6zLO76vn1"
                                                val name = doc.getString("name") ?: "opps error"
                                                val isPaid = doc.getBoolean("isp") ?: false
                                        val ppU = doc.getString("u")
                                        // A missing ty field defaults to the NORMAL conversation
                                        // type.
                                        val type = doc.getLong("ty")?.toInt() ?: EnumsConversation.NORMAL.type
                                        val timestamp = (doc.getTimestamp("t") ?: Timestamp.now())
                                    // Converts to epoch milliseconds, for example 1,000 s and
                                    // 250,000,000 ns give 1,000,000 + 250 = 1,000,250 ms; a
                                    // missing t uses the current time.
                                    val timeMillis = timestamp.seconds*1000 + (timestamp.nanoseconds/1000000)
                                                val conversation = Conversation(uid, type, null, ppU, name, timeMillis, false, 0, isPaid)

                                                // Each insert runs in its own coroutine, off the
                                                // main thread, and the counter below does not wait
                                                // for the inserts to finish.
                                                GlobalScope.launch {
                                                    conversationDao.insert(conversation)
                                                }
                                            }
                                            // Both success and failure advance the counter, so one
                                            // failed load still lets the activity finish.
                                            // Firestore listeners run on the main thread by
                                            // default, so the increments do not interleave.
                                            i++
                                            if (i == 3)
                                                this@LoginActivity.finish()
                                        }.addOnFailureListener {
                                            i++
                                            if (i == 3)
                                                this@LoginActivity.finish()
                                        }

                                // Adds up the num field over all documents, with a missing num
                                // counting as 0; for example nums of 3, 5 and one missing give 8.
                                db.collection("USERS").document(uid).collection("NUMFING").get()
                                        .addOnSuccessListener { nums ->
                                            findViewById<TextView>(R.id.detail).text = "Loading followings..."
                                            var followings = 0
                                            for (document in nums) {
                                                val num = document.getLong("num")?.toInt() ?: 0
                                                followings += num
                                            }
                                            // Overwritten even when the subcollection is empty,
                                            // which stores 0.
                                            PreferencesUtility.following = followings
                                            i++
                                            if (i == 3)
                                                this@LoginActivity.finish()
                                        }.addOnFailureListener {
                                            i++
                                            if (i == 3)
                                                this@LoginActivity.finish()
                                        }

                                // Same summing as the followings load, but stored as the follower
                                // count.
                                db.collection("USERS").document(uid).collection("NUMFWER").get()
                                        .addOnSuccessListener { nums ->
                                            findViewById<TextView>(R.id.detail).text = "Loading followers..."
                                            var followers = 0
                                            for (document in nums) {
                                                val num = document.getLong("num")?.toInt() ?: 0
                                                followers += num
                                            }
                                            PreferencesUtility.followers = followers
                                            i++
                                            if (i == 3)
                                                this@LoginActivity.finish()
                                        }.addOnFailureListener {
                                            i++
                                            if (i == 3)
                                                this@LoginActivity.finish()
                                        }
                            } else {
                                // No subcollection loads run here, so the activity stays open and
                                // relies on EditNameActivity for the next step.
                                Log.d(TAG, "No such document")
                                // Opens name entry only when no profile name is stored locally
                                // yet.
                                if (PreferencesUtility.profile_name == null) {
                                    val intent = Intent(this@LoginActivity, EditNameActivity::class.java)
                                    this@LoginActivity.startActivity(intent)
                                }
                            }
                        }
                        .addOnFailureListener { exception ->
                            Toast.makeText((this@LoginActivity).applicationContext, "Please try again", Toast.LENGTH_LONG).show()
                            // Signing out after a failed profile read makes the next attempt start
                            // from phone entry.
                            auth.signOut()
                            Log.d(TAG, "get failed with ", exception)
                            findViewById<TextView>(R.id.detail).setText(R.string.status_sign_in_failed)
                            // Shows the phone fields again, since the signed-in panel switch at
                            // the end of updateUI has already hidden them.
                            findViewById<ConstraintLayout>(R.id.phoneAuthFields).visibility = View.VISIBLE
                            enableViews(findViewById(R.id.fieldPhoneNumber), findViewById(R.id.fieldVerificationCode))
                        }
            }
        }

        // This runs right after the when block and does not wait for the async Firestore work. For
        // the user argument, the default auth.currentUser applies unless a caller passes one, and
        // the auth-callback path passes null.
        if (user == null) {
            // Signed out
            findViewById<ConstraintLayout>(R.id.phoneAuthFields).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.signedInButtons).visibility = View.GONE
            findViewById<TextView>(R.id.status).setText(R.string.signed_out)
        } else {
            // Signed in
            findViewById<ConstraintLayout>(R.id.phoneAuthFields).visibility = View.GONE
            findViewById<LinearLayout>(R.id.signedInButtons).visibility = View.VISIBLE
            // Re-enables the fields and clears them so stale input is gone if the user signs out
            // and they reappear.
            enableViews(findViewById<EditText>(R.id.fieldPhoneNumber), findViewById(R.id.fieldVerificationCode))
            findViewById<EditText>(R.id.fieldPhoneNumber).setText(null)
            findViewById<EditText>(R.id.fieldVerificationCode).setText(null)
        }

    }

    /**
     * Only checks the country code plus typed digits for emptiness; format problems come back
     * later through onVerificationFailed.
     */
    private fun validatePhoneNumber(): Boolean {
        val ccpc = findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus
        val phoneNumber = ccpc + findViewById<EditText>(R.id.fieldPhoneNumber).text.toString()
        if (TextUtils.isEmpty(phoneNumber)) {
            findViewById<EditText>(R.id.fieldPhoneNumber).error = "Invalid phone number."
            return false
        }

        return true
    }

    /**
     * Takes any number of views and sets each to enabled.
     */
    private fun enableViews(vararg views: View) {
        for (v in views) {
            v.isEnabled = true
        }
    }

    /**
     * Takes any number of views and sets each to disabled.
     */
    private fun disableViews(vararg views: View) {
        for (v in views) {
            v.isEnabled = false
        }
    }

    /**
     * Stops ticks after destruction, since onTick and onFinish call findViewById on this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    /**
     * The start and resend buttons rebuild the full number from the picker and the field, in the
     * same way onStart does.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonStartVerification -> {
                if (!validatePhoneNumber()) {
                    return
                }
                val ccp = findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus
                val num = ccp + findViewById<EditText>(R.id.fieldPhoneNumber).text.toString()
                startPhoneNumberVerification(num)
                // Cancelling before starting resets the countdown to a full 60 seconds when the
                // user presses start again.
                timer.cancel()
                timer.start()
            }
            R.id.buttonVerifyPhone -> {
                val code = findViewById<EditText>(R.id.fieldVerificationCode).text.toString()
                if (TextUtils.isEmpty(code)) {
                    findViewById<EditText>(R.id.fieldVerificationCode).error = "Cannot be empty."
                    return
                }

                // The stored ID is empty if onCodeSent has not run.
                verifyPhoneNumberWithCode(storedVerificationId, code)
            }
            R.id.buttonResend -> {
                if (!validatePhoneNumber()) {
                    return
                }
                val ccp = findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus
                val num = ccp + findViewById<EditText>(R.id.fieldPhoneNumber).text.toString()
                // Safe to reach only after onCodeSent, because resendToken is lateinit.
                resendVerificationCode(num, resendToken)
                // Restarts the 60-second display for the new code.
                timer.cancel()
                timer.start()
            }
            R.id.signOutButton -> signOut()

        }
    }

    /**
     * The state constants are only compared inside updateUI's when block; any value not listed
     * there only gets the panel switch.
     */
    companion object {

        private const val TAG = "PhoneAuthActivity"

        private const val KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress"

        /**
         * Each of the six states has a branch in updateUI's when block.
         */
        private const val STATE_INITIALIZED = 1
        private const val STATE_CODE_SENT = 2
        private const val STATE_VERIFY_FAILED = 3
        private const val STATE_VERIFY_SUCCESS = 4
        private const val STATE_SIGNIN_FAILED = 5
        private const val STATE_SIGNIN_SUCCESS = 6
    }
}

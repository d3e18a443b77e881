// Stands in for Firebase Authentication (com.google.firebase:firebase-auth), phone sign-in only,
// which no registry here serves. The "SMS" is a log line (tag FirebaseAuth) carrying the number and
// a six-digit code; signing in with that code gives a user whose uid is derived from the number.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Keeps the signed-in user in one instance for the whole process. signInWithCredential accepts a
 * credential only if sentCodes holds its verification id with the same code, and answers with an
 * already completed Task, where Firebase completes it later.
 */
class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val number = sentCodes[credential.verificationId]?.takeIf { it.second == credential.smsCode }?.first
            ?: return Tasks.forException(FirebaseAuthInvalidCredentialsException("The sms verification code is invalid."))
        val uid = MessageDigest.getInstance("SHA-256").digest(number.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(28)
        val user = FirebaseUser(uid, number)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance() = instance

        /** verificationId to (phone number, code sent). */
        internal val sentCodes = ConcurrentHashMap<String, Pair<String, String>>()
    }
}

class FirebaseUser internal constructor(val uid: String, val phoneNumber: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class PhoneAuthCredential internal constructor(internal val verificationId: String, val smsCode: String?)

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

class PhoneAuthProvider private constructor() {
    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    /** Sends a new code to [phoneNumber] (a resend too); the callbacks run on the main thread. */
    fun verifyPhoneNumber(
        phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks, forceResendingToken: ForceResendingToken? = null
    ) {
        // The timeout, unit, activity and resend token go unused, and onVerificationCompleted is
        // never called, while Firebase can call it without any code being typed.
        val main = Handler(Looper.getMainLooper())
        if (!phoneNumber.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
            main.post { callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect.")) }
            return
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        val verificationId = UUID.randomUUID().toString()
        FirebaseAuth.sentCodes[verificationId] = phoneNumber to code
        Log.i("FirebaseAuth", "SMS to $phoneNumber: $code is your verification code.")
        main.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    companion object {
        private val instance = PhoneAuthProvider()
        private val random = SecureRandom()
        @JvmStatic fun getInstance() = instance
        @JvmStatic fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}

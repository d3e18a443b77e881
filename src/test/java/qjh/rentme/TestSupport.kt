package qjh.rentme

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import qjh.rentme.Utility.PreferencesUtility
import java.time.Duration
import java.util.concurrent.TimeUnit

/*
 * Steps shared by the job tests. The Firebase stand-ins keep one store and one signed-in user for the
 * whole test JVM, so each test uses its own phone numbers and data.
 */

val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

/** Fresh app state for a test: preferences, MainActivity's inbox listener, and a MediaPlayer that can "play" R.raw sounds. */
fun freshApp() {
    PreferencesUtility.init(ApplicationProvider.getApplicationContext())
    // MainActivity keeps its inbox listener in a static field. Removing it stops an earlier test's
    // listener from firing into this one.
    MainActivity.listener?.remove()
    MainActivity.listener = null
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
}

/** Runs what the paused main looper has queued. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for work that Room or list diffs do on other threads and post to the main looper. */
fun waitFor(what: String, done: () -> Boolean) {
    // Up to 200 rounds, each of 10 ms real time and 10 ms looper time, about 2 s in all. After
    // that the test fails, naming what never happened.
    repeat(200) {
        if (done()) return
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    fail(what)
}

/** Lays a list out 1080 px wide and [height] px high, so that its rows have views to read and tap. */
fun layOut(list: View, height: Int) {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, height)
}

/** Taps a view past the app's double-tap guard. */
fun click(v: View) {
    // Moves the looper clock 2 s on, running whatever falls due, so a tap right after another one
    // still gets through.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    v.performClick()
    idle()
}

/** The code that the Auth stand-in "sent" in its last SMS log line. */
fun lastSmsCode(): String = ShadowLog.getLogsForTag("FirebaseAuth").last().msg.substringAfter(": ").take(6)

/** Signs in through the Auth stand-in (the same number is the same uid); with a name, the profile is set up as well. */
fun signIn(number: String, name: String? = null): String {
    var id: String? = null
    PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60, TimeUnit.SECONDS,
        Robolectric.buildActivity(Activity::class.java).get(),
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
            override fun onVerificationFailed(e: FirebaseException) = fail(e.message)
            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) { id = verificationId }
        })
    // onCodeSent is posted to the main looper, so id is set only once this has run. A refused
    // number fails the test here instead.
    idle()
    FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id!!, lastSmsCode()))
    idle()
    // currentUser!! throws if the code was not accepted.
    val uid = FirebaseAuth.getInstance().currentUser!!.uid
    if (name != null) {
        PreferencesUtility.profile_name = name
        // Name and username are both set, locally and in USERS, so the app finds the profile
        // complete.
        PreferencesUtility.username = name
        db.collection("USERS").document(uid).set(mapOf("name" to name, "um" to name))
    }
    return uid
}

/** The last activity of this class that the app started since the previous call, if any. */
fun started(cls: Class<*>): Intent? {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    var found: Intent? = null
    while (true) {
        // Reads the whole queue. Started intents of other classes are dropped, and a later call
        // sees only newer starts.
        val next = shadowOf(app).nextStartedActivity ?: return found
        if (next.component?.className == cls.name) found = next
    }
}

/*
 * Drives the phone sign-in flow with real activities: the first-run preview, the SMS countdown and
 * resend, code checking, and the name and username screens that MainActivity redirects to in turn.
 * Each screen is started from the intent the previous one launched, and MainActivity is paused and
 * resumed to trigger its next redirect. The tests also check refusals of bad phone numbers, wrong
 * codes and bad usernames, and that a stored profile is copied into preferences.
 */
package qjh.rentme

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.FirebaseAuth
import com.hbb20.CountryCodePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import qjh.rentme.AppPreview.AppPreviewActivity
import qjh.rentme.Settings.EditNameActivity
import qjh.rentme.Settings.UsernameActivity
import qjh.rentme.Utility.PreferencesUtility
import java.time.Duration

/** First run, phone sign-in, profile name and username. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        freshApp()
        // Every test starts signed out, so MainActivity sends a new user to login unless a test
        // signs someone in itself.
        FirebaseAuth.getInstance().signOut()
    }

    private fun startVerification(login: LoginActivity, number: String) {
        // The picker is set to country code 65 before the local number is typed.
        login.findViewById<CountryCodePicker>(R.id.ccp).setCountryForPhoneCode(65)
        login.findViewById<EditText>(R.id.fieldPhoneNumber).setText(number)
        click(login.findViewById(R.id.buttonStartVerification))
    }

    private fun verify(login: LoginActivity, code: String) {
        login.findViewById<EditText>(R.id.fieldVerificationCode).setText(code)
        click(login.findViewById(R.id.buttonVerifyPhone))
    }

    private fun detail(login: LoginActivity) = login.findViewById<TextView>(R.id.detail).text.toString()

    private fun type(screen: UsernameActivity, name: String): String {
        screen.findViewById<EditText>(R.id.username_setup).setText(name)
        // Idling lets the availability and format check finish before the message under the field
        // is read.
        idle()
        return screen.findViewById<TextView>(R.id.username_info).text.toString()
    }

    private fun done(screen: Activity) {
        shadowOf(screen).clickMenuItem(R.id.action_done)
        idle()
    }

    /** A signed-in user with a name but no username opens the app: MainActivity sends them to the username screen. */
    private fun usernameScreen(number: String): UsernameActivity {
        signIn(number)
        // Setting a profile name makes MainActivity skip the name screen and open the username
        // screen directly.
        PreferencesUtility.profile_name = "Tess"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return Robolectric.buildActivity(UsernameActivity::class.java, started(UsernameActivity::class.java)).setup().get()
    }

    @Test
    fun aNewUserGoesThroughPreviewSignInNameAndUsernameToTheTabs() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val loginIntent = started(LoginActivity::class.java)!!
        main.pause()
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()

        val preview = Robolectric.buildActivity(AppPreviewActivity::class.java, started(AppPreviewActivity::class.java)).setup().get()
        val pager = preview.findViewById<ViewPager>(R.id.app_preview_view_pager)
        val getStarted = preview.findViewById<View>(R.id.get_started)
        assertEquals(4, pager.adapter!!.count)
        // Four pages: the get-started button stays invisible on pages 0 to 2 and shows on page 3.
        // The first list item is read before paging, and the others after moving to pages 1, 2 and
        // 3.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE),
            listOf(getStarted.visibility) + (1..3).map { pager.currentItem = it; getStarted.visibility })
        click(getStarted)
        // Tapping get started closes the preview and sets firstRun, and a later LoginActivity no
        // longer opens the preview.
        assertTrue(preview.isFinishing && PreferencesUtility.firstRun)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertNull(started(AppPreviewActivity::class.java)) // not shown again

        startVerification(login, "91000001")
        // The countdown starts at 60 seconds. The range tolerates a tick landing between two
        // reads: after 10 seconds it reads 49 or 50, and resending resets it and logs one more
        // FirebaseAuth line.
        assertTrue(detail(login).toInt() in 59..60) // seconds left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(detail(login).toInt() in 49..50)
        val sent = ShadowLog.getLogsForTag("FirebaseAuth").size
        click(login.findViewById(R.id.buttonResend))
        assertEquals(sent + 1, ShadowLog.getLogsForTag("FirebaseAuth").size)
        assertTrue(detail(login).toInt() in 59..60)
        verify(login, lastSmsCode())
        assertTrue(login.isFinishing)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid

        // The login result is handed back to MainActivity, and resuming it triggers the redirect
        // to the name screen.
        shadowOf(main.get()).receiveResult(loginIntent, 9, null)
        main.resume()
        idle()
        val name = Robolectric.buildActivity(EditNameActivity::class.java, started(EditNameActivity::class.java)).setup().get()
        done(name)
        // Tapping done with an empty name shows a toast and keeps the screen open, and only a
        // typed name is saved and closes it.
        assertEquals("Name is required.", ShadowToast.getTextOfLatestToast())
        assertFalse(name.isFinishing)
        name.findViewById<EditText>(R.id.edit_name_setup).setText("Nina")
        done(name)
        assertTrue(name.isFinishing)
        assertEquals("Nina", PreferencesUtility.profile_name)

        main.pause().resume()
        idle()
        val username = Robolectric.buildActivity(UsernameActivity::class.java, started(UsernameActivity::class.java)).setup().get()
        // Back is ignored, so the user cannot leave the username screen without choosing a name.
        username.onBackPressed()
        assertFalse(username.isFinishing)
        assertEquals("nina_6591 is available.", type(username, "nina_6591"))
        done(username)
        assertTrue(username.isFinishing)
        assertEquals("nina_6591", PreferencesUtility.username)

        main.pause().resume()
        idle()
        // Once name and username are both set, resuming starts nothing further and shows the
        // bottom tabs. The user document holds both values.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(main.get().findViewById<View>(R.id.bottom_navigation).isShown)
        val user = db.collection("USERS").document(uid).get().result!!
        assertEquals("Nina", user.getString("name"))
        assertEquals("nina_6591", user.getString("um"))
    }

    @Test
    fun aBadNumberOrAWrongCodeFailsAndTheRightCodeLoadsTheStoredProfile() {
        val uid = signIn("+6591000002")
        db.collection("USERS").document(uid).set(mapOf("name" to "Ada", "um" to "ada_6591", "a" to true))
        db.collection("USERS").document(uid).collection("NUMFWER").document("x").set(mapOf("num" to 3))
        // With firstRun already set, the login screen opens without the app preview.
        PreferencesUtility.firstRun = true
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        var login = screen.get()
        // Both an empty number and "91-02" are refused with the same field error and the
        // failed-verification status.
        for (bad in listOf("", "91-02")) {
            startVerification(login, bad)
            assertEquals("Invalid phone number.", login.findViewById<EditText>(R.id.fieldPhoneNumber).error)
            assertEquals(app.getString(R.string.status_verification_failed), detail(login))
        }

        startVerification(login, "91000002")
        login = screen.recreate().get() // turned while the code is on its way: it is asked again with the picker's code
        idle()
        val shown = login.findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus
        // The recreated screen re-sends to the number using whichever code its picker shows, so
        // the expected log line is built from the picker rather than a fixed 65.
        assertEquals("SMS to ${shown}91000002", ShadowLog.getLogsForTag("FirebaseAuth").last().msg.substringBefore(":"))
        startVerification(login, "91000002")
        val code = lastSmsCode()
        // The guess is always a six-digit code different from the real one: "111111" if the real
        // one is "000000", otherwise "000000".
        verify(login, if (code == "000000") "111111" else "000000")
        assertEquals("Invalid code.", login.findViewById<EditText>(R.id.fieldVerificationCode).error)
        assertEquals(app.getString(R.string.status_sign_in_failed), detail(login))
        assertFalse(login.isFinishing)

        verify(login, code)
        assertTrue(login.isFinishing)
        // After the right code, the preferences are expected to mirror the stored document: name,
        // username, the admin flag and a follower count of 3.
        assertEquals("Ada", PreferencesUtility.profile_name)
        assertEquals("ada_6591", PreferencesUtility.username)
        assertTrue(PreferencesUtility.is_admin)
        assertEquals(3, PreferencesUtility.followers)
    }

    @Test
    fun aTakenUsernameIsRefused() {
        // A document under another uid already holds "taken_6591", so the check finds it taken and
        // done keeps the screen open without saving.
        db.collection("USERS").document("taken6591").set(mapOf("um" to "taken_6591"))
        val screen = usernameScreen("+6591000003")
        assertEquals(app.getString(R.string.taken_username), type(screen, "taken_6591"))
        done(screen)
        assertEquals("Username is taken", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertNull(PreferencesUtility.username)
    }

    @Test
    fun anInvalidUsernameIsRefusedWithItsMessage() {
        val screen = usernameScreen("+6591000004")
        // Each bad form gets its own message: too short, capital letters, and a hyphen. Tapping
        // done on the last one is refused by toast.
        assertEquals(app.getString(R.string.number_of_username_warning), type(screen, "tess"))
        assertEquals(app.getString(R.string.capital_username), type(screen, "Tess_6591"))
        assertEquals(app.getString(R.string.invalid_username), type(screen, "tess-6591"))
        done(screen)
        assertEquals("Invalid Username", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertNull(PreferencesUtility.username)
    }
}

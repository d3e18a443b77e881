/*
 * Lets a signed-in user pick or change a username and saves it. As the user types, the text
 * watcher checks the length and the allowed characters, then asks checkServer whether any document
 * in the USERS collection already has that value in its "um" field. The shared flags isValid,
 * isTaken and isClicked carry results from the watcher and the query callbacks to the done menu
 * item. Done runs the query again with setData true, which stores the name in preferences, merges
 * it into the user's document and closes the screen. Back navigation is blocked until a username
 * is stored.
 */
package qjh.rentme.Settings

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.android.synthetic.main.activity_username.*
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility

class UsernameActivity : AppCompatActivity() {
    /**
     * Set while a done-triggered query is pending so repeated taps only show a toast; every query
     * callback and every early return in the done handler clears it.
     */
    var isClicked = false
    val validChar = "qwertyuiopasdfghjklzxcvbnm0123456789_"
    var isValid = true
    /**
     * Starts true, so done is refused until a query has returned zero matches; a failed query also
     * sets it back to true.
     */
    var isTaken = true
    val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    companion object {
        const val TAG = "UsernameActivity"
    }

    /**
     * With setData false this only shows whether the name is free; with true it also saves and
     * finishes. Both results arrive later in the listeners, not as a return value.
     */
    fun checkServer(username: String, setData: Boolean) {
        // checks if any user already holds that username
        db.collection("USERS").whereEqualTo("um", username)
                .get()
                .addOnSuccessListener { documents ->
                    isClicked = false
                    // A name counts as free only when no document matches. A user's own document
                    // counts too, so resubmitting the name they already hold is reported as taken.
                    if (documents.count() == 0) {
                        // Username available
                        isTaken = false
                        if (setData) {
                            // save the new username
                            PreferencesUtility.username = username
                            // Merge keeps the document's other fields. The write is not awaited,
                            // so finish runs right after it starts.
                            db.collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).set(mapOf("um" to username), SetOptions.merge())
                            finish()
                        } else {
                            username_info.visibility = View.VISIBLE
                            username_info.setTextColor(ContextCompat.getColor(applicationContext, R.color.dark_green))
                            username_info.text = "$username is available."
                        }
                    } else {
                        // Taken username
                        username_info.visibility = View.VISIBLE
                        username_info.setTextColor(Color.RED)
                        username_info.text = getString(R.string.taken_username)
                        isTaken = true
                    }
                }
                .addOnFailureListener { exception ->
                    isClicked = false
                    isTaken = true
                    Log.w(TAG, "Error getting documents: ", exception)
                    username_info.visibility = View.VISIBLE
                    username_info.setTextColor(Color.DKGRAY)
                    username_info.text = getString(R.string.connection_username)

                }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Does nothing until a username is stored, so a first-time user cannot leave by back or by the
     * up arrow, which is routed here.
     */
    override fun onBackPressed() {
        if (PreferencesUtility.username != null) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_username)
        // Must run before PreferencesUtility.username is read below.
        PreferencesUtility.init(this)
        // if there is a username then place it in the edittext
        val username = PreferencesUtility.username
        if (username != null) {
            findViewById<EditText>(R.id.username_setup).setText(username)
        }
        if (PreferencesUtility.username != null) {
            // show back arrow only if there is a username
            // if there is no name, user cant go back
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(true)
        }
        // set the action bar name to be username
        supportActionBar?.title = "Username"
        findViewById<EditText>(R.id.username_setup).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    // Lengths 1 to 5 are rejected, so for example "abcde" shows the warning and
                    // "abcdef" goes on to the character check.
                    if (editable.toString().length <= 5 && editable.toString().isNotEmpty()) {
                        isValid = false
                        username_info.setTextColor(Color.RED)
                        username_info.visibility = View.VISIBLE
                        username_info.text = getString(R.string.number_of_username_warning)
                    } else if (editable.toString().isEmpty()) {
                        // Clearing the field only hides the message and leaves isValid as it was.
                        username_info.visibility = View.GONE
                    } else {
                        username_info.text = getString(R.string.checking_username)
                        username_info.setTextColor(Color.DKGRAY)
                        username_info.visibility = View.VISIBLE
                        // 1-based position of the current character. isValid becomes true only
                        // when the last character is reached without a break; for example,
                        // "ab_c12" reaches position 6, which equals its length.
                        var currentI = 1
                        for (ch in editable.toString()) {
                            // Checked before the allowed set, so a capital letter gets its own
                            // message instead of the generic invalid one.
                            if (Character.isUpperCase(ch)) {
                                isValid = false
                                username_info.setTextColor(Color.RED)
                                username_info.text = getString(R.string.capital_username)
                                break
                            } else if (validChar.contains(ch) && ch != ' ') {
                                if (currentI == editable.length) {
                                    isValid = true
                                }
                            } else {
                                // when detected an invalid character, break from loop
                                isValid = false
                                username_info.setTextColor(Color.RED)
                                username_info.text = getString(R.string.invalid_username)
                                break
                            }
                            currentI++
                        }
                        // Each edit that passes the local checks starts its own availability
                        // query.
                        if (isValid) {
                            username_info.text = getString(R.string.checking_username)
                            username_info.setTextColor(Color.DKGRAY)
                            checkServer(editable.toString(), false)
                        }
                    }
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

        })
    }

    /**
     * Adds the done action handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_done -> {
                // Update the username
                if (isClicked) {
                    Toast.makeText(this, "Loading please wait...", Toast.LENGTH_LONG).show()
                    return true
                } else {
                    isClicked = true
                }
                if (username_setup.text.toString() != "") {
                    // Uses the flags left by the last typing check. Only when both pass does the
                    // server get queried again with saving on.
                    if (!isValid) {
                        isClicked = false
                        Toast.makeText(this, "Invalid Username", Toast.LENGTH_LONG).show()
                        return super.onOptionsItemSelected(item)
                    }
                    if (isTaken) {
                        isClicked = false
                        Toast.makeText(this, "Username is taken", Toast.LENGTH_LONG).show()
                        return super.onOptionsItemSelected(item)
                    }
                    checkServer(username_setup.text.toString(), true)
                } else {
                    isClicked = false
                    Toast.makeText(this, "Please enter a username", Toast.LENGTH_LONG).show()
                    return super.onOptionsItemSelected(item)
                }

                // Consumes the event. Saving or a taken message follows later from checkServer.
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}

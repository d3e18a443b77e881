/*
 * Lets the user edit a profile bio. The text field is prefilled from the locally stored bio.
 * Tapping the toolbar's done action stores the entered text in PreferencesUtility and as the pbio
 * field of the signed-in user's USERS document in Firestore, then closes the screen. The up arrow
 * behaves like back, so leaving that way saves nothing.
 */
package qjh.rentme.Settings

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility

class BioActivity : AppCompatActivity() {
    /**
     * While true, the done action only shows a wait message and neither saves nor closes the
     * screen.
     */
    var isClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bio)

        PreferencesUtility.init(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = "Bio"

        val profile_bio = PreferencesUtility.profile_bio
        // A null stored bio leaves the field with whatever text the layout gives it.
        if(profile_bio != null)
            findViewById<EditText>(R.id.bio_setup).setText(profile_bio)
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_done -> {
                if(isClicked) {
                    Toast.makeText(this, "Loading please wait...", Toast.LENGTH_LONG).show()
                    return true
                }
                // The local copy is written before the Firestore write, and an empty field is
                // stored as an empty bio.
                PreferencesUtility.profile_bio = findViewById<EditText>(R.id.bio_setup).text.toString()
                // Requires a signed-in user, because currentUser!! throws when there is none.
                val user = FirebaseFirestore.getInstance()
                    .collection("USERS")
                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                // SetOptions.merge() replaces only pbio and keeps the document's other fields. The
                // write is started but not awaited before finish() closes the screen.
                user.set(mapOf("pbio" to findViewById<EditText>(R.id.bio_setup).text.toString()), SetOptions.merge())
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}

/*
 * Lets the user change the profile name. The field is prefilled from the stored name. The done
 * action rejects an empty entry; otherwise it saves the text to PreferencesUtility and as the name
 * field of the signed-in user's USERS document in Firestore, then closes the screen. The up arrow
 * acts as back and saves nothing.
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

class EditNameActivity : AppCompatActivity() {
    /**
     * While true, done shows a wait message, and nothing is validated or saved.
     */
    var isClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_name)

        PreferencesUtility.init(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.title = "Edit name"

        val profile_name = PreferencesUtility.profile_name
        if(profile_name != null)
        findViewById<EditText>(R.id.edit_name_setup).setText(profile_name)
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
                // Only an exactly empty string is rejected. A name of spaces only, such as "  ",
                // passes this check and is saved as it is.
                if(findViewById<EditText>(R.id.edit_name_setup).text.toString() == "") {
                    Toast.makeText(this, "Name is required.", Toast.LENGTH_LONG).show()
                    return true
                }
                // The local preference is updated before the remote write starts.
                PreferencesUtility.profile_name = findViewById<EditText>(R.id.edit_name_setup).text.toString()
                // Requires a signed-in user, because currentUser!! throws when there is none.
                val user = FirebaseFirestore.getInstance()
                    .collection("USERS")
                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                // With merge, only the name field is replaced. The write is not awaited before
                // finish(). After a rejection above, the screen stays open for another try.
                user.set(mapOf("name" to findViewById<EditText>(R.id.edit_name_setup).text.toString()), SetOptions.merge())
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}

/*
 * Builds how-to-use text from a Firestore document holding parallel question and answer lists,
 * then hides the loading bar. Each pair becomes the question, a line break, the answer and a blank
 * line.
 */
package qjh.rentme

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.firestore.FirebaseFirestore

class HowToUseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_use)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle(resources.getText(R.string.how_to_use))

        FirebaseFirestore.getInstance()
            .collection("QNA")
            .document("q&a")
            .get()
            .addOnSuccessListener {
                if (it != null) {
                    val questions = it.get("questions") as ArrayList<String>
                    val answers = it.get("answers") as ArrayList<String>
                    var text = ""
                    // The loop runs over the answers' size, so questions must have at least as
                    // many items; any extra questions are ignored.
                    for(position in 0 until answers.size) {
                        // Example: questions [A, B] and answers [x, y] give A\nx\n\nB\ny\n\n.
                        text += questions[position] + "\n" + answers[position] + "\n\n"
                    }
                    findViewById<TextView>(R.id.how_to_use_tv).text = text
                    val progress = findViewById<ProgressBar>(R.id.how_progress_bar)
                    progress.visibility = View.GONE
                }
            }
            .addOnFailureListener {}

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

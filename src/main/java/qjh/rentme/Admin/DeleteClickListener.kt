/*
 * Confirms removal of one video: deletes the stored file at url, and on success blanks slot
 * videoUrlPos in the activity's video list, reorders it through Utility.moveEmptyStringBehind,
 * writes it to the signed-in user's document under "video" and redraws the buttons.
 */
package qjh.rentme.Admin

import android.content.DialogInterface
import android.os.Handler
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import qjh.rentme.Utility.Utility

class DeleteClickListener(private val activity: AdminActivity, private val url: String, private val videoUrlPos: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // An empty url means there is no video, so nothing is deleted and no progress dialog
        // opens.
        if (url == "") {
            Toast.makeText(activity, "Empty", Toast.LENGTH_LONG).show()
        } else {
            activity.progressBar.show(activity, "Please Wait...")
            val storage = FirebaseStorage.getInstance()
            val videoRef = storage.getReferenceFromUrl(url)
            videoRef.delete().addOnSuccessListener {
                activity.video_urls[videoUrlPos] = ""
                // The reordered list replaces the old one, so the stored field and the buttons use
                // the same order.
                activity.video_urls =  Utility.moveEmptyStringBehind(activity.video_urls)
                val db = FirebaseFirestore.getInstance()
                db.collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .update(mapOf(
                        "video" to activity.video_urls
                    ))
                activity.reloadButtons()
                // The Firestore update is not awaited; the progress dialog closes one second later
                // on both paths.
                Handler().postDelayed({
                    activity.progressBar.dialog.dismiss()
                }, 1000)
            }.addOnFailureListener {
                Toast.makeText(activity, "Fail, please try again.", Toast.LENGTH_LONG).show()
                Handler().postDelayed({
                    activity.progressBar.dialog.dismiss()
                }, 1000)
            }
        }
    }
}

/*
 * After compression succeeds, streams the trimmed file to a fixed path per user and selected slot,
 * fetches its download URL and stores it in video_urls at selected_index, then writes the list to
 * the user's "video" field and redraws the buttons. The progress dialog stays up until then and
 * closes a second after the upload chain finishes, or right away if compression fails.
 */
package qjh.rentme.Admin

import android.os.Handler
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import qjh.rentme.Utility.Utility
import qjh.rentme.videocompressor.VideoCompress
import java.io.File
import java.io.FileInputStream
import java.net.URI

class VideoCompressCallback(private val activity: AdminActivity, private val uri: URI, private val trimmedVideoFile: File) : VideoCompress.CompressListener {
    override fun onStart() {}
    override fun onSuccess() {
        val storageRef = FirebaseStorage.getInstance().reference
        // The fixed name video.mp4 means a new upload for the same slot replaces the earlier file;
        // selected_index must be set before compression ends.
        val videoRef = storageRef.child("video/${FirebaseAuth.getInstance().currentUser!!.uid}/${activity.selected_index!!}/video.mp4")
        val file = File(uri.path)
        val stream = FileInputStream(trimmedVideoFile)
        val metadata = StorageMetadata.Builder()
            .setContentType("video/mp4")
            .build()
        val uploadTask = videoRef.putStream(stream, metadata)

        uploadTask.continueWithTask { task ->
            if (!task.isSuccessful) {
                task.exception?.let {
                    Toast.makeText(activity, "Fail, please try again.", Toast.LENGTH_LONG).show()
                    Handler().postDelayed({
                        activity.progressBar.dialog.dismiss()
                    }, 1000)
                    // Throwing fails the chained task, so the complete listener below also takes
                    // its failure branch.
                    throw it
                }
            }
            videoRef.downloadUrl
        }.addOnCompleteListener { task ->

            Handler().postDelayed({
                activity.progressBar.dialog.dismiss()
            }, 1000)
            if (task.isSuccessful) {
                val downloadUri = task.result.toString()
                activity.video_urls[activity.selected_index!!] = downloadUri
                Utility.moveEmptyStringBehind(activity.video_urls)
                val db = FirebaseFirestore.getInstance()
                db.collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .update(mapOf(
                        "video" to activity.video_urls
                    ))
                activity.reloadButtons()
            } else {
                Toast.makeText(activity, "Fail, please try again.", Toast.LENGTH_LONG).show()
            }
        }

    }
    /**
     * Compression failed, so nothing was uploaded and the dialog closes at once.
     */
    override fun onFail() {
        activity.progressBar.dialog.dismiss()
        Toast.makeText(activity, "Failed, try again.", Toast.LENGTH_LONG).show()
    }
    override fun onProgress(percent: Float) {}
}

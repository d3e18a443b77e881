/*
 * Glide target that, once the picked image is decoded, puts it into a photo slot of the admin
 * grid, uploads it as a JPEG to Firebase Storage and then saves its download URL. The slot first
 * shows the local uri, then the download URL on success or an empty entry on failure. After
 * success the whole slot list, empty entries included, is written to the user's "urls" field, and
 * the non-empty ones are copied to activity.image_urls.
 */
package qjh.rentme.Admin

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.loadingview.LoadingDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import qjh.rentme.PhotoModel
import java.io.ByteArrayOutputStream

class ImageUploadTarget(private val uri: Uri,
                        private val dialog: LoadingDialog?, private val activity: AdminActivity) : CustomTarget<Bitmap>() {
    override fun onLoadCleared(placeholder: Drawable?) {}
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // An empty selected slot is replaced by the first empty slot in the list
        val index = if (activity.adapter.dataSet[activity.index].data == "") {
            // The selected slot is itself empty, so a match always exists; for slots ["a","",""]
            // with index 2 the photo goes to slot 1.
            activity.adapter.dataSet.map {it.data}.indexOfFirst { it == "" }
        } else {
            activity.index
        }
        activity.adapter.dataSet[index] = PhotoModel(uri.toString(), true)
        activity.adapter.notifyItemChanged(index)
        val baos = ByteArrayOutputStream()
        // Quality 20 on the 0–100 JPEG scale keeps the upload small.
        resource.compress(Bitmap.CompressFormat.JPEG, 20, baos)
        val data = baos.toByteArray()
        Log.d(AdminActivity.TAG, "File size " + baos.size().toString())
        // Each upload gets a file of its own (by its time), so no later upload overwrites a photo
        // that Remove has moved into another slot.
        val refRecord: StorageReference = FirebaseStorage.getInstance().reference.child("TOD_PROFILE_IMAGES/${FirebaseAuth.getInstance().currentUser!!.uid}/${index}/${System.currentTimeMillis()}.JPG")
        refRecord.putBytes(data).addOnFailureListener {
            activity.adapter.dataSet[index] = PhotoModel("", false)
            activity.adapter.notifyItemChanged(index)
            Toast.makeText(activity.applicationContext, "Upload failed", Toast.LENGTH_LONG).show()
        }.continueWithTask { task ->
            if (!task.isSuccessful) {
                task.exception?.let { throw it }
            }
            refRecord.downloadUrl
        }.addOnCompleteListener { task ->
            activity.isLoading = false
            dialog?.hide()
            if (task.isSuccessful) {
                val downloadUri = task.result.toString()
                activity.adapter.dataSet[index] = PhotoModel(downloadUri, false)
                activity.adapter.notifyItemChanged(index)

                // Empty entries stay in the stored list, so each URL keeps its slot position.
                val urls = arrayListOf<String>()
                for (photo in activity.adapter.dataSet) {
                    urls += photo.data
                }
                FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).update(mapOf("urls" to urls.toList()))
                activity.image_urls = urls.filter { it != "" }.toTypedArray()
                Toast.makeText(activity.applicationContext, "added", Toast.LENGTH_LONG).show()
            } else {
                activity.adapter.dataSet[index] = PhotoModel("", false)
                activity.adapter.notifyItemChanged(index)
                Toast.makeText(activity.applicationContext, "Upload failed", Toast.LENGTH_LONG).show()
            }
        }
    }
}

/*
 * A Glide target that takes a loaded bitmap, compresses it to JPEG at quality 20 and uploads the
 * bytes to Firebase Storage under profile_images/<uid>/0.JPG. The upload task is chained to a
 * download-URL request. On success the avatar shows the bitmap, and the URL is saved in
 * PreferencesUtility and written to field "u" of the user's USERS document. On failure the label
 * comes back and a toast is shown.
 */
package qjh.rentme.Fragments

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.Toast
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.ByteArrayOutputStream
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

class ProfileImageTarget(val fragment: SettingsFragment) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // The progress bar stays visible until the chained task completes, and the label stays
        // hidden unless the upload fails.
        fragment.uploading_progress_bar.visibility = View.VISIBLE
        fragment.settings_profile_image_label.visibility = View.GONE
        val baos = ByteArrayOutputStream()
        resource.compress(Bitmap.CompressFormat.JPEG, 20, baos)
        val data = baos.toByteArray()
        Log.d("SettingsFrag", "image size " + Utility.littleEndianConversion(data))

        val storage = FirebaseStorage.getInstance()
        var storageRef = storage.reference
        val fn = "0.JPG"
        // The file name is fixed, so each upload replaces this user's previous profile image at
        // the same path.
        val uref = storageRef.child("profile_images/${FirebaseAuth.getInstance().currentUser!!.uid}/$fn")
        val uploadTask = uref.putBytes(data)
        uploadTask.addOnFailureListener {
        }.addOnSuccessListener {
        }
        // Rethrowing the upload's exception fails the chained task, so no download URL is
        // requested and the complete listener takes the failure branch.
        uploadTask.continueWithTask { task ->
            if (!task.isSuccessful) {
                task.exception?.let {
                    throw it
                }
            }
            uref.downloadUrl
        }.addOnCompleteListener { task ->
            fragment.uploading_progress_bar.visibility = View.GONE
            if (task.isSuccessful) {
                fragment.imgb_avatar_wrap.setImageBitmap(resource)
                val downloadUri = task.result
                PreferencesUtility.image_url = downloadUri.toString()

                // The value is read back from PreferencesUtility and written to Firestore only
                // when it is non-empty.
                val imageUrl = PreferencesUtility.image_url
                if (!imageUrl.isNullOrEmpty()) {
                    FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid)
                        .update(mapOf("u" to imageUrl))
                }

            } else {
                fragment.settings_profile_image_label.visibility = View.VISIBLE
                // The view's context stays usable after the user has left the settings screen.
                Toast.makeText(fragment.uploading_progress_bar.context.applicationContext, "Upload failed", Toast.LENGTH_LONG).show()
            }
        }

    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }


}

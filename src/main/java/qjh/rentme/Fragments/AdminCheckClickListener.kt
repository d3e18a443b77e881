/*
 * Handles a settings-screen click by reading the signed-in user's USERS document from Firestore
 * and, when its "a" field is true, packing the profile into extras and opening AdminActivity. The
 * read is asynchronous, so every outcome is decided inside the success or failure listener. With
 * no user, or a read that finds no document or a false "a", the flow ends in
 * fragment.openJoinUs(). A failed read only shows a toast. A "true" user missing photo urls, "pr"
 * or "h" gets a toast and nothing is opened.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import qjh.rentme.Admin.AdminActivity
import qjh.rentme.R
import qjh.rentme.Utility.Utility

class AdminCheckClickListener(val fragment: SettingsFragment) : (View) -> Unit {

    override fun invoke(it: View) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            val docRef = FirebaseFirestore.getInstance().collection("USERS").document(user.uid)
            docRef.get()
                .addOnSuccessListener { document ->
                    if (document != null) {
                        Log.d("SettingsFrag", "DocumentSnapshot data: ${document.data}")
                        // A missing "a" counts as false, so the user skips the admin branch and
                        // reaches openJoinUs at the end.
                        val admin = document.getBoolean("a") ?: false
                        if (admin) {
                            // Text fields fall back to the firebase_error string, so these three
                            // extras are never null.
                            val mNickname =
                                (document.getString("nick") ?: fragment.getString(
                                    R.string.firebase_error
                                ))
                            val mBio =
                                (document.getString("bio") ?: fragment.getString(R.string.firebase_error))
                            val mDrinks =
                                (document.getString("dr") ?: fragment.getString(R.string.firebase_error))
                            // A field that is absent or not a list gives null. Video urls stay
                            // optional, while photo urls are required below.
                            val mVideoUrls = document.get("video") as? List<String>
                            val mPhotoUrls = document.get("urls") as? List<String>
                            // The checks run in the order photos, price, height, and only the
                            // first missing one is reported. Each branch returns before
                            // openJoinUs, so a user with a true "a" is never sent there.
                            if (mPhotoUrls == null) {
                                Toast.makeText(fragment.myContext, "No photos", Toast.LENGTH_SHORT)
                                    .show()
                                return@addOnSuccessListener
                            } else if (document.getLong("pr") == null) {
                                Toast.makeText(fragment.myContext, "No Price", Toast.LENGTH_SHORT)
                                    .show()
                                return@addOnSuccessListener
                            } else if (document.getLong("h") == null) {
                                Toast.makeText(fragment.myContext, "No Height", Toast.LENGTH_SHORT)
                                    .show()
                                return@addOnSuccessListener
                            } else {
                                // The earlier branches already ruled out null for "pr" and "h", so
                                // these !! cannot throw.
                                val price = document.getLong("pr")!!
                                val height = document.getLong("h")!!
                                val availabilityArrays = Utility.convertBooleanArray(document)
                                // The seven fields are read in the listed order, and an absent one
                                // becomes -1, so the array always has length 7.
                                val fromArrays = longArrayOf(
                                    document.getLong("monf") ?: -1,
                                    document.getLong("tuesf") ?: -1,
                                    document.getLong("wedf") ?: -1,
                                    document.getLong("thurf") ?: -1,
                                    document.getLong("frif") ?: -1,
                                    document.getLong("satf") ?: -1,
                                    document.getLong("sunf") ?: -1
                                )
                                // Built in the same field order and with the same -1 default as
                                // fromArrays.
                                val toArrays = longArrayOf(
                                    document.getLong("mont") ?: -1,
                                    document.getLong("tuest") ?: -1,
                                    document.getLong("wedt") ?: -1,
                                    document.getLong("thurt") ?: -1,
                                    document.getLong("frit") ?: -1,
                                    document.getLong("satt") ?: -1,
                                    document.getLong("sunt") ?: -1
                                )
                                val intent = Intent(fragment.myContext, AdminActivity::class.java).apply {
                                    putExtra(AdminActivity.UID, document.id)
                                    putExtra(AdminActivity.NICKNAME, mNickname)
                                    putExtra(AdminActivity.DRINKS, mDrinks)
                                    putExtra(AdminActivity.BIO, mBio)
                                    // mPhotoUrls is smart-cast to non-null by the check above,
                                    // while the video extra may be null.
                                    putExtra(AdminActivity.IMAGE_URLS, mPhotoUrls.toTypedArray())
                                    putExtra(AdminActivity.VIDEO_URLS, mVideoUrls?.toTypedArray())
                                    // Longs are narrowed to Int, and a value outside Int range
                                    // wraps, e.g. 2147483648 becomes -2147483648.
                                    putExtra(AdminActivity.HEIGHT, height.toInt())
                                    putExtra(AdminActivity.PRICE, price.toInt())
                                    putExtra(AdminActivity.AVAILABILITY_ARRAYS, availabilityArrays)
                                    putExtra(AdminActivity.FROM_ARRAYS, fromArrays)
                                    putExtra(AdminActivity.TO_ARRAYS, toArrays)
                                }
                                fragment.startActivity(intent)
                            }
                            // Keeps a user whose "a" is true from also reaching openJoinUs below.
                            return@addOnSuccessListener
                        }
                    } else {
                        Log.d("SettingsFrag", "No such document")
                    }
                    fragment.openJoinUs()
                }
                .addOnFailureListener { exception ->
                    Toast.makeText(fragment.myContext, "Try again", Toast.LENGTH_SHORT).show()
                    Log.d("SettingsFrag", "get failed with ", exception)
                }
            return
        } else {
            // With no signed-in user, no Firestore read is made.
            fragment.openJoinUs()
        }
    }

}

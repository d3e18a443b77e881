/*
 * On click, opens FollowActivity for the signed-in user's own uid with the followers type, and the
 * start is posted to the attached activity's UI thread.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import qjh.rentme.Enums.EnumsFollow
import qjh.rentme.Follow.FollowActivity

class FollowersClickListener(val fragment: SettingsFragment) : (View) -> Unit {

    override fun invoke(it: View) {
        val intent =
            Intent(fragment.myContext, FollowActivity::class.java).apply {
                // Throws if no user is signed in, because currentUser is force-unwrapped.
                putExtra(FollowActivity.ROOM_UID, FirebaseAuth.getInstance().currentUser!!.uid)
                putExtra(FollowActivity.FOLLOW_TYPE, EnumsFollow.FOLLOWERS.type)
            }
        fragment.activity?.runOnUiThread {
            fragment.startActivity(intent)
        }
    }

}

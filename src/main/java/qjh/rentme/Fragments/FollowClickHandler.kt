/*
 * Opens FollowActivity on the signed-in user's own following list, passing that user's uid as the
 * room and FOLLOWING as the list type.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import qjh.rentme.Enums.EnumsFollow
import qjh.rentme.Follow.FollowActivity

class FollowClickHandler(private val fragment: SettingsFragment) : Function1<View, Unit> {
    override fun invoke(it: View) {
        val intent = Intent(fragment.myContext, FollowActivity::class.java)
        // The !! throws if no user is signed in, so this click depends on an authenticated
        // session.
        intent.putExtra(
            FollowActivity.ROOM_UID,
            FirebaseAuth.getInstance().currentUser!!.uid
        )
        intent.putExtra(FollowActivity.FOLLOW_TYPE, EnumsFollow.FOLLOWING.type)
        fragment.activity?.runOnUiThread(Runnable { fragment.startActivity(intent) })
    }
}

/*
 * Pull-to-refresh handler for the settings screen. It reads the signed-in user's NUMFWER and
 * NUMFING subcollections from Firestore and sums each document's num field. It then writes the
 * follower and following totals to the fragment's text views and to PreferencesUtility. The two
 * queries run independently, and each success callback updates only its own view and preference.
 * The header is stopped after a fixed two seconds, whether or not either query has returned.
 */
package qjh.rentme.Fragments

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.todou.nestrefresh.RefreshHeaderView
import com.todou.nestrefresh.base.OnRefreshListener
import qjh.rentme.Utility.PreferencesUtility

class RefreshListener(private val fragment: SettingsFragment,private val view_refresh_header:RefreshHeaderView) : OnRefreshListener {
    override fun onRefresh() {
        FirebaseFirestore.getInstance()
            .collection("USERS")
            .document(FirebaseAuth.getInstance().currentUser!!.uid)
            .collection("NUMFWER")
            .get()
            .addOnSuccessListener { queryDocumentSnapshots: QuerySnapshot? ->
                var sum = 0
                for (documentSnapshot in queryDocumentSnapshots!!.documents) {
                    val num =
                        documentSnapshot.getLong("num")
                    // A missing num counts as 0, so documents with num 3, absent and 4 give a sum
                    // of 7.
                    val myNum = num?.toInt() ?: 0
                    sum += myNum
                }
                // post queues the text change on the view's own thread.
                fragment.follower_number.post(Runnable { fragment.follower_number.text = sum.toString() })
                PreferencesUtility.followers = sum
            }
        FirebaseFirestore.getInstance()
            .collection("USERS")
            .document(FirebaseAuth.getInstance().currentUser!!.uid)
            .collection("NUMFING")
            .get()
            .addOnSuccessListener { queryDocumentSnapshots: QuerySnapshot? ->
                var sum = 0
                for (documentSnapshot in queryDocumentSnapshots!!.documents) {
                    val num =
                        documentSnapshot.getLong("num")
                    // toInt keeps only the low 32 bits, so a Long beyond the Int range is
                    // truncated.
                    val myNum = num?.toInt() ?: 0
                    sum += myNum
                }
                fragment.following_number.post(Runnable { fragment.following_number.text = sum.toString() })
                PreferencesUtility.following = sum
            }


        view_refresh_header.postDelayed(
            Runnable { view_refresh_header.stopRefresh() },
                2000L
        )
    }
}

/*
 * Shows one user's following or followers list from Firestore as a paged list. The FOLLOW_TYPE
 * extra picks the "FING" or "FWER" subcollection under the user document named by the ROOM_UID
 * extra. onCreate sets up the recycler view, the adapter and the refresh and load-more listeners,
 * then calls loadFollows(true) for the first page. loadFollows sorts by the time stamp "t", newest
 * first, ten entries at a time, and keeps last_time_stamp as the paging cursor that refresh and
 * load-more share. Tapping an entry reads that user's document and opens a BottomSheetProfile,
 * whose report choice comes back through onOptionClick.
 */
package qjh.rentme.Follow

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.todou.nestrefresh.LoadMoreFooterView
import com.todou.nestrefresh.RefreshHeaderView
import com.todou.nestrefresh.base.OnLoadMoreListener
import com.todou.nestrefresh.base.OnRefreshListener

import java.lang.ref.WeakReference
import java.util.ArrayList

import qjh.rentme.BottomSheet.BottomSheetProfile
import qjh.rentme.Enums.EnumsFollow
import qjh.rentme.R
import qjh.rentme.Rent.FollowAdapter
import qjh.rentme.Rent.FollowModel
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

class FollowActivity : AppCompatActivity(), BottomSheetProfile.BottomSheetListener {
    /**
     * Handles only the REPORT index, which opens the report dialog for the uid the bottom sheet
     * passes back; any other index does nothing.
     */
    override fun onOptionClick(index:Int,uid: String) {
        when(index){
            BottomSheetProfile.REPORT->{
                Utility.openReportDialog(uid,this@FollowActivity)
            }
        }
    }
    /**
     * Set from the ROOM_UID extra in onCreate and compared with the signed-in uid to tell whether
     * the shown list is the viewer's own.
     */
    lateinit var room_uid: String
    /**
     * Page size for each query; a load-more page that returns fewer entries than this turns
     * load-more off.
     */
    private val limit: Long = 10

    /**
     * Every use goes through get() with safe calls, so if the reference is ever cleared, the step
     * that needs the adapter is skipped instead of throwing.
     */
    lateinit var adapter: WeakReference<FollowAdapter>
    /**
     * Paging cursor: each query asks only for entries with t strictly before it. A refresh resets
     * it to now, and each page with results moves it to the oldest loaded entry's time.
     */
    private var last_time_stamp = Timestamp.now()
    /**
     * Index where the most recent load-more page starts in the adapter; stays null until a
     * load-more brings results, and is used to scroll there after the footer stops.
     */
    private var first: Int? = null
    var followType: Int = 0
    /**
     * Blocks overlapping profile lookups: set when a tap starts a Firestore read and cleared when
     * that read completes.
     */
    var isClick: Boolean = false

    companion object {
        private val TAG = "FollowActivity"
        val ROOM_UID = "ROOM_UID"
        val FOLLOW_TYPE = "FOLLOW_TYPE"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(qjh.rentme.R.layout.activity_follow)
        PreferencesUtility.init(this)
        // The !! throws if the activity is started without ROOM_UID; a missing FOLLOW_TYPE falls
        // back to 0.
        room_uid = intent.getStringExtra(ROOM_UID)!!
        followType = intent.getIntExtra(FOLLOW_TYPE, 0)


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        if (followType == EnumsFollow.FOLLOWING.type) {
            supportActionBar?.setTitle("Following")
        } else {
            supportActionBar?.setTitle("Followers")
        }

        findViewById<RecyclerView>(qjh.rentme.R.id.follow_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@FollowActivity)
        }
        findViewById<RecyclerView>(qjh.rentme.R.id.follow_recycler_view).apply {
            itemAnimator = DefaultItemAnimator()
        }
        findViewById<RecyclerView>(qjh.rentme.R.id.follow_recycler_view).apply {
            overScrollMode = View.OVER_SCROLL_ALWAYS
        }

        // This runs after the DefaultItemAnimator was set, so the list ends up with no item
        // animator.
        findViewById<RecyclerView>(qjh.rentme.R.id.follow_recycler_view).apply {
            itemAnimator = null
        }

        // The second argument is true only when the list belongs to the signed-in user; the !!
        // throws if nobody is signed in.
        adapter = WeakReference(
            FollowAdapter(this@FollowActivity,
                room_uid == FirebaseAuth.getInstance().currentUser!!.uid
                , followType)
        )
        findViewById<RecyclerView>(qjh.rentme.R.id.follow_recycler_view).adapter =
            adapter.get()
        findViewById<RecyclerView>(qjh.rentme.R.id.follow_recycler_view).setHasFixedSize(true)

        adapter.get()?.setOnItemClickListener(
            object : FollowAdapter.OnItemClickListener {

                override fun onItemClick(
                    follow_model: FollowModel
                ) {
                    // A second tap while a lookup is still pending only shows "Wait".
                    if (isClick) {
                        Toast.makeText(this@FollowActivity, "Wait", Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                    isClick = true
                    val weakFragmentManager = WeakReference(
                        supportFragmentManager
                    )
                    FirebaseFirestore.getInstance().collection("USERS")
                        .document(follow_model.uid).get()
                        .addOnCompleteListener {
                            // The complete listener runs on both success and failure, so the guard
                            // is cleared either way.
                            isClick = false
                        }.addOnSuccessListener {
                            val imageUrl = it.getString("u")
                            val username =
                                it.getString("um")
                                    ?: "opps error"

                            val name = it.getString("name")
                                ?: username
                            val bio = it.getString("pbio")

                            // The first boolean after the uid is true when the tapped user is the
                            // signed-in user. The one after bio is true only when the viewer is
                            // looking at their own followers list.
                            val profile =
                                BottomSheetProfile(
                                    false, follow_model.uid, follow_model.uid
                                            ==
                                            FirebaseAuth.getInstance().currentUser!!.uid
                                    , imageUrl, username, name, bio,
                                    room_uid == FirebaseAuth.getInstance().currentUser!!.uid
                                            && followType == EnumsFollow.FOLLOWERS.type
                                    , false
                                )

                            val profileReference = WeakReference(profile)
                            weakFragmentManager.get()?.let { fragmentManager ->
                                profileReference.get()
                                    ?.show(fragmentManager, "BottomSheetProfile")
                            }
                        }.addOnFailureListener {
                            Toast.makeText(
                                WeakReference(
                                    this@FollowActivity
                                ).get(),
                                "Error", Toast.LENGTH_LONG
                            )
                                .show()
                        }
                }
            })

        // Pull to refresh reloads the first page and hides the header after 2000 ms, whether or
        // not the query has finished by then.
        findViewById<RefreshHeaderView>(qjh.rentme.R.id.follow_view_refresh_header).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh() {
                loadFollows(true)

                WeakReference(findViewById<RefreshHeaderView>(qjh.rentme.R.id.follow_view_refresh_header)).get()?.postDelayed({
                    WeakReference(findViewById<RefreshHeaderView>(qjh.rentme.R.id.follow_view_refresh_header)).get()?.stopRefresh()
                }, 2000)
            }
        })

        // Load-more appends the next page; after 2000 ms it stops the footer and scrolls to the
        // start of the new page, if one was added.
        findViewById<LoadMoreFooterView>(qjh.rentme.R.id.view_footer).setOnLoadMoreListener(object :
            OnLoadMoreListener {
            override fun onLoadMore() {
                loadFollows(false)

                WeakReference(findViewById<LoadMoreFooterView>(qjh.rentme.R.id.view_footer)).get()?.postDelayed(
                    {
                        WeakReference(findViewById<LoadMoreFooterView>(qjh.rentme.R.id.view_footer)).get()?.stopLoadMore()

                        first?.let {
                            WeakReference(findViewById<RecyclerView>(qjh.rentme.R.id.follow_recycler_view)).get()?.scrollToPosition(
                                it
                            )
                        }
                    }, 2000
                )
            }
        })

        loadFollows(true)
    }

    // Loads the next page of entries older than the last loaded time stamp
    fun loadFollows(
        isTop: Boolean
    ) {
        // Any type other than FOLLOWING reads "FWER".
        val collection = if (followType == EnumsFollow.FOLLOWING.type) "FING"
        else "FWER"

        if (isTop) {
            last_time_stamp = Timestamp.now()
        }
        // Because the filter is strict, an entry whose t equals the cursor is not returned again
        // on the next page.
        FirebaseFirestore.getInstance().collection("USERS")
            .document(room_uid).collection(collection).whereLessThan(
                "t",
                last_time_stamp
            ).orderBy("t", Query.Direction.DESCENDING).limit(
                limit
            ).get().addOnSuccessListener { resultList ->
                resultList?.let { snapshot ->
                    val tempList: ArrayList<FollowModel> = arrayListOf()
                    snapshot.let { followersList ->

                        for (doc in followersList.documents) {
                            val uid = doc.id


                            // An entry without t is given the current time.
                            val time =
                                doc.getTimestamp("t")
                                    ?: Timestamp.now()

                            // Only uid and time are filled here; the other model fields stay null.
                            tempList.add(FollowModel(uid,null,time,null,null))

                        }
                    }



                    if (isTop) {
                        // A refresh starts the paging over, so load-more is on again.
                        WeakReference(findViewById<LoadMoreFooterView>(qjh.rentme.R.id.view_footer)).get()?.setHasMore(true)
                        // A refresh replaces the whole list with the new page, so the whole
                        // adapter is redrawn.
                        adapter.get()?.dataSet?.clear()

                        adapter.get()?.dataSet?.addAll(tempList)
                        adapter.get()?.notifyDataSetChanged()
                        adapter.get()?.let { followAdapter ->
                            if (followAdapter.dataSet?.size == 0) {
                                findViewById<RefreshHeaderView>(qjh.rentme.R.id.follow_view_refresh_header).stopRefresh()
                                findViewById<RelativeLayout>(qjh.rentme.R.id.empty_info_layout).visibility =
                                    View.VISIBLE
                                findViewById<TextView>(qjh.rentme.R.id.empty_info_text_view)
                                    .text = if (followType == EnumsFollow.FOLLOWING.type)
                                    "Not following anybody"
                                else
                                    "Not followed by anybody"
                                return@addOnSuccessListener
                            }
                        }
                        findViewById<RelativeLayout>(qjh.rentme.R.id.empty_info_layout).visibility = View.GONE
                        // The results are newest first, so the last item holds the oldest time and
                        // becomes the cursor for the next page.
                        last_time_stamp =
                            adapter.get()?.dataSet?.last()?.time_stamp ?: Timestamp.now()
                    } else {
                        // An empty load-more page changes neither the list, first nor the cursor.
                        if (tempList.size != 0) {
                            // first is the size before the append: with 10 items shown and 10 new
                            // ones, first is 10 and positions 10 to 19 are reported as inserted.
                            first = adapter.get()?.dataSet?.size
                            adapter.get()?.dataSet?.addAll(tempList)
                            adapter.get()?.notifyItemRangeInserted(
                                first!!,
                                tempList.size
                            )
                            last_time_stamp =
                                adapter.get()?.dataSet?.last()?.time_stamp
                                    ?: Timestamp.now()
                        }

                        // For example, a load-more that returns 4 entries (fewer than 10) tells
                        // the footer there are no more pages. Only this branch turns it off; a
                        // refresh turns it on again.
                        if(tempList.size<limit){
                            WeakReference(findViewById<LoadMoreFooterView>(qjh.rentme.R.id.view_footer)).get()?.setHasMore(
                                false
                            )
                        }
                    }
                }
            }
    }

    /**
     * The up arrow in the action bar acts like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}

/*
 * Shows a two-column grid of explore entries read from Firestore, newest first, one page at a
 * time. onCreate builds the grid, attaches a scroll listener and loads the first page. Reaching
 * the bottom of the list loads the next page, and the refresh menu action starts again from the
 * current time. getPost does all the loading: a top load clears the adapter and puts advertisement
 * documents ahead of the first page of user documents, while later pages append only user
 * documents. Two fields are shared between loads: last_time_stamp is the paging cursor, and
 * isLoading stops loads from overlapping.
 */
package qjh.rentme.Rent

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import java.util.Date

import kotlinx.android.synthetic.main.activity_explore.*

import qjh.rentme.Enums.EnumsExplore
import qjh.rentme.Enums.EnumsProfessional
import qjh.rentme.R
import qjh.rentme.SpacesItemDecoration
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

class ExploreActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onCreate before the first getPost call, which reads it.
     */
    lateinit var db: FirebaseFirestore
    lateinit var layoutManager: GridLayoutManager
    lateinit var adapter: PostAdapter
    /**
     * Page size for the USERS query. The ADV query on a top load has no limit.
     */
    val limit: Int = 20
    /**
     * Paging cursor. Each query asks only for documents with "t" before this value, and each
     * successful page moves it to the "t" of that page's last (oldest) document. If a page comes
     * back empty it stays the same, so the next bottom-scroll asks for the same range again.
     */
    private var last_time_stamp: Timestamp = Timestamp.now()
    private var isClicked = false
    /**
     * Set when a load starts and cleared when its final query completes. While it is set, getPost
     * returns at once.
     */
    var isLoading = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore)
        PreferencesUtility.init(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle(R.string.rent)
        db = FirebaseFirestore.getInstance()

        layoutManager = GridLayoutManager(this, 2)
        adapter = PostAdapter()
        // Every position takes one span out of two, so each item fills one column, and with a
        // vertical grid even indices sit in the left column.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
        val spacing = resources.getDimensionPixelSize(R.dimen.grid_layout_margin)
        mRecyclerView.addItemDecoration(SpacesItemDecoration(spacing))
        mRecyclerView.adapter = adapter
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // canScrollVertically(1) is false once the list cannot move further down. This
                // fires on every scroll event at the bottom, so duplicate requests are stopped
                // only by the isLoading check in getPost.
                if (!recyclerView.canScrollVertically(1)) {
                    getPost(isTop = false)
                }
            }
        })
        // Initial load. last_time_stamp still holds the activity's creation time here.
        getPost(isTop = true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_explore, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_refresh -> {
                // A menu refresh goes through the same path as a pull-to-refresh callback.
                onRefresh()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Makes the action bar's up arrow act like the back button.
        onBackPressed()
        return true
    }

    /**
     * Loads one page into the adapter. With isTop true, the adapter is emptied and the ADV
     * collection is read first. The USERS query runs after it whether or not the ADV query
     * succeeded. With isTop false, only the next USERS page is read and appended. In both cases
     * results go through the same skip and reorder rules before reaching the adapter.
     */
    private fun getPost(isTop: Boolean) {

        // The flag is checked and set before any query, so a scroll event that arrives while a
        // request is in flight does nothing.
        if (isLoading) {
            return
        } else {
            isLoading = true
        }

        val collectionRef: CollectionReference = db.collection("USERS")
        // Only documents older than last_time_stamp with "a" equal to true are read;
        // last_time_stamp is reset by onRefresh and moves to the oldest document of each page.
        val query = collectionRef.whereLessThan("t", last_time_stamp).whereEqualTo("a", true)

        // The adapter is cleared before the network calls, so the grid stays empty until both
        // queries finish.
        if (isTop) {
            adapter.dataSet.clear()
            adapter.notifyDataSetChanged()
            adapter.dataSet.addAll(ArrayList<ExploreModel>())
            val dataSetAdvs = ArrayList<ExploreModel>()
            var dataSetModels = ArrayList<ExploreModel>()
            //query Advertisements
            db.collection("ADV").whereLessThan("t", last_time_stamp).orderBy("t", Query.Direction.DESCENDING).get().addOnCompleteListener(object : OnCompleteListener<QuerySnapshot?> {
                override fun onComplete(task: Task<QuerySnapshot?>) {
                    if (task.isSuccessful && task.result != null)
                        for (documentSnapshot in task.result!!) {
                            val m_title = documentSnapshot.getString("title") ?: ""
                            val m_desc = documentSnapshot.getString("description") ?: ""
                            val m_timestamp = documentSnapshot.getTimestamp("t") ?: Timestamp.now()
                            // When "ty" is missing, an ad gets the advertisement type. Its other
                            // fields fall back to empty values, and the document id is used as
                            // uid.
                            val m_type = documentSnapshot.getLong("ty")?.toInt() ?: EnumsExplore.ADVERTISEMENT.type
                            val docId = documentSnapshot.id
                            val item = ExploreModel(
                                category = 0,
                                type = m_type,
                                uid = docId,
                                name = m_title,
                                about_me = m_desc,
                                username = "",
                                price = 0,
                                image_urls = arrayListOf<String>(),
                                time_stamp = m_timestamp
                            )
                            dataSetAdvs.add(item)
                        }
                    // Chained inside the ADV callback so that ads are always collected before user
                    // documents are added.
                    query.orderBy("t", Query.Direction.DESCENDING).limit(limit.toLong()).get().addOnCompleteListener(object : OnCompleteListener<QuerySnapshot?> {
                        override fun onComplete(task: Task<QuerySnapshot?>) {
                            // Cleared first thing, so a failed top load can be retried by
                            // refreshing or scrolling.
                            isLoading = false
                            if (task.isSuccessful && task.result != null) {
                                Log.d(TAG, "getting explore documents successfully " + task.result!!.size().toString())
                                for (document in task.result!!) {
                                    val categories = document.get("cat") as? List<*>
                                    val type = document.getLong("ty")?.toInt() ?: EnumsExplore.VERSION_0.type
                                    val user_id = document.getString("uid")
                                    val nickname = document.getString("nick") ?: ""
                                    val bio = document.getString("bio") ?: ""
                                    val username = document.getString("um") ?: "error"
                                    val time_stamp = document.getTimestamp("t") ?: Timestamp.now()
                                    // Documents without a "urls" array or a "pr" number are
                                    // skipped entirely.
                                    val images_url = document.get("urls") as? ArrayList<*>
                                        ?: continue

                                    val price = document.getLong("pr") ?: continue

                                    val video = document.get("video") as? ArrayList<*>
                                    val views = document.getLong("vws")?.toInt() ?: 0

                                    /*
                                     * just filter the models
                                     */
                                    val profession = (categories?.firstOrNull() as Long?)?.toInt() ?: EnumsProfessional.DATING.type

                                    val item = Utility.convertDocToExploreModel(
                                        category = profession,
                                        type = type,
                                        title = nickname,
                                        about_me = bio,
                                        info = "",
                                        price = price,
                                        time_stamp = time_stamp,
                                        image_urls = images_url as ArrayList<String>,
                                        uid = user_id!!,
                                        video_urls = video as ArrayList<String>?,
                                        username = username,
                                        number_of_views = views
                                    ) ?: continue

                                    // A non-MODEL item is appended, except when the list is empty.
                                    // A MODEL item, or the first item, goes through the parity
                                    // rule below.
                                    if (item.category != EnumsProfessional.MODEL.type && (dataSetModels.size != 0)){
                                        dataSetModels.add(item)
                                    } else {
                                        /*
                                         * i am in case of every second position just interchage between the positions
                                         */
                                        if ((dataSetModels.size + 1) % 2 == 0) {
                                            val i = dataSetModels.last()
                                            dataSetModels[dataSetModels.lastIndex] = item
                                            dataSetModels.add(i)
                                        } else dataSetModels.add(item)
                                    }

                                }
                                /*
                                 * once list of models is down add list to list of advs-> which will be put to adapter
                                 */
                                dataSetAdvs.addAll(dataSetModels)
                                // Results are ordered by "t" descending, so the last document is
                                // the oldest one and becomes the cursor for the next page.
                                task.result!!.documents.lastOrNull()?.getTimestamp("t")?.let { last_time_stamp = it }
                                // Ads come first, then the reordered user items. The parity
                                // placement above counts positions within the user list only.
                                adapter.dataSet.addAll(dataSetAdvs)
                                adapter.notifyDataSetChanged()
                                Log.d(TAG, "adapter size: ${adapter.dataSet.size}")
                            } else {
                                // Only the USERS query failure is shown to the user. A failed ADV
                                // query just contributes no ads.
                                Toast.makeText(applicationContext, "Try again!", Toast.LENGTH_LONG).show()
                                Log.d(TAG, "Error getting explore documents: ", task.exception)
                            }
                        }
                    })
                }
            })
        } else {
            query.orderBy("t", Query.Direction.DESCENDING).limit(limit.toLong()).get().addOnCompleteListener(object : OnCompleteListener<QuerySnapshot?> {
                override fun onComplete(task: Task<QuerySnapshot?>) {

                    // Only successful pages update the cursor. On failure the cursor is left where
                    // it was.
                    if (task.isSuccessful && task.result != null) {
                        // The flag is cleared on success here and on failure below, so a failed
                        // page load can be retried.
                        isLoading = false
                        val dataSet = ArrayList<ExploreModel>()
                        for (document in task.result!!) {
                            val type = document.getLong("ty")?.toInt() ?: EnumsExplore.VERSION_0.type
                            // Only VERSION_0 documents are parsed. Advertisements are skipped, and
                            // any other "ty" value matches no branch, so nothing is added for it.
                            when (type) {
                                EnumsExplore.VERSION_0.type -> {
                                    val categories = document.get("cat") as? List<*>
                                    val user_id = document.getString("uid")
                                    val nickname = document.getString("nick") ?: ""
                                    val bio = document.getString("bio") ?: ""
                                    val username = document.getString("um") ?: "error"
                                    val time_stamp = document.getTimestamp("t") ?: Timestamp.now()
                                    val images_url = document.get("urls") as? ArrayList<*>
                                        ?: continue

                                    val price = document.getLong("pr") ?: continue

                                    val views = document.get("vws") as? ArrayList<*>
                                    val video = document.get("video") as? ArrayList<*>
                                    // The view count comes from "vws" read as a number. A missing
                                    // value becomes 0.
                                    val row_views = document.getLong("vws")?.toInt() ?: 0

                                    /*
                                     * just filter the models
                                     */
                                    val profession = (categories?.firstOrNull() as Long?)?.toInt() ?: EnumsProfessional.DATING.type

                                    val item = Utility.convertDocToExploreModel(
                                        category = profession,
                                        type = type,
                                        title = nickname,
                                        about_me = bio,
                                        info = "",
                                        price = price,
                                        time_stamp = time_stamp,
                                        image_urls = images_url as ArrayList<String>,
                                        uid = user_id!!,
                                        video_urls = video as ArrayList<String>?,
                                        username = username,
                                        number_of_views = row_views
                                    ) ?: continue

                                    /*
                                     * i am in case of every second position just interchage between the positions
                                     */
                                    if (item.category != EnumsProfessional.MODEL.type && (dataSet.size != 0)) dataSet.add(item)
                                    else {
                                        // Same parity rule as on a top load, but applied to the
                                        // new page on its own. Positions are counted from the
                                        // start of this page, not from the start of the adapter.
                                        if ((dataSet.size + 1) % 2 == 0) {
                                            val i = dataSet.last()
                                            dataSet[dataSet.lastIndex] = item
                                            dataSet.add(i)
                                        } else dataSet.add(item)
                                    }

                                }
                                EnumsExplore.ADVERTISEMENT.type -> {
                                    continue
                                }
                            }
                        }

                        // The insert position is read before addAll, so notifyItemRangeInserted
                        // covers exactly the new items. For example, 20 existing items plus 15 new
                        // ones notifies positions 20 to 34.
                        val position = adapter.dataSet.size
                        adapter.dataSet.addAll(dataSet)
                        adapter.notifyItemRangeInserted(position, dataSet.size)
                        task.result!!.documents.lastOrNull()?.getTimestamp("t")?.let { last_time_stamp = it }
                    } else {
                        // A failed page shows no toast. It is only logged, and clearing the flag
                        // lets the next bottom-scroll try again.
                        isLoading = false
                        Log.d(TAG, "Error getting documents: ", task.exception)
                    }
                }
            })
        }
    }

    override fun onRefresh() {
        // Moves the cursor back to the present so the top load reads the newest ads and users
        // again.
        last_time_stamp = Timestamp(Date())
        // If a load is still running, getPost returns at once. In that case this refresh only
        // changes the cursor and reloads nothing.
        getPost(true)
        Log.d(TAG, "On refresh")
    }

    companion object {
        var TAG: String = "ExploreActivity"
    }
}

/*
 * Shows a two-column grid of listings built from three Firestore collections: ADV for
 * advertisements, USERS for profiles with "a" set to true, and LIVE for live streams. A top load
 * (getLivePost) clears the list and runs the ADV query, then the USERS query, then hands both
 * result lists to getLiveStreamingVideo. That last step adds the streams, puts everything in its
 * final order and refreshes the adapter once. Pull-to-refresh resets the shared cursor
 * last_time_stamp to now and starts a top load, while the load-more footer pages only older LIVE
 * documents from that cursor. The isLoading flag stops a refresh or load-more from starting while
 * one of these chains is running. The inflated view is cached in v and handed back on later
 * onCreateView calls, so the list and its data outlive view recreation.
 */
package qjh.rentme.Fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.todou.nestrefresh.LoadMoreFooterView
import com.todou.nestrefresh.RefreshHeaderView
import com.todou.nestrefresh.base.OnLoadMoreListener
import com.todou.nestrefresh.base.OnRefreshListener

import qjh.rentme.Enums.EnumsExplore
import qjh.rentme.Enums.EnumsLivestream
import qjh.rentme.Enums.EnumsProfessional
import qjh.rentme.R
import qjh.rentme.Rent.ExploreModel
import qjh.rentme.Rent.LiveStreamingModel
import qjh.rentme.Rent.PostAdapter
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility
import qjh.udkmeidku.Explore.GridSpacingItemDecoration

class RentFragment : Fragment() {

    /**
     * Set in onAttach and used for the grid layout manager and to set up PreferencesUtility.
     */
    lateinit var myContext: Context
    /**
     * The adapter's dataSet holds ExploreModel entries for ads and users and LiveStreamingModel
     * entries for streams. Every query callback here edits adapter.dataSet directly and then
     * notifies the adapter itself.
     */
    lateinit var adapter: PostAdapter
    lateinit var db: FirebaseFirestore
    /**
     * Page size for the USERS and LIVE queries. The ADV query has no limit.
     */
    private val limit: Int = 20
    /**
     * Every query asks only for documents with t strictly below this value. It starts at the
     * fragment's creation time, is reset to now on refresh, and after each LIVE result moves to
     * the time of the last stream in the list.
     */
    private var last_time_stamp = com.google.firebase.Timestamp.now()
    /**
     * Set before a query chain starts and cleared in its final callback. A refresh while it is set
     * makes getLivePost return at once, and a load-more while it is set issues no query.
     */
    private var isLoading = false
    lateinit var layoutManager: GridLayoutManager
    /**
     * Guards the initial top load in onCreateView so it runs once for this fragment instance.
     */
    var once = false // get posts only 1 time
    /**
     * Root view kept across view recreation. It is never set back to null, so every later
     * onCreateView returns this same view.
     */
    private var v: View? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        myContext = context
        PreferencesUtility.init(myContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A view can have only one parent, so the cached view must be detached from its old
        // container before being returned. This path sets up no listeners and starts no load, so
        // the list keeps its current items.
        if (v != null) {
            (v?.parent as? ViewGroup)?.removeView(v)
            return v
        }

        v = inflater.inflate(R.layout.activity_explore, container, false)
        val recyclerView: RecyclerView = v!!.findViewById(R.id.explore_recycler_view)
        setHasOptionsMenu(true)

        db = FirebaseFirestore.getInstance()

        // Rent Recycler View
        layoutManager = GridLayoutManager(myContext, 2)
        // Ad entries and MODEL-category entries fill a whole row by taking both columns. Other
        // user entries, and entries that are not ExploreModel such as live streams, take one
        // column. adapter is read here only at layout time, after it has been assigned below.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {

                if (adapter.dataSet[position] is ExploreModel) {
                    val postModel = adapter.dataSet[position] as ExploreModel
                    val type = postModel.type
                    val category = postModel.category

                    if (type == EnumsExplore.ADVERTISEMENT.type) {
                        return 2
                    } else if (category == EnumsProfessional.MODEL.type) {
                        return 2
                    }
                }
                return 1
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS

        // getDimensionPixelSize returns pixels. spanCount has to match the layout manager's two
        // columns, or the spacing would be worked out for the wrong column count.
        val gridSpacingDp = resources.getDimensionPixelSize(R.dimen.grid_layout_margin)
        recyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                spanCount = 2,
                spacing = gridSpacingDp,
                includeEdge = true
            )
        )

        // Created after the span lookup has been defined but before any layout pass, which is the
        // first time the lookup reads adapter.dataSet.
        adapter = PostAdapter()
        recyclerView.adapter = adapter

        // The cursor is reset before getLivePost, so the ADV, USERS and LIVE queries of the top
        // load all start from the newest documents. The header stops after a fixed 2000 ms, not
        // when the queries finish.
        v?.findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header)?.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                last_time_stamp = com.google.firebase.Timestamp.now()
                getLivePost()
                v?.findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header)?.postDelayed({
                    v?.findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header)?.stopRefresh()
                }, 2000)
            }
        })

        // Load-more pages only the LIVE collection, so ads and users never get a second page.
        // isLoading is set here because getLiveStreamingVideo does not check it, and that method's
        // callback clears it. The footer spinner also stops after a fixed 2000 ms.
        v?.findViewById<LoadMoreFooterView>(R.id.rent_view_footer)?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                if (!isLoading) {
                    isLoading = true
                    getLiveStreamingVideo(false)
                }
                v?.findViewById<LoadMoreFooterView>(R.id.rent_view_footer)?.postDelayed({
                    v?.findViewById<LoadMoreFooterView>(R.id.rent_view_footer)?.stopLoadMore()
                }, 2000)
            }
        })
        // The first top load is started from here. Later calls return early through the
        // cached-view branch above.
        if (once == false) {
            once = true
            getLivePost()
        }
        return v
    }

    /**
     * All the work is inside the isTop branch. It fetches ADV and then USERS and appends the ads
     * in query order, newest first, followed by the users. Unlike getLivePost, it queries no live
     * streams and does not reverse the ads. isLoading is cleared only in the USERS callback.
     */
    private fun getPost(isTop: Boolean) {
        if (isLoading)
            return
        isLoading = true

        val collectionRef = db.collection("USERS")
        val queryRef = collectionRef
            .whereLessThan("t", last_time_stamp)
            .whereEqualTo("a", true)

        if (isTop) {
            val dataSet = ArrayList<ExploreModel>()
            // The list is cleared without a notify. The adapter hears of the change only at the
            // notifyDataSetChanged after the USERS query succeeds.
            adapter.dataSet.clear()
            adapter.dataSet.addAll(dataSet)

            // Division 1 and 2.
            val dataSetAdvs = ArrayList<ExploreModel>()
            val dataSetModels = ArrayList<ExploreModel>()

            // Advertisement
            db.collection("ADV")
                .whereLessThan("t", last_time_stamp)
                .orderBy("t", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null) {

                        // bound result
                        for (document in task.result!!) {

                            val title: String = document.getString("title") ?: ""
                            val description: String = document.getString("description") ?: ""
                            val timeStamp: com.google.firebase.Timestamp =
                                document.getTimestamp("t") ?: com.google.firebase.Timestamp.now()
                            val type: Int =
                                document.getLong("ty")?.toInt() ?: EnumsExplore.ADVERTISEMENT.type

                            val exploreModel = ExploreModel(
                                type = type,
                                uid = document.id,
                                name = title,
                                about_me = description,
                                time_stamp = timeStamp,
                                image_urls = ArrayList()
                            )
                            dataSetAdvs.add(exploreModel)
                        }
                    }

                    // Runs whether or not the ADV read succeeded, because it sits outside the
                    // success check. A failed ADV read leaves dataSetAdvs empty, and the grid
                    // shows users only.
                    queryRef
                        .orderBy("t", Query.Direction.DESCENDING)
                        .limit(limit.toLong())
                        .get()
                        .addOnCompleteListener { task ->
                            isLoading = false
                            if (task.isSuccessful && task.result != null) {
                                Log.d(TAG, "getting explore documents successfully ${task.result!!.size()}")

                                for (document in task.result!!) {

                                    // Only the first value of "cat" decides the category. A
                                    // missing or empty list falls back to DATING.
                                    val category: List<Long>? = document.get("cat") as? List<Long>
                                    val type: Int =
                                        document.getLong("ty")?.toInt() ?: EnumsExplore.VERSION_0.type

                                    val docId = document.getString("uid")
                                    val nickName: String = document.getString("nick") ?: ""
                                    val bio: String = document.getString("bio") ?: ""
                                    // A document without "pr", or without "urls" as a list, is
                                    // skipped by continue. A missing "t" falls back to the current
                                    // time, and a missing "vws" counts as 0 views.
                                    val price: Long = document.getLong("pr") ?: continue
                                    val username: String = document.getString("um") ?: "error"

                                    val timeStamp: com.google.firebase.Timestamp =
                                        document.getTimestamp("t") ?: com.google.firebase.Timestamp.now()

                                    val image_url: ArrayList<String> =
                                        document.get("urls") as? ArrayList<String> ?: continue

                                    val video_url: ArrayList<String>? = document.get("video") as? ArrayList<String>
                                    val vw = document.getLong("vws")?.toInt() ?: 0

                                    val firstCategory: Long? = category?.firstOrNull()

                                    val convertModel: ExploreModel? =
                                        Utility.convertDocToExploreModel(
                                            category =  firstCategory?.toInt() ?: EnumsProfessional.DATING.type ,
                                            type = type,
                                            uid = docId!!,
                                            title = nickName,
                                            about_me = bio,
                                            info = "",
                                            username = username,
                                            price = price,
                                            time_stamp = timeStamp,
                                            image_urls = image_url,
                                            video_urls = video_url,
                                            number_of_views = vw)
                                    if (convertModel != null) {
                                        // Same reordering as in getLivePost. For example, [A, B]
                                        // plus a MODEL entry M gives (2 + 1) % 2 = 1, so no swap
                                        // happens and M is simply appended: [A, B, M].
                                        if (convertModel.category == EnumsProfessional.MODEL.type ||
                                            dataSetModels.size == 0) {
                                            if ((dataSetModels.size + 1) % 2 == 0) {
                                                val tmp  = dataSetModels.last()
                                                dataSetModels[dataSetModels.lastIndex] = convertModel
                                                dataSetModels.add(tmp)
                                            } else {
                                                dataSetModels.add(convertModel)
                                            }
                                        }
                                        else dataSetModels.add(convertModel)
                                    }
                                }
                                // Final order is ads first, then users, appended after whatever
                                // adapter.dataSet already holds.
                                dataSetAdvs.addAll(dataSetModels)
                                adapter.dataSet.addAll(dataSetAdvs)
                                adapter.notifyDataSetChanged()

                                Log.d(TAG, "adapter size: ${adapter.dataSet.size}")
                            } else {
                                // On failure nothing is added back, so the list stays cleared.
                                Toast.makeText(
                                    activity,
                                    "Try again!",
                                    Toast.LENGTH_LONG
                                ).show()
                                Log.d(TAG, "Error getting explore documents: ", task.exception)
                            }
                        }
                }
        }
    }

    /**
     * Top load. The adapter is cleared and notified at once, so the grid empties while the three
     * queries run.
     */
    private fun getLivePost() {
        if (isLoading)
            return
        isLoading = true

        val dataSetAdvs = ArrayList<ExploreModel>() // ADV
        val dataSetModels = ArrayList<ExploreModel>() // Model
        adapter.dataSet.clear() // clear ALL.
        adapter.notifyDataSetChanged()

        // All ads older than the cursor are read, newest first. Only a top load fetches them.
        db.collection("ADV")
            .whereLessThan("t", last_time_stamp)
            .orderBy("t", Query.Direction.DESCENDING)
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {

                    // Ads become ExploreModel entries with an empty image list. "ty" defaults to
                    // ADVERTISEMENT, so an ad without it takes a full row.
                    for (document in task.result!!) {

                            val title: String = document.getString("title") ?: ""
                            val description: String = document.getString("description") ?: ""
                            val timeStamp: com.google.firebase.Timestamp =
                                document.getTimestamp("t") ?: com.google.firebase.Timestamp.now()
                            val type: Int =
                                document.getLong("ty")?.toInt() ?: EnumsExplore.ADVERTISEMENT.type

                            val exploreModel = ExploreModel(
                                type = type,
                                uid = document.id,
                                name = title,
                                about_me = description,
                                time_stamp = timeStamp,
                                image_urls = ArrayList()
                            )
                            dataSetAdvs.add(exploreModel)
                    }
                    // Reads one page of 20 newest profiles with "a" set to true and t below the
                    // cursor.
                    db.collection("USERS")
                        .whereLessThan("t", last_time_stamp)
                        .whereEqualTo("a", true)
                        .orderBy("t", Query.Direction.DESCENDING)
                        .limit(limit.toLong())
                        .get()
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful && task.result != null) {
                                // Only the success branch parses documents. A failed USERS read
                                // logs nothing here and still goes on to getLiveStreamingVideo
                                // below with an empty dataSetModels.
                                Log.d(TAG, "getting explore documents successfully ${task.result!!.size()}")

                                for (document in task.result!!) {
                                    val category: List<Long>? = document.get("cat") as? List<Long>
                                    val type: Int =
                                        document.getLong("ty")?.toInt() ?: EnumsExplore.VERSION_0.type

                                    val docId = document.getString("uid")
                                    val nickName: String = document.getString("nick") ?: ""
                                    val bio: String = document.getString("bio") ?: ""
                                    // A document is skipped without "pr" or without "urls" as a
                                    // list. Missing text fields become empty strings, and a
                                    // missing "um" becomes "error".
                                    val price: Long = document.getLong("pr") ?: continue
                                    val username: String = document.getString("um") ?: "error"

                                    val timeStamp: com.google.firebase.Timestamp =
                                        document.getTimestamp("t") ?: com.google.firebase.Timestamp.now()

                                    val image_url: ArrayList<String> =
                                        document.get("urls") as? ArrayList<String> ?: continue

                                    val video_url: ArrayList<String>? = document.get("video") as? ArrayList<String>
                                    val vw = document.getLong("vws")?.toInt() ?: 0

                                    // Only the first category is used. A missing or empty list
                                    // falls back to DATING.
                                    val firstCategory: Long? = category?.firstOrNull()

                                    val convertModel: ExploreModel? =
                                        Utility.convertDocToExploreModel(
                                            category =  firstCategory?.toInt() ?: EnumsProfessional.DATING.type ,
                                            type = type,
                                            uid = docId!!,
                                            title = nickName,
                                            about_me = bio,
                                            info = "",
                                            username = username,
                                            price = price,
                                            time_stamp = timeStamp,
                                            image_urls = image_url,
                                            video_urls = video_url,
                                            number_of_views = vw)
                                    // The first entry, and every MODEL entry, goes through this
                                    // branch. When dataSetModels already has an odd size, the new entry
                                    // takes the last slot and the old last item moves after it.
                                    // For example, [A] plus M gives [M, A], and [M, A, B] plus M2
                                    // gives [M, A, M2, B].
                                    if (convertModel != null) {
                                        if (convertModel.category == EnumsProfessional.MODEL.type ||
                                            dataSetModels.size == 0) {
                                            if ((dataSetModels.size + 1) % 2 == 0) {
                                                val tmp  = dataSetModels.last()
                                                dataSetModels[dataSetModels.lastIndex] = convertModel
                                                dataSetModels.add(tmp)
                                            } else {
                                                dataSetModels.add(convertModel)
                                            }
                                        }
                                        else dataSetModels.add(convertModel)
                                    }
                                }
                            }
                            // This call also clears isLoading. dataSetAdvs and dataSetModels are handed
                            // over so all three sources are shown by a single
                            // notifyDataSetChanged.
                            getLiveStreamingVideo(true, dataSetAdvs, dataSetModels)
                        }
                } else {
                    // A failed ADV read ends the chain here. isLoading is cleared, the list stays
                    // empty, and USERS and LIVE are not queried.
                    isLoading = false
                    Toast.makeText(activity, "Try again!", Toast.LENGTH_LONG).show()
                    Log.d(TAG, "Error getting advertisement documents: ", task.exception)
                }
            }
    }

    /**
     * This is the last step of a top load, with isTop true and both lists passed in. It is also
     * the load-more page, with isTop false and both lists left null. It issues no isLoading check
     * of its own.
     */
    fun getLiveStreamingVideo(isTop: Boolean,dataSetAdvs: ArrayList<ExploreModel>? = null, dataSetModels: ArrayList<ExploreModel>? = null) {
        val collectionRef = db.collection("LIVE")
        val queryRef = collectionRef
            .whereLessThan("t", last_time_stamp)

        queryRef
            .orderBy("t", Query.Direction.DESCENDING)
            .limit(limit.toLong())
            .get()
            .addOnCompleteListener { task ->
                isLoading = false
                // isLoading is cleared before the success check, so a failed page also frees the
                // guard for the next refresh or load-more.
                if (task.isSuccessful && task.result != null) {
                    Log.d(TAG, "getting LIVE documents successfully ${task.result!!.size()}")

                    // The list size before this page is kept so that load-more can report only the
                    // newly appended range.
                    val sizeBefore = adapter.dataSet.size
                    for (document in task.result!!) {

                        // A stream document is skipped without "chid", "t" or "u". "ver" defaults
                        // to SIAM_DIU, and "g" may stay null.
                        val ver: Int =
                            document.getLong("ver")?.toInt() ?: EnumsLivestream.SIAM_DIU.type
                        val docId: String = document.id
                        val channelId: String = document.getString("chid") ?: continue
                        val time: com.google.firebase.Timestamp = document.getTimestamp("t")
                            ?: continue
                        val host: String = document.getString("u") ?: continue
                        val gift: String? = document.getString("g")
                        // Every stream gets the LIVE_STREAM type, whatever the document holds.
                        val type: Int = EnumsExplore.LIVE_STREAM.type

                        adapter.dataSet.add(
                            LiveStreamingModel(
                                ver,
                                type,
                                docId,
                                channelId,
                                host,
                                time,
                                gift
                            )
                        )
                    }

                    // Final top-load order is the ads (reversed), then the streams from this
                    // query, then the users. The header notifies the adapter only once, at the
                    // end.
                    if (isTop) {
                        // A top load starts the paging again, even after an empty page ended it.
                        view?.findViewById<LoadMoreFooterView>(R.id.rent_view_footer)?.setHasMore(true)
                        if (dataSetAdvs != null) {
                            for (ep in dataSetAdvs)
                                // Inserting each item at 0 reverses dataSetAdvs. For example, [a3,
                                // a2, a1] from the query becomes a1, a2, a3 at the top.
                                adapter.dataSet.add(0, ep)
                        }
                        // Users are appended after the streams, so they come last in the grid.
                        if (dataSetModels != null)
                            adapter.dataSet.addAll(dataSetModels)
                        // A full refresh is used because the list was cleared and rebuilt in a new
                        // order, not only appended to.
                        adapter.notifyDataSetChanged()
                    } else {
                        if (task.result!!.size() != 0) {
                            // The inserted range covers the streams actually added, skipped
                            // documents left out. For example, 20 items plus 10 added gives 10 at
                            // 20.
                            adapter.notifyItemRangeInserted(sizeBefore, adapter.dataSet.size - sizeBefore)
                            // The footer keeps offering more while the last page was non-empty,
                            // and an empty page turns it off. The view is gone if the user has
                            // left meanwhile.
                            view?.findViewById<LoadMoreFooterView>(R.id.rent_view_footer)?.setHasMore(true)
                        }
                        else {
                            // Setting this to false disables the footer's load-more until the next
                            // top load sets it back to true.
                            view?.findViewById<LoadMoreFooterView>(R.id.rent_view_footer)?.setHasMore(false)
                        }
                    }

                    // The cursor moves to the last live stream in the list, even when user
                    // entries are appended after it on a top load, so load-more asks only for
                    // older streams.
                    if (adapter.dataSet.size != 0) {
                        // Example: streams at t = 50 and t = 40 leave the cursor at 40, and the
                        // next load-more asks for t < 40. If the list holds no stream, the cursor
                        // keeps its value, so after a refresh with no streams it stays at the
                        // refresh time.
                        val lastEp = adapter.dataSet.lastOrNull { it is LiveStreamingModel }
                        (lastEp as? LiveStreamingModel)?.let { lastLivestream ->
                            last_time_stamp = lastLivestream.time_stamp
                        }
                    }
                } else {
                    // On a top load, dataSetAdvs and dataSetModels are dropped here. The list
                    // stays empty after getLivePost cleared it.
                    Toast.makeText(
                        activity,
                        "Try again!",
                        Toast.LENGTH_LONG
                    ).show()
                    Log.d(TAG, "Error getting live streaming documents: ", task.exception)
                }
            }
    }

    companion object {
        /**
         * Tag for every Log call in this fragment.
         */
        val TAG = "RentFrag"

        /**
         * Passes no arguments and is the same as calling the constructor.
         */
        fun newInstance(): RentFragment {
            return RentFragment()
        }
    }

}

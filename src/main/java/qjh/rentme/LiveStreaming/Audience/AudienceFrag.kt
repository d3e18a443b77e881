/*
 * Shows the live stream's audience as a horizontal strip of profile images, read from the AUD
 * subcollection under the broadcaster's LIVE document and ordered by field t, newest first.
 * onAttach must run before onCreateView, because the view setup reads the stored context and the
 * host must implement AudFragListener; a tap on an item passes the member's uid to that host.
 * onCreateView registers a snapshot listener whose first result fills the first page and whose
 * later results insert or remove single members, while getMoreAudience fetches older pages once
 * the strip is scrolled to its end. Both paths share the adapter's dataSet, last_time_stamp as the
 * paging cursor, and initial_count as the gate that allows paging.
 */
package qjh.rentme.LiveStreaming.Audience

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.fragment_audience.view.*
import qjh.rentme.LiveStreaming.VideoActivity
import qjh.rentme.R
import qjh.udkmeidku.Explore.GridSpacingItemDecoration

class AudienceFrag : Fragment() {

    /**
     * The host activity, set in onAttach and cleared in onDetach, so a tap after detach reaches no
     * one.
     */
    private var listener : AudFragListener? = null
    /**
     * Set in onAttach; onCreateView reads it for the layout manager, so the view cannot be built
     * before attach.
     */
    private lateinit var myContext : WeakReference<Context>
    private lateinit var adapter : WeakReference<AudienceListAdapter>
    /**
     * Lets only one older-page query run at a time; it is cleared when that query completes,
     * whether it succeeds or fails.
     */
    private var isLoading = false
    /**
     * Size of the first snapshot; paging is allowed only when it equals limit, e.g. 8 of 8 means
     * more may exist, while 5 means the whole audience fit.
     */
    var initial_count : Long = 0
    /**
     * Paging cursor holding the t of the last, oldest item in the list; it stays null until a
     * non-empty first page arrives, so getMoreAudience does nothing before then.
     */
    private var last_time_stamp : Timestamp? = null
    /**
     * Page size for the live query and for each older page.
     */
    val limit = 8.toLong();
    /**
     * This fragment's own registration: a recreated view replaces it, and onDetach removes it.
     */
    var audListener : ListenerRegistration? = null

    override fun onDetach() {
        super.onDetach()
        listener = null
        audListener?.remove()
        audListener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_audience, container,false)

        // One row laid out horizontally, so the items form a single sideways strip.
        var layoutManager = GridLayoutManager( this.myContext.get(),1, RecyclerView.HORIZONTAL,false)
        view.audience_recycle_view.layoutManager = layoutManager
        view.audience_recycle_view.itemAnimator = DefaultItemAnimator()
        view.audience_recycle_view.overScrollMode = View.OVER_SCROLL_ALWAYS
        var grid = resources.getDimensionPixelSize(R.dimen.grid_layout_margin)
        view.audience_recycle_view.addItemDecoration(GridSpacingItemDecoration(1, grid, true,0))

        view.audience_recycle_view.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The list is horizontal, so its end is checked sideways. initial_count is set
                // only from the first snapshot, so paging depends on that first page having been
                // full.
                if(!recyclerView.canScrollHorizontally(1)
                    && newState == RecyclerView.SCROLL_STATE_IDLE
                    && initial_count == limit) {
                    getMoreAudience()
                }
            }
        })

        // Each view gets a new, empty adapter, and once below starts as false again, so a
        // recreated view rebuilds its list from the next first snapshot.
        adapter = WeakReference(AudienceListAdapter())
        view.audience_recycle_view.adapter = adapter.get()
        adapter.get()?.setOnItemClickListener(object : AudienceListAdapter.OnItemClickListener{
            override fun onItemClick(aud_model: AudienceModel) {
                // The uid passed on is the AUD document id, as set in convertToAudModel.
                listener?.onClickProfile(aud_model.uid)
            }
        })

        // The first snapshot fills the initial page; later ones only apply changes
        var once = false

        // With no broadcaster uid set, no listener is registered and the list stays empty.
        VideoActivity.broadcasterFirebaseUid?.let {id->
            // A recreated view registers again, so the earlier registration goes first.
            audListener?.remove()
            audListener = FirebaseFirestore.getInstance()
                .collection("LIVE")
                .document(id)
                .collection("AUD")
                .orderBy("t", Query.Direction.DESCENDING)
                .limit(limit)
                .addSnapshotListener(object : com.google.firebase.firestore.EventListener<QuerySnapshot>{
                    override fun onEvent(snapShot: QuerySnapshot?, exception: FirebaseFirestoreException?) {
                        // On error the list is left as it is, and once keeps its value.
                        if(exception != null ){
                            return
                        }

                        if(!once){
                            once = true
                            if(snapShot != null){
                                // Recorded even when 0, which then keeps paging off for this view.
                                initial_count = snapShot.documents.size.toLong()
                                if(snapShot.documents.size != 0) {
                                    snapShot.documents.forEach { dc->
                                        adapter.get()?.dataSet?.add(
                                            convertToAudModel(dc)
                                        )
                                    }
                                    // Documents arrive newest first, so the last one added holds
                                    // the oldest t, e.g. times 10 down to 3 give a cursor of 3.
                                    last_time_stamp = adapter.get()?.dataSet?.last()?.time_stamp
                                    adapter.get()?.notifyDataSetChanged()
                                }
                            }
                            // The first snapshot reports its documents again as ADDED changes, so
                            // returning here keeps them from being listed twice.
                            return
                        }

                        // Changes are read from the limited query, so a document pushed out of the
                        // newest 8 by a newer arrival shows up here as REMOVED too; it is taken
                        // out of the list only once its document is gone.
                        snapShot!!.documentChanges.forEach {dc->
                            when (dc.type) {
                                // The list is ordered newest first, so an addition goes in by its
                                // time: a new arrival at the top, an older member that comes back
                                // into the newest 8 further down. One already listed is kept once.
                                DocumentChange.Type.ADDED -> {
                                    val model = convertToAudModel(dc.document)
                                    adapter.get()?.dataSet?.let { list ->
                                        if (list.any { it.uid == model.uid }) return@let
                                        // Finds the first position whose time is older than the
                                        // new one; -1 means every item is newer or equal, so the
                                        // new one goes at the end. E.g. times 9, 7, 4 and a new 6
                                        // give index 2.
                                        val index = list.indexOfFirst { it.time_stamp < model.time_stamp }.let { if (it == -1) list.size else it }
                                        list.add(index, model)
                                        adapter.get()?.notifyItemInserted(index)
                                    }
                                }
                                // The lookup finishes after this event, so the item to remove is
                                // found by uid when the result arrives, not by its position at
                                // event time.
                                DocumentChange.Type.REMOVED -> FirebaseFirestore.getInstance().collection("LIVE")
                                    .document(id).collection("AUD").document(dc.document.id).get().addOnSuccessListener { doc ->
                                    if (doc.exists()) return@addOnSuccessListener
                                    val index = adapter.get()?.dataSet?.indexOfFirst {
                                        it.uid == dc.document.id
                                    }
                                    // Null or -1 means the member is not in the list, e.g. never
                                    // loaded by any page, so nothing changes.
                                    if(index != null && index != -1){
                                        adapter.get()?.dataSet?.removeAt(index)
                                        adapter.get()?.notifyItemRemoved(index)
                                    }
                                }
                                else -> {}
                            }
                        }
                    }
                })
        }
        return view
    }

    /**
     * Maps one AUD document to a list item: the document id becomes the uid, a missing t becomes
     * the current time so the item sorts as newest, a missing name becomes "A", and url may stay
     * null.
     */
    fun convertToAudModel(doc : DocumentSnapshot) : AudienceModel {
        val url = doc.getString("u")
        val t = doc.getTimestamp("t") ?: Timestamp.now()
        val name = doc.getString("name") ?: "A"
        return AudienceModel(
            uid = doc.id,
            url = url,
            name = name,
            time_stamp = t
        )
    }

    /**
     * Fetches the next page of members strictly older than the cursor and appends them; the scroll
     * listener calls it when the strip is idle at its end.
     */
    fun getMoreAudience() {
        if(this.last_time_stamp != null){
            val time : Timestamp = last_time_stamp ?: return
            // Ignores calls while a page is loading, since the strip can go idle at its end again
            // before the query returns.
            if(isLoading) return
            isLoading = true
            VideoActivity.broadcasterFirebaseUid?.let { id->
                FirebaseFirestore.getInstance()
                    .collection("LIVE")
                    .document(id)
                    .collection("AUD")
                    .whereLessThan("t",time)
                    .orderBy("t", Query.Direction.DESCENDING)
                    .limit(limit)
                    .get()
                    .addOnCompleteListener {
                        // Runs on failure as well as on success, so a failed query does not leave
                        // paging blocked.
                        isLoading = false
                    }
                    .addOnSuccessListener{docs->
                        if(docs.documents.size == 0) return@addOnSuccessListener

                        // Start of the appended block, e.g. with 8 items listed and 5 fetched the
                        // inserted range covers positions 8 to 12.
                        val startInsertIndex = adapter.get()?.dataSet?.size ?: 0
                        docs.documents.forEach {dc->
                            adapter.get()?.dataSet?.add(
                                convertToAudModel(dc)
                            )
                        }
                        // Moves the cursor to the oldest item just appended, so the next call
                        // continues below it.
                        this.last_time_stamp = adapter.get()?.dataSet?.last()?.time_stamp
                        adapter.get()?.notifyItemRangeInserted(startInsertIndex, docs.documents.size)
                    }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored before the listener check, so the context is set even if the check below throws.
        this.myContext = WeakReference(context)

        if (context is AudFragListener) {
            listener = context
        } else {
            // A host that does not implement AudFragListener fails here at attach, before any view
            // is built.
            throw RuntimeException("$context must implement AudFragListener")
        }
    }


    interface AudFragListener {
        fun onClickProfile(uid : String)
    }

    companion object{
        val TAG = "AudienceFrag"
    }
}

/*
 * Shows the signed-in user's upcoming bookings from the Firestore SCHEDULE collection, either all
 * of them or only those shared with one other user whose uid arrives as an intent extra. onCreate
 * sets up the list, its adapter and a long-press copy menu, then getPost attaches a live snapshot
 * listener. The first snapshot fills the list in one pass; every snapshot's document changes then
 * insert, replace or remove rows by booking id. insertPost turns each document into a
 * ScheduleModel, and the booking actions write a new status to the document so the listener
 * redraws the row.
 */
package qjh.rentme.Schedule

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.android.synthetic.main.activity_explore.*
import qjh.rentme.Enums.EnumsBooking
import qjh.rentme.Keys.FirestoreKeys
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility
import qjh.udkmeidku.Explore.GridSpacingItemDecoration

class ScheduleActivity : AppCompatActivity() {

    lateinit var db: FirebaseFirestore
    lateinit var layoutManager: GridLayoutManager
    lateinit var adapter: ScheduleAdapter
    /**
     * Registration of the live SCHEDULE query; it is removed both on back and in onDestroy so no
     * snapshots arrive after the screen goes away.
     */
    var listener: ListenerRegistration? = null
    /**
     * False only until the first snapshot has been handled; later snapshots skip the bulk fill and
     * go only through the document-change loop.
     */
    private var once = false
    private val limit: Int = 20
    /**
     * Starts at creation time and, after a non-empty first fill, holds the time_stamp of the last
     * row in the sorted list.
     */
    private var last_time_stamp: Timestamp = Timestamp.now()
    /**
     * Uid taken from the SPECIFIC_UID extra; when it is non-null, getPost narrows the query to
     * bookings with that other party.
     */
    var specify_uid: String? = null

    companion object {
        /**
         * True from onCreate until onDestroy, so other code can tell whether this screen is alive.
         */
        var OPEN = false
        private var TAG = "ScheduleActivity"
        val SPECIFIC_UID = "SPECIFIC_UID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore)

        // Must run before getPost and insertPost, which both read PreferencesUtility.is_admin.
        PreferencesUtility.init(this)

        OPEN = true

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle(R.string.schedule_and_payment)

        specify_uid = intent.getStringExtra(SPECIFIC_UID)

        db = FirebaseFirestore.getInstance()
        layoutManager = GridLayoutManager(this, 1)
        adapter = ScheduleAdapter()

        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
        val spanCount = 2
        val spacing = resources.getDimensionPixelSize(R.dimen.grid_layout_margin)
        val includeEdge = true
        mRecyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                spanCount,
                -spacing,
                includeEdge,
                0
            )
        )
        mRecyclerView.adapter = adapter

        adapter.setOnItemClickListener(object : ScheduleAdapter.OnItemClickListener {
            override fun onItemClick(sch_model: ScheduleModel) {
            }

            // Each menu entry copies one field of the pressed booking to the clipboard as plain
            // text under its own label; returning true marks the click as handled.
            override fun onItemLongClick(sch_model: ScheduleModel, contextMenu: ContextMenu) {
                contextMenu.add("Copy schedule").setOnMenuItemClickListener {
                    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                        ClipData.newPlainText("schedule", sch_model.info)
                    )
                    true
                }
                contextMenu.add("Copy id").setOnMenuItemClickListener {
                    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                        ClipData.newPlainText("schedule id", sch_model.booking_id)
                    )
                    true
                }
                contextMenu.add("Copy name").setOnMenuItemClickListener {
                    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                        ClipData.newPlainText("name", sch_model.name)
                    )
                    true
                }
                contextMenu.add("Copy username").setOnMenuItemClickListener {
                    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                        ClipData.newPlainText("username", sch_model.username)
                    )
                    true
                }
                contextMenu.add("Report a bug").setOnMenuItemClickListener {
                    // Needs a signed-in user; with none, the !! throws when this entry is chosen.
                    val uid = FirebaseAuth.getInstance().currentUser!!.uid
                    Utility.openReportDialog(uid, this@ScheduleActivity)
                    true
                }
            }
        })

        // Called after the adapter is attached so the first snapshot has a list to fill.
        getPost()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        OPEN = false
        listener?.remove()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back removes the snapshot listener at once; onDestroy removes it on any other way out.
        listener?.remove()
    }

    /**
     * Returns null, so the caller skips the document, when any of ty, ouid, uid, pr, from, to or
     * ver is missing. Missing names, activity and username fall back to "error", a missing t falls
     * back to the current time, and a missing image url, reason or client_secret stays null.
     */
    fun insertPost(document: DocumentSnapshot): ScheduleModel? {
        val type = document.getLong("ty")?.toInt() ?: return null
        val ouid: String = document.getString("ouid") ?: return null
        val oname: String = document.getString("oname") ?: "error"
        val uid: String = document.getString("uid") ?: return null
        val name: String = document.getString("name") ?: "error"
        val activity: String = document.getString("act") ?: "error"
        val price: Long = document.getLong("pr") ?: return null
        val username: String = document.getString("um") ?: "error"
        val time_stamp: Timestamp = document.getTimestamp("t") ?: Timestamp.now()
        // Admins read the other party's image from "myu", everyone else from "otu".
        val image_url: String? =
            document.getString(if (PreferencesUtility.is_admin) "myu" else "otu")
        val from: Timestamp = document.getTimestamp("from") ?: return null
        val to: Timestamp = document.getTimestamp("to") ?: return null
        val version: Int = document.getLong("ver")?.toInt() ?: return null
        val reason = document.getString("n")
        val client_secret = document.getString("client_secret")

        // price is stored in cents; whole amounts show no cents
        val price_text = if (price % 100 == 0L) (price / 100).toString() else String.format("%.2f", price / 100.0)
        // Three lines: the activity, the amount with a dollar sign, then the from–to range as
        // formatted by Utility.convertTimeStampSchedule.
        val info =
            activity + "\nAmount: $" + price_text + "\n" +
                    Utility.convertTimeStampSchedule(from.toDate(), to.toDate())
        val booking_id = document.id
        return ScheduleModel(
            uid,
            ouid,
            name,
            oname,
            username,
            info,
            booking_id,
            type,
            version,
            time_stamp,
            image_url,
            PreferencesUtility.is_admin,
            price.toInt(),
            reason,
            client_secret
        )
    }

    /**
     * Admins match their own uid against "ouid", other users against "uid"; with specify_uid set,
     * the opposite column must equal it. Only bookings whose "from" is later than the moment the
     * query is built are included, and the orderBy on the same "from" field with limit 20 keeps
     * the 20 earliest.
     */
    private fun getPost() {
        val collection: CollectionReference = db.collection("SCHEDULE")
        var query: Query =
            if (specify_uid != null) {
                val col =
                    if (PreferencesUtility.is_admin)
                        "ouid"
                    else
                        "uid"
                val other_col =
                    if (PreferencesUtility.is_admin)
                        "uid"
                    else
                        "ouid"
                collection.whereGreaterThan("from", Timestamp.now())
                    .whereEqualTo(col, FirebaseAuth.getInstance().currentUser!!.uid)
                    .whereEqualTo(other_col, specify_uid)
            } else {
                val col =
                    if (PreferencesUtility.is_admin)
                        "ouid"
                    else
                        "uid"
                collection.whereGreaterThan("from", Timestamp.now())
                    .whereEqualTo(col, FirebaseAuth.getInstance().currentUser!!.uid)
            }

        val dataSet: java.util.ArrayList<ScheduleModel> = arrayListOf()
        // Empties the adapter before the listener attaches, so the first snapshot starts from an
        // empty list.
        adapter.dataSet.clear()
        adapter.notifyDataSetChanged()
        adapter.dataSet.addAll(dataSet)


        listener = query
            .orderBy("from", Query.Direction.ASCENDING)
            .limit(limit.toLong())
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    snapshot: QuerySnapshot?, e: FirebaseFirestoreException?
                ) {
                    // On a listen error the current rows are kept and nothing else in this event
                    // runs.
                    if (e != null) {
                        Log.w("MainActivity", "Listen failed.", e)
                        return
                    }

                    // The query returns rows by "from", but the list is re-sorted by the "t" time
                    // stamp with the newest first. For example, bookings with t values 1, 3 and 2
                    // show in the order 3, 2, 1.
                    if (!once) {
                        val dataSet = arrayListOf<ScheduleModel>()
                        for (document in snapshot!!.documents) {
                            val model = insertPost(document) ?: continue
                            dataSet.add(model)
                        }
                        adapter.dataSet.addAll(dataSet)
                        adapter.dataSet.run {
                            if (size > 1) {
                                sortByDescending { it.time_stamp }
                            }
                        }
                        adapter.notifyDataSetChanged()

                        Log.d(TAG, "adapter size: " + adapter.dataSet.size)

                        // The empty animation appears only when no document in the first snapshot
                        // produced a model.
                        if (adapter.dataSet.size == 0) {
                            empty_animation.visibility = View.VISIBLE
                            empty_animation.setAnimation(R.raw.empty_schedule)
                            empty_animation.playAnimation()
                        } else {
                            last_time_stamp =
                                adapter.dataSet.get(adapter.dataSet.size - 1).time_stamp
                        }
                    }

                    once = true


                    // Firestore reports every document of the first snapshot as ADDED, so on that
                    // pass each row is already in the list and is replaced in place, keeping the
                    // sorted order. On later snapshots a new booking id is inserted at the top and
                    // the list scrolls to it, whatever its time stamp.
                    for (dc in snapshot!!.documentChanges) {
                        when (dc.type) {
                            DocumentChange.Type.ADDED -> {
                                Log.d(TAG, "insert schedule booking")
                                val model: ScheduleModel =
                                    insertPost(dc.document) ?: continue
                                // Linear search by booking_id; index ends at the matching row, or
                                // at the list size when there is no match.
                                var contain: Boolean = false
                                var index = 0
                                for (sch_model in adapter.dataSet) {
                                    if (sch_model.booking_id == model.booking_id) {
                                        contain = true
                                        break
                                    }
                                    index++
                                }
                                if (contain) {
                                    adapter.dataSet.set(index, model)
                                    adapter.notifyItemChanged(index)
                                } else {
                                    adapter.dataSet.add(0, model)
                                    adapter.notifyItemInserted(0)
                                    mRecyclerView.scrollToPosition(0)
                                }
                                // Any valid added booking means the list is no longer empty.
                                empty_animation.visibility = View.GONE
                            }
                            DocumentChange.Type.MODIFIED -> {
                                Log.d(TAG, "MODIFIED schedule booking")
                                // Handled like ADDED. A modified document that is not yet in the
                                // list, for example one whose earlier version lacked a required
                                // field, is inserted at the top.
                                val model: ScheduleModel =
                                    insertPost(dc.document) ?: continue
                                var contain: Boolean = false
                                var index = 0
                                for (p_model in adapter.dataSet) {
                                    if (p_model.booking_id == model.booking_id) {
                                        contain = true
                                        break
                                    }
                                    index++
                                }
                                if (contain) {
                                    adapter.dataSet.set(index, model)
                                    adapter.notifyItemChanged(index)
                                } else {
                                    adapter.dataSet.add(0, model)
                                    adapter.notifyItemInserted(0)
                                    mRecyclerView.scrollToPosition(0)
                                }
                                empty_animation.visibility = View.GONE
                            }
                            // A removed document, including one whose "from" has passed or which
                            // falls out of the limit, leaves the list.
                            DocumentChange.Type.REMOVED -> {
                                Log.d("MainActivity", "Removed document: " + dc.document.data)
                                // indexOfFirst gives -1 when the id is not in the list, for
                                // example when insertPost skipped that document, and nothing is
                                // removed then.
                                val index = adapter.dataSet.indexOfFirst { it.booking_id == dc.document.id }
                                if (index >= 0) {
                                    adapter.dataSet.removeAt(index)
                                    adapter.notifyItemRemoved(index)
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Status changes are only written to SCHEDULE/{booking_id}; the snapshot listener redraws
     * the row.
     */
    fun acceptBooking(m: ScheduleModel, ctx: Context) {
        // Sets only the status field to the accepted value; no success or failure callback is
        // attached, so the row changes only when the listener delivers the change.
        db.collection(FirestoreKeys.SCHEDULE).document(m.booking_id)
            .update(mapOf(FirestoreKeys.type to EnumsBooking.accepted.type))
    }

    fun rejectBooking(m: ScheduleModel, ctx: Context) {
        // Reuses the dialog_chat_request layout and its categoryEditText as the reason field.
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_chat_request, null)
        val reason: EditText = view.findViewById(R.id.categoryEditText)
        reason.hint = "Write a reason"
        // Nothing is written unless Reject is pressed. An empty reason is still written as an
        // empty string together with the rejected status.
        AlertDialog.Builder(ctx)
            .setTitle("Reject booking")
            .setView(view)
            .setPositiveButton("Reject") { _, _ ->
                db.collection(FirestoreKeys.SCHEDULE).document(m.booking_id).update(mapOf(
                    FirestoreKeys.type to EnumsBooking.rejected.type,
                    FirestoreKeys.reason to reason.text.toString()
                ))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun expire(holder: ScheduleAdapter.MyViewHolder, m: ScheduleModel) {
        // Marks the booking as expired in Firestore; as with the other status writes, the listener
        // redraws the row.
        db.collection(FirestoreKeys.SCHEDULE).document(m.booking_id)
            .update(mapOf(FirestoreKeys.type to EnumsBooking.expire.type))
    }

    fun check_paid() {
        // Informational only; this dialog writes nothing.
        AlertDialog.Builder(this).setMessage("This booking is paid.")
            .setPositiveButton(android.R.string.ok, null).show()
    }

    fun check_reason(m: ScheduleModel, ctx: Context) {
        // Shows the stored rejection reason from the model as it was last read by insertPost.
        AlertDialog.Builder(ctx).setTitle("Reason").setMessage(m.reason)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    override fun onStop() {
        super.onStop()
        // Clears the adapter's isPressed flag each time the screen stops, so it is false when the
        // user comes back.
        adapter.isPressed = false
    }
}

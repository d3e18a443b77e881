/*
 * Shows a follow list of user rows and lets the signed-in user remove a follower, follow or
 * unfollow from each row. Each row's FollowModel holds its state: buttonIndex records which of the
 * three button modes the row is in, and hasLoaded marks that its profile fetch has started.
 * Because that state lives in the model, a recycled holder redraws the same mode without fetching
 * again. onBindViewHolder picks the mode on the row's first bind and passes the button to
 * follow_index_make or unfollow_index_make. Their clicks write the two mirrored Firestore
 * documents, adjust the cached counts in PreferencesUtility and call notifyItemChanged, so the
 * next bind shows the opposite mode.
 */
package qjh.rentme.Rent

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference

import qjh.rentme.Enums.EnumsFollow
import qjh.rentme.Extensions.setSafeOnClickListener
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

/**
 * isMine tells whether the list belongs to the signed-in user, and followType is compared with
 * EnumsFollow.FOLLOWERS and FOLLOWING to choose between the Remove and Following buttons on a
 * row's first bind.
 */
class FollowAdapter(private val context: Context, val isMine: Boolean, val followType: Int) : RecyclerView.Adapter<FollowAdapter.FollowHolder>() {

    /**
     * Receives taps on rows other than the signed-in user's own row; while it is null those taps
     * do nothing.
     */
    var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(follow_model: FollowModel)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Backing list, filled from outside; the click handlers built in onBindViewHolder index it by
     * the position the row was bound at.
     */
    val dataSet = ArrayList<FollowModel>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowHolder {
        return FollowHolder(LayoutInflater.from(parent.context).inflate(R.layout.follow_item, parent, false))
    }

    private fun removePost(position: Int) {
        dataSet.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun onBindViewHolder(holders: FollowHolder, listPosition: Int) {
        val data = dataSet[listPosition]
        // The signed-in user's own row shows the cached profile from PreferencesUtility instead of
        // the model and has no button; the empty click listener replaces any handler left over
        // from the holder's previous row. currentUser!! throws if nobody is signed in.
        if (data.uid == FirebaseAuth.getInstance().currentUser!!.uid) {
                holders.username.text = "@${PreferencesUtility.username}"
                setName(PreferencesUtility.profile_name, holders.name, PreferencesUtility.username)
                loadUrlImage(PreferencesUtility.image_url, holders.profile_label, holders.image_view, holders.image_view_background, PreferencesUtility.profile_name  ?: PreferencesUtility.username)
                holders.follow_button.visibility = View.GONE
                holders.itemView.setOnClickListener { }
        }
        else {
            holders.follow_button.visibility = View.VISIBLE
            // The tap reads the model at the position captured when this row was bound.
            holders.itemView.setOnClickListener {
                if (listPosition != -1) {
                    listener?.onItemClick(dataSet[listPosition])
                }
            }
            // buttonIndex is null only before the row's first bind. On that bind an owned
            // followers list gets Remove and an owned following list gets Following; on someone
            // else's list the button stays hidden until the FING lookup below picks Follow or
            // Following.
            if (dataSet[listPosition].buttonIndex == null) {
                if (isMine && followType == EnumsFollow.FOLLOWERS.type) {
                    holders.follow_button.text = "Remove"
                    holders.follow_button.setTextColor(Color.DKGRAY)
                    holders.follow_button.setBackgroundColor(Color.WHITE)
                    dataSet[listPosition].buttonIndex = REMOVE_INDEX
                }
                else if (isMine && followType == EnumsFollow.FOLLOWING.type) {
                    holders.follow_button.text = "Following"
                    holders.follow_button.setTextColor(Color.DKGRAY)
                    holders.follow_button.setBackgroundColor(Color.WHITE)
                    dataSet[listPosition].buttonIndex = FOLLOW_INDEX
                }
                else if (!isMine) {
                    holders.follow_button.visibility = View.GONE
                }
            }
            else {
                // Once a mode is stored the button is shown, which undoes a GONE that a recycled
                // holder may still carry.
                holders.follow_button.visibility = View.VISIBLE
            }
            // Wires the click for the stored mode, so a recycled holder gets the handler of the
            // row it now shows.
            dataSet[listPosition].buttonIndex?.also { buttonIndex ->
                when (buttonIndex) {
                    REMOVE_INDEX -> {
                        // Asks for confirmation first. On Remove the row is dropped at once and
                        // both sides of the relation are deleted: the follower's entry under the
                        // signed-in user's FWER and the signed-in user's entry under the
                        // follower's FING.
                        holders.follow_button.setSafeOnClickListener {
                            val dialogContext = WeakReference<Context>(context).get()
                            dialogContext?.let { it1 ->
                                MaterialAlertDialogBuilder(it1)
                                    .setTitle("Remove follower?")
                                    .setMessage("RentB won't tell ${data.name ?: ""} @${data.username} that they have been removed from your followers.")
                                    .setPositiveButton("Remove") { dialog, _ ->
                                        dataSet.removeAt(listPosition)
                                        notifyItemRemoved(listPosition)
                                        // Rebinding the rows from listPosition on refreshes their
                                        // click handlers, which captured their old positions; for
                                        // example, after row 2 of 5 is removed, the row that moves
                                        // to index 2 would otherwise still act on index 3.
                                        notifyItemRangeChanged(listPosition, itemCount)
                                        FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("FWER").document(data.uid).delete()
                                        FirebaseFirestore.getInstance().collection("USERS").document(data.uid).collection("FING").document(FirebaseAuth.getInstance().currentUser!!.uid).delete()

                                        // The clamp keeps a cached count of 0 at 0 rather than
                                        // letting it go to -1.
                                        if (PreferencesUtility.followers > 0) {                            //you decrease it because you are removing a follower
                                            PreferencesUtility.followers = PreferencesUtility.followers - 1
                                        }
                                        else {
                                            PreferencesUtility.followers = 0
                                        }

                                        dialog.dismiss()
                                    }
                                    .setNegativeButton("cancel") { dialog, _ -> dialog.dismiss() }
                                    .show()
                            }
                        }
                    }
                    FOLLOW_INDEX -> {
                       follow_index_make(holders, listPosition, data.uid)
                    }
                    UNFOLLOW_INDEX -> {
                        unfollow_index_make(holders, listPosition, data.uid)
                    }
                    else -> {          //not possible
                        holders.follow_button.setSafeOnClickListener {

                        }
                    }
                }
            }

            if (data.username != null) {
                holders.username.text = "@${data.username}"
            }
            setName(data.name, holders.name, data.username)
            loadUrlImage(data.url, holders.profile_label, holders.image_view, holders.image_view_background, data.name.takeUnless { it.isNullOrEmpty() } ?: data.username)
            // hasLoaded is set before the request is sent, so a row rebound while its fetch is in
            // flight does not fetch again; until the document arrives, the grey rounded
            // backgrounds mark name and username as placeholders.
            if (!data.hasLoaded) {
                holders.name.background = context.getDrawable(R.drawable.rounded_corner)
                holders.name.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.grey_300))
                holders.username.background = context.getDrawable(R.drawable.rounded_corner)
                holders.username.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.grey_300))
                dataSet[listPosition].hasLoaded = true
                // The success callback writes into this row's model, and into this holder only
                // while the holder still shows that model.
                FirebaseFirestore.getInstance().collection("USERS").document(data.uid).get().addOnSuccessListener {
                    holders.name.background = null
                    holders.username.background = null
                    holders.name.backgroundTintList = null
                    holders.username.backgroundTintList = null
                    // The fields read are um for the username, name, and u for the avatar URL; a
                    // missing field gives null, and that null overwrites the model value.
                    val username= it.getString("um")
                    val name = it.getString("name")
                    val url = it.getString("u")
                    data.url = url
                    data.name = name
                    data.username = username
                    // getOrNull returns null for NO_POSITION (-1) or for a position past the end,
                    // so a holder that was detached or whose row was removed is skipped as well;
                    // the model is still updated, so the row's next bind shows the fetched values.
                    if (dataSet.getOrNull(holders.adapterPosition) !== data) return@addOnSuccessListener
                    if (data.username != null) {
                        holders.username.text = "@${data.username}"
                    }
                    setName(data.name, holders.name, data.username)
                    loadUrlImage(data.url, holders.profile_label, holders.image_view, holders.image_view_background, data.name.takeUnless { it.isNullOrEmpty() } ?: data.username)
                }
                // Only on another user's list does the button depend on whether the signed-in user
                // follows this row: an existing FING document means Following, and none means
                // Follow.
                if (!isMine) {
                    FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("FING").document(data.uid).get().addOnSuccessListener {
                        holders.follow_button.visibility = View.VISIBLE
                        if (it.exists()) {
                            follow_index_make(holders, listPosition, data.uid)
                        }
                        else {
                            unfollow_index_make(holders, listPosition, data.uid)
                        }
                    }
                }
            }
            else {
                // A loaded row clears any placeholder backgrounds a recycled holder still carries
                // from a row whose fetch had not finished.
                holders.name.background = null
                holders.username.background = null
                holders.name.backgroundTintList = null
                holders.username.backgroundTintList = null
            }
        }
    }

    /**
     * Shows name, or the username when name is null or empty; if both are null the view is left
     * empty.
     */
    fun setName(name: String?, textView: TextView, username: String?) {
        if (name != null && name != "") {
            textView.text = name
        }
        else {
            textView.text = username
        }
    }

    /**
     * With no URL, or when the Glide load fails, the avatar shows the first letter of name,
     * uppercased, over a colour picked from that letter. If name is null, the letter label is left
     * as it was. An empty name would throw on it[0], so callers pass the username instead.
     */
    fun loadUrlImage(url: String?, profile_image_label: TextView, imgb_avatar_wrap: CircleImageView, default_imgb_avatar_wrap: CircleImageView, name: String?) {
        if (url != null) {
            profile_image_label.visibility = View.GONE
            // Returning false from both listener callbacks lets Glide go on to update the target
            // as usual. The failure path also clears the image so the coloured background circle
            // and the letter show through.
            Glide.with(context)
                .load(url)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {

                        imgb_avatar_wrap.setImageDrawable(null)
                        name?.let {
                            profile_image_label.visibility = View.VISIBLE
                            profile_image_label.text = it[0].toString().toUpperCase()
                            default_imgb_avatar_wrap.setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(it[0]))
                        }
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        return false
                    }
                })
                .into(imgb_avatar_wrap)
        }
        else {
            // With no URL, any image left from the holder's previous row is cleared before the
            // letter is drawn.
            imgb_avatar_wrap.setImageDrawable(null)
            name?.let {
                profile_image_label.visibility = View.VISIBLE
                // The letter is uppercased for display, but the colour comes from the raw first
                // character, so "alice" shows A over the colour for 'a' and "Alice" shows A over
                // the colour for 'A'.
                profile_image_label.text = it[0].toString().toUpperCase()
                default_imgb_avatar_wrap.setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(it[0]))
            }
        }
    }

    /**
     * Puts the row in Following mode. A click unfollows by deleting the signed-in user's FING
     * entry and the other user's FWER entry, lowers the cached following count without going below
     * 0, and switches the model to UNFOLLOW_INDEX so the rebind from notifyItemChanged shows
     * Follow. The deletes are sent without listeners, so the row and the count change whether or
     * not they succeed.
     */
    fun follow_index_make(holders: FollowHolder, listPosition: Int, uid: String) {
        holders.follow_button.text = "Following"
        holders.follow_button.setTextColor(Color.DKGRAY)
        holders.follow_button.setBackgroundColor(Color.WHITE)
        dataSet[listPosition].buttonIndex = FOLLOW_INDEX
        holders.follow_button.setSafeOnClickListener {
            FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("FING").document(uid).delete()
            FirebaseFirestore.getInstance().collection("USERS").document(uid).collection("FWER").document(FirebaseAuth.getInstance().currentUser!!.uid).delete()

            // The cached following count is the current user's own, so it changes whichever
            // list the row is in.
            if (PreferencesUtility.following > 0) {                          //you decrement because you are unfollowing which makes the count one less
                PreferencesUtility.following = PreferencesUtility.following - 1
            }
            else {
                PreferencesUtility.following = 0
            }
            dataSet[listPosition].buttonIndex = UNFOLLOW_INDEX
            notifyItemChanged(listPosition)
        }
    }

    /**
     * Puts the row in Follow mode. A click writes both sides of the relation, each with the uid of
     * the followed or following user and a server timestamp, merged into any existing document; it
     * then raises the cached following count by 1 and switches to FOLLOW_INDEX for the rebind.
     * listPosition is the position captured at bind time.
     */
    fun unfollow_index_make(holders: FollowHolder, listPosition: Int, uid: String) {
        holders.follow_button.text = "Follow"
        holders.follow_button.setTextColor(Color.WHITE)
        holders.follow_button.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
        dataSet[listPosition].buttonIndex = UNFOLLOW_INDEX
        holders.follow_button.setSafeOnClickListener {
            FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("FING").document(uid).set(mapOf("uid" to uid, "t" to FieldValue.serverTimestamp()), SetOptions.merge())
            FirebaseFirestore.getInstance().collection("USERS").document(uid).collection("FWER").document(FirebaseAuth.getInstance().currentUser!!.uid).set(mapOf("uid" to FirebaseAuth.getInstance().currentUser!!.uid, "t" to FieldValue.serverTimestamp()), SetOptions.merge())
            PreferencesUtility.following = PreferencesUtility.following + 1
            dataSet[listPosition].buttonIndex = FOLLOW_INDEX
            notifyItemChanged(listPosition)
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    /**
     * Looks up the row's views once per inflated layout, so binding only has to set their
     * contents.
     */
    inner class FollowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var name: TextView
        internal var image_view: CircleImageView
        internal var image_view_background: CircleImageView
        internal var username: TextView
        internal var cardView: ConstraintLayout
        internal var follow_button: Button
        internal var profile_label: TextView

        init {
            this.name = itemView.findViewById(R.id.follow_name)
            this.username = itemView.findViewById(R.id.follow_username)
            this.image_view_background = itemView.findViewById(R.id.follow_profile_image_background)
            this.image_view = itemView.findViewById(R.id.follow_profile_image)
            this.cardView = itemView.findViewById(R.id.follow_holder_layout)
            this.follow_button = itemView.findViewById(R.id.follow_button)
            this.profile_label = itemView.findViewById(R.id.follow_image_profile_label)
        }
    }

    /**
     * Values stored in FollowModel.buttonIndex; this adapter only compares them with each other,
     * so the numbers carry no other meaning.
     */
    companion object {
        const val REMOVE_INDEX = 0
        const val FOLLOW_INDEX = 1
        const val UNFOLLOW_INDEX = 2
    }
}

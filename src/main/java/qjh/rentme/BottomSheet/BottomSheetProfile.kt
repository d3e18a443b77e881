/*
 * Shows a user's profile in a bottom sheet: name, username, bio, avatar, follower and following
 * counts, spending points, live status, and moderation and follow actions. onAttach must run
 * before onCreateView, because it stores the weak context and listener that the view code reads.
 * onCreateView builds the layout at once and starts several Firestore reads. Their success
 * callbacks fill in the view later, and they reach it through `view`, so each update is skipped if
 * the view is gone. Kick, ban, report and hang-flower taps go to the host's BottomSheetListener
 * with the shown uid, and then the sheet dismisses.
 */
package qjh.rentme.BottomSheet

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference

import qjh.rentme.R
import qjh.rentme.Enums.EnumsFollow
import qjh.rentme.Enums.EnumsMsg
import qjh.rentme.Extensions.setSafeOnClickListener
import qjh.rentme.Follow.FollowActivity
import qjh.rentme.LiveStreaming.VideoActivity
import qjh.rentme.Rent.ExplorePreviewActivity
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

/**
 * When doc is non-null, the rent button is set up from that snapshot. isHost and isMine decide
 * which moderation rows appear, and showTop decides whether the follow row is shown.
 */
class BottomSheetProfile(val isHost: Boolean, val uid: String, val isMine: Boolean, val url: String?, val username: String, val name: String, val bio: String?, val showTop: Boolean = false, val showHangBtn: Boolean = false, val doc: DocumentSnapshot? = null) : BottomSheetDialogFragment() {

    /**
     * Held weakly and set in onAttach. Each use goes through ?.get()?, so a tap after the host is
     * collected sends nothing but still dismisses the sheet.
     */
    private var mBottomSheetListener: WeakReference<BottomSheetListener>? = null
    /**
     * It is lateinit and assigned in onAttach, so reading it before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContext: WeakReference<Context>
    /**
     * Stays null until the NUMFWER sum arrives. Follow toggles change it and its label only when
     * it is non-null.
     */
    private var followerCount: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v: View = inflater.inflate(R.layout.fragment_bottom_sheet_profile, container, false)

        // If the context was collected, the bare inflated layout is returned with no listeners,
        // text or queries set up.
        val context = mContext.get() ?: return v

        // Initialised before any callback below reads or writes the cached counts and profile
        // names.
        PreferencesUtility.init(context)

        // The live animation appears only if a LIVE document exists for uid. If it is missing or
        // the read fails, the layout default stays.
        FirebaseFirestore.getInstance().collection("LIVE")
                .document(uid)
                .get().addOnSuccessListener { liveDoc ->

                    if (liveDoc.exists()) {
                        v.findViewById<LottieAnimationView>(R.id.live_notification).visibility = View.VISIBLE
                    }
                }



        doc?.let {
            // The button is made visible only when field "a" is exactly true. The click listener
            // below is attached whatever "a" holds.
            if (it.getBoolean("a") == true) {
                v.findViewById<Button>(R.id.profile_rent_button).visibility = View.VISIBLE
            }

            v.findViewById<Button>(R.id.profile_rent_button).setSafeOnClickListener {
                val nick = doc.getString("nick") ?: ""
                val description = doc.getString("bio") ?: ""
                // The preview opens only when "urls" reads as a list and "pr" is present;
                // otherwise the tap does nothing. "video" may be null, and "vws" defaults to 0.
                val images_urls = doc.get("urls") as? ArrayList<String>
                if (images_urls != null) {
                    val videos_urls = (doc.get("video") as? ArrayList<String>)?.toTypedArray()
                    val price = doc.getLong("pr")
                    if (price != null) {
                        val vws = doc.getLong("vws")?.toInt() ?: 0
                        val info = Utility.info(doc, price)

                        val intent = Intent(this@BottomSheetProfile.context, ExplorePreviewActivity::class.java).apply {
                            putExtra(ExplorePreviewActivity.UID, uid)
                            putExtra(ExplorePreviewActivity.NICKNAME, nick)
                            putExtra(ExplorePreviewActivity.INFO, info)
                            putExtra(ExplorePreviewActivity.DESCRIP, description)
                            // price is a Long, and toInt keeps only its low 32 bits, so a value
                            // above Int.MAX_VALUE arrives wrapped.
                            putExtra(ExplorePreviewActivity.PRICE, price.toInt())
                            putExtra(ExplorePreviewActivity.IMAGE_URL, images_urls.toTypedArray())
                            putExtra(ExplorePreviewActivity.VIDEOS_URL, videos_urls)
                            putExtra(ExplorePreviewActivity.NUMBER_OF_VIEWS, vws)
                        }

                        // Started from the context captured in onAttach, while the Intent itself
                        // was built with the fragment's current context.
                        context.startActivity(intent)
                    }
                }
            }
        }


        v.findViewById<TextView>(R.id.btm_kick).setSafeOnClickListener {

            // Ask the listener to kick this user
            mBottomSheetListener?.get()?.onOptionClick(KICK_USER, uid);
            // Dismisses after forwarding, so the sheet closes even when no listener is reachable.
            dismiss()
        }

        v.findViewById<TextView>(R.id.btm_kick_ban).setSafeOnClickListener {

            // Ask the listener to kick and ban this user
            mBottomSheetListener?.get()?.onOptionClick(KICK_BAN_USER, uid)
            dismiss()
        }
        v.findViewById<TextView>(R.id.btm_report).setSafeOnClickListener {

            // Ask the listener to report this user
            mBottomSheetListener?.get()?.onOptionClick(REPORT, uid)
            dismiss();
        }

        // Non-host viewers see only Report. A host sees all three rows for others and none for
        // isMine. Example: isHost=true, isMine=false leaves kick, ban and report visible.
        if (!isHost) {
            // Hide Kick User and Ban User textView
            v.findViewById<TextView>(R.id.btm_kick).visibility = View.GONE
            v.findViewById<TextView>(R.id.btm_kick_ban).visibility = View.GONE
        } else {
            if (isMine) {
                // Hide Kick User, Ban User, and Report textView
                v.findViewById<TextView>(R.id.btm_kick).visibility = View.GONE
                v.findViewById<TextView>(R.id.btm_kick_ban).visibility = View.GONE
                v.findViewById<TextView>(R.id.btm_report).visibility = View.GONE
            }
        }
        // Set from showTop first. The uid check below then hides the row for the signed-in user's
        // own profile whatever showTop says.
        v.findViewById<LinearLayoutCompat>(R.id.profile_top_layout).visibility = if (showTop) View.VISIBLE else View.GONE

        val hangFlowerButton = v.findViewById<Button>(R.id.profile_hang_flower_button).apply {
            visibility = if (showHangBtn) View.VISIBLE else View.GONE
        }

        // Requires a signed-in Firebase user.
        val currentUser = FirebaseAuth.getInstance().currentUser!!

        if (uid == currentUser.uid) {
            v.findViewById<LinearLayoutCompat>(R.id.profile_top_layout).visibility = View.GONE
        }
        hangFlowerButton.setSafeOnClickListener {
            mBottomSheetListener?.get()?.onOptionClick(HANG_FLOWER, uid)
            dismiss()
        }

        // INVISIBLE rather than GONE, so the button keeps its space. It appears only once the FING
        // lookup settles which label to show.
        v.findViewById<Button>(R.id.profile_button).visibility = View.INVISIBLE

        // Follow state is read only when the top row is requested and the profile is not isMine.
        if (showTop && !isMine) {
            FirebaseFirestore.getInstance()
                    .collection("USERS")
                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .collection("FING")
                    .document(uid)
                    .get()
                    .addOnSuccessListener {

                        // This callback can run after the view is destroyed. The view?. calls then
                        // do nothing.
                        view?.findViewById<Button>(R.id.profile_button)?.visibility = View.VISIBLE


                        // A document at USERS/<current uid>/FING/<uid> is what marks the shown
                        // user as followed.
                        if (it.exists()) {
                            view?.findViewById<Button>(R.id.profile_button)?.text = "Following"
                            view?.findViewById<Button>(R.id.profile_button)?.setTextColor(Color.DKGRAY)
                            view?.findViewById<Button>(R.id.profile_button)?.setBackgroundColor(Color.WHITE)
                        } else {
                            view?.findViewById<Button>(R.id.profile_button)?.text = "Follow"
                            view?.findViewById<Button>(R.id.profile_button)?.setTextColor(Color.WHITE)
                            view?.findViewById<Button>(R.id.profile_button)?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        }

                        view?.findViewById<Button>(R.id.profile_button)?.setSafeOnClickListener {


                            // The button's label is the only record of follow state. "Following"
                            // unfollows, and any other text, including "Follow", runs the follow
                            // branch.
                            when (view?.findViewById<Button>(R.id.profile_button)?.text) {
                                null -> {
                                    // The button is gone, nothing to toggle
                                }
                                "Following" -> {
                                    // The label changes before the deletes are sent. The deletes
                                    // are neither awaited nor checked, so the UI does not roll
                                    // back on failure.
                                    view?.findViewById<Button>(R.id.profile_button)?.text = "Follow"
                                    view?.findViewById<Button>(R.id.profile_button)?.setTextColor(Color.WHITE)
                                    view?.findViewById<Button>(R.id.profile_button)?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))

                                    // Unfollowing removes both sides of the pair: the current
                                    // user's FING entry and the shown user's FWER entry.
                                    FirebaseFirestore.getInstance()
                                            .collection("USERS")
                                            .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                            .collection("FING")
                                            .document(uid)
                                            .delete()

                                    FirebaseFirestore.getInstance()
                                            .collection("USERS")
                                            .document(uid)
                                            .collection("FWER")
                                            .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                            .delete()

                                    // followerCount stays null until the NUMFWER query returns,
                                    // so a toggle before then changes only the cached preference
                                    // count, not the label.
                                    if (followerCount != null) {
                                        followerCount = followerCount!! - 1
                                        view?.findViewById<AppCompatTextView>(R.id.follower_number)?.text = followerCount.toString()
                                    }
                                    // Changed whether or not followerCount is loaded. onResume
                                    // shows this cached value only for isMine.
                                    PreferencesUtility.following -= 1

                                }
                                else -> {

                                    // The WeakReference is read at once, so this is just the
                                    // current VideoActivity.broadcasterFirebaseUid. A chat message
                                    // goes to LIVE/<uid>/GC only when the followed user is that
                                    // broadcaster.
                                    val broadcasterUid = WeakReference(VideoActivity.broadcasterFirebaseUid).get()
                                    broadcasterUid?.let {

                                        if (it == uid) {
                                            // Preference values that are missing fall back to the
                                            // fixed text. "t" is filled in with the server's
                                            // clock.
                                            val map = mutableMapOf<String, Any?>(
                                                    "m" to "has follow you.",
                                                    "name" to (PreferencesUtility.profile_name ?: "opps error"),
                                                    "um" to (PreferencesUtility.username ?: "opps error"),
                                                    "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
                                                    "ty" to EnumsMsg.MSG.type,
                                                    "t" to FieldValue.serverTimestamp()
                                            )

                                            FirebaseFirestore.getInstance()
                                                    .collection("LIVE")
                                                    .document(it)
                                                    .collection("GC")
                                                    .add(map)
                                        }
                                    }

                                    view?.findViewById<Button>(R.id.profile_button)?.text = "Following"
                                    view?.findViewById<Button>(R.id.profile_button)?.setTextColor(Color.DKGRAY)
                                    view?.findViewById<Button>(R.id.profile_button)?.setBackgroundColor(Color.WHITE)

                                    // Merge keeps any other fields already on the FING document
                                    // while it writes uid and the server timestamp.
                                    FirebaseFirestore.getInstance()
                                            .collection("USERS")
                                            .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                            .collection("FING")
                                            .document(uid)
                                            .set(mapOf(
                                                    "uid" to uid,
                                                    "t" to FieldValue.serverTimestamp()
                                            ), SetOptions.merge())


                                    // The mirror write gives the followed user an FWER entry keyed
                                    // by the current uid, matching the pair the unfollow branch
                                    // deletes.
                                    FirebaseFirestore.getInstance()
                                            .collection("USERS")
                                            .document(uid)
                                            .collection("FWER")
                                            .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                            .set(mapOf(
                                                    "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
                                                    "t" to FieldValue.serverTimestamp()
                                            ), SetOptions.merge())


                                    // Example: a loaded count of 12 becomes 13 and the label shows
                                    // "13". While the count is still null, only the cached
                                    // following count changes.
                                    if (followerCount != null) {
                                        followerCount = followerCount!! + 1
                                        view?.findViewById<AppCompatTextView>(R.id.follower_number)?.text = (followerCount).toString()
                                    }
                                    PreferencesUtility.following += 1


                                }
                            }
                        }
                    }
        }

        v.findViewById<AppCompatTextView>(R.id.name_profile).text = name
        v.findViewById<AppCompatTextView>(R.id.username_profile).text = "@$username"

        if (bio == null) {
            v.findViewById<LinearLayout>(R.id.bio_profile_form).visibility = View.GONE
        } else {
            v.findViewById<LinearLayout>(R.id.bio_profile_form).visibility = View.VISIBLE
            v.findViewById<AppCompatTextView>(R.id.bio_profile).text = bio
        }

        // With a URL, the initial label is hidden and Glide loads the avatar. Without one, the run
        // block shows the initial instead.
        url?.also { image_url ->
            v.findViewById<TextView>(R.id.settings_profile_image_label).visibility = View.GONE

            Glide.with(this)
                    .load(image_url)
                    .listener(object : RequestListener<Drawable> {
                        // On failure, the avatar shows the first letter of name on a circle
                        // coloured from that letter. Returning false lets Glide continue its own
                        // failure handling.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            // Fall back to the initial of the name on a colored circle
                            view?.findViewById<CircleImageView>(R.id.imgb_avatar_wrap)?.setImageDrawable(null)
                            view?.findViewById<TextView>(R.id.settings_profile_image_label)?.visibility = View.VISIBLE
                            // name[0] requires a non-empty name. Example: "maria" gives "M".
                            view?.findViewById<TextView>(R.id.settings_profile_image_label)?.text = name[0].toString().toUpperCase()
                            view?.findViewById<CircleImageView>(R.id.default_imgb_avatar_wrap)?.setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(name[0]))
                            return false
                        }

                        // The tap-to-enlarge viewer is wired only after the image has loaded.
                        // Returning false lets Glide put the drawable into the target.
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            view?.findViewById<RelativeLayout>(R.id.settings_form_profile_image_layout)?.setSafeOnClickListener {
                                StfalconImageViewer.Builder<String>(this@BottomSheetProfile.context, listOf(image_url), ImageLoader<String> { imageView, image ->
                                    Glide.with(this@BottomSheetProfile).load(image).into(imageView)
                                }).show()
                            }
                            return false
                        }
                    })
                    .into(v.findViewById<CircleImageView>(R.id.imgb_avatar_wrap))
        } ?: run {
            v.findViewById<CircleImageView>(R.id.imgb_avatar_wrap).setImageDrawable(null)
            v.findViewById<TextView>(R.id.settings_profile_image_label).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.settings_profile_image_label).text = name[0].toString().toUpperCase()
            v.findViewById<CircleImageView>(R.id.default_imgb_avatar_wrap).setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(name[0]))
        }

        // Both cells open FollowActivity for the shown uid and differ only in FOLLOW_TYPE:
        // FOLLOWERS here, FOLLOWING below.
        v.findViewById<LinearLayout>(R.id.follower_cell).setSafeOnClickListener {

            val intent = Intent(context, FollowActivity::class.java).apply {
                putExtra(FollowActivity.ROOM_UID, uid)
                putExtra(FollowActivity.FOLLOW_TYPE, EnumsFollow.FOLLOWERS.type)
            }
            startActivity(intent)
        }
        v.findViewById<LinearLayout>(R.id.following_cell).setSafeOnClickListener {

            val intent = Intent(context, FollowActivity::class.java).apply {
                putExtra(FollowActivity.ROOM_UID, uid)
                putExtra(FollowActivity.FOLLOW_TYPE, EnumsFollow.FOLLOWING.type)
            }
            startActivity(intent)
        }
        // Cleared until the count queries below fill them, so stale layout text is not shown.
        v.findViewById<AppCompatTextView>(R.id.follower_number).text = ""
        v.findViewById<AppCompatTextView>(R.id.following_number).text = ""

        FirebaseFirestore.getInstance()
                .collection("USERS")
                .document(uid)
                .collection("NUMFWER")
                .get()
                .addOnSuccessListener { snapshot ->

                    var all_numbers = 0
                    // Adds every document's "num" and skips documents without it. Example: nums 3
                    // and 5 plus one missing give 8. An empty collection gives 0.
                    for (s in snapshot.documents) {
                        val numbers = s.getLong("num")
                        if (numbers != null) {
                            all_numbers += numbers.toInt()
                        }
                    }

                    // Kept so follow toggles can adjust the shown follower count without a reload.
                    followerCount = all_numbers

                    view?.findViewById<AppCompatTextView>(R.id.follower_number)?.text = all_numbers.toString()

                    // Only the owner's cache is overwritten, which keeps onResume's values in line
                    // with the server.
                    if (isMine) {
                        PreferencesUtility.followers = all_numbers
                    }
                }

        FirebaseFirestore.getInstance()
                .collection("USERS")
                .document(uid)
                .collection("NUMFING")
                .get()
                .addOnSuccessListener { snapshot ->

                    var all_numbers = 0
                    // Same summing rule as the follower query, here over NUMFING documents.
                    for (s in snapshot.documents) {
                        val numbers = s.getLong("num")
                        if (numbers != null) {
                            all_numbers += numbers.toInt()
                        }
                    }

                    view?.findViewById<AppCompatTextView>(R.id.following_number)?.text = all_numbers.toString()

                    if (isMine) {
                        PreferencesUtility.following = all_numbers
                    }
                }

        FirebaseFirestore.getInstance()
                .collection("POINTS")
                .document(uid)
                .get()
                .addOnSuccessListener { doc ->

                    view?.findViewById<AppCompatTextView>(R.id.info_profile)?.visibility = View.VISIBLE

                    // A missing "points" field gives 0, so such a user shows "0 Spending | "
                    // followed by Utility.getRank(0).
                    val points = doc.getLong("points")?.toInt() ?: 0

                    if (doc != null) {
                        view?.findViewById<AppCompatTextView>(R.id.info_profile)?.text = "${points.toString()} Spending | ${Utility.getRank(points)}"
                    } else {

                        view?.findViewById<AppCompatTextView>(R.id.info_profile)?.text = "0 Spending | Beginner"
                    }
                }.addOnCompleteListener {

                    // Runs on success and on failure alike, so the spinner never stays up once the
                    // read finishes.
                    view?.findViewById<ProgressBar>(R.id.loading_points_rewards)?.visibility = View.GONE
                }

        return v
    }

    override fun onResume() {
        super.onResume()

        // For the owner, labels are reset from the cached counts each time the sheet resumes.
        // Those caches are updated by the count queries and by follow toggles.
        if (isMine) {
            view?.findViewById<AppCompatTextView>(R.id.following_number)?.text = PreferencesUtility.following.toString()
            view?.findViewById<AppCompatTextView>(R.id.follower_number)?.text = PreferencesUtility.followers.toString()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mContext = WeakReference(context)
        try {
            // The host context must implement BottomSheetListener. If it does not, a
            // ClassCastException carrying the context's string is thrown and attach fails.
            mBottomSheetListener = WeakReference(context as BottomSheetListener)
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString())
        }
    }

    companion object {
        /**
         * Option codes sent as index to onOptionClick. Each tap handler passes one of them with
         * the shown uid.
         */
        val KICK_USER = 0x00
        val KICK_BAN_USER = 0x01
        val REPORT = 0x02
        val HANG_FLOWER = 0x03
    }

    /**
     * BottomSheetListener is a callback listener used to pass the BottomSheet item clicks on
     */
    interface BottomSheetListener {
        /**
         * @param index the chosen option: KICK_USER, KICK_BAN_USER, REPORT or HANG_FLOWER
         * @param uid  unique id of the user shown in the sheet
         */
        fun onOptionClick(index: Int, uid: String)
    }
}

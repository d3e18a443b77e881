/*
 * Shows a mixed list of explore posts, advertisements and live-stream entries in a RecyclerView,
 * picking a card layout for each row from a type code carried by its model. getItemViewType reads
 * that code, onCreateViewHolder inflates the matching card and holder, and onBindViewHolder fills
 * the card and attaches a tap handler. Tapping a post or live-stream card refetches its Firestore
 * document and puts a fresh model in the row. It then opens a preview or video screen, or removes
 * the row when the document is gone. One isPressed flag, shared by all rows, stops a second fetch
 * from starting while one is pending.
 */
package qjh.rentme.Rent

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import qjh.rentme.Enums.EnumsExplore
import qjh.rentme.Enums.EnumsLivestream
import qjh.rentme.Enums.EnumsProfessional
import qjh.rentme.LiveStreaming.VideoActivity
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

import render.animations.Attention
import render.animations.Render

class PostAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>()  {
    /**
     * Read at tap time, so it can be set after rows are bound; while it is null, the holders' own
     * tap handlers do nothing.
     */
    var listener: OnItemClickListener? = null
    /**
     * List order is display order. Items may be ExploreModel, LiveStreamingModel or any other
     * object. Code that edits this list directly must call the matching notify method itself.
     */
    val dataSet: ArrayList<Any> = arrayListOf()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):RecyclerView.ViewHolder {
        val view: View
        // The layout follows the code from getItemViewType. Any code not listed, such as an
        // ExploreModel with a newer type, gets the update-version card.
        when(viewType){
            EnumsExplore.VERSION_0.type  ->{
                view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.post_cardview,parent,false)
                return MyViewHolder(view)
            }
            EnumsExplore.LIVE_STREAM.type -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.live_stream_cardview, parent, false)
                return StreamingHolder(view)
            }
            EnumsExplore.ADVERTISEMENT.type -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.advertisement_cardview, parent, false)
                return AdvHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.update_version_cardview,parent,false)
                return updateHolder(view)
            }
        }
    }

    /**
     * Live entries report streamingType, not their own type field; that type field only picks the
     * category label in onBindViewHolder. Explore entries report their type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (dataSet[position] is LiveStreamingModel) {
            (dataSet[position] as LiveStreamingModel).streamingType
        }else if (dataSet[position] is ExploreModel){
            (dataSet[position] as ExploreModel).type
        }else{
            // Any other object gets 0, which onCreateViewHolder routes through the same when as
            // every other code.
            0
        }
    }
    /**
     * Has no bound views; onBindViewHolder gives this card at most a toast on tap.
     */
    inner class updateHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Filled only from an ExploreModel whose type is ADVERTISEMENT: its name and about_me.
     */
    inner class AdvHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById<View>(R.id.adv_title) as TextView
        val description: TextView = itemView.findViewById<View>(R.id.adv_description) as TextView
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var name: TextView = itemView.findViewById(R.id.explore_preview_name)
        internal var category: TextView = itemView.findViewById(R.id.explore_preview_category)
        internal var price: TextView = itemView.findViewById(R.id.explore_preview_price)
        internal var image_view: ImageView = itemView.findViewById(R.id.explore_preview_image_view)
        internal var progressBar: ProgressBar = itemView.findViewById(R.id.explore_preview_progress_bar)
        internal var topGradient: ImageView = itemView.findViewById(R.id.top_gradient)
        internal var btmGradient: ImageView = itemView.findViewById(R.id.btm_gradient)
        internal var cardView: CardView = itemView.findViewById(R.id.post_cardview)

        /**
         * Passes the model at the holder's current adapter position. NO_POSITION shows up while
         * the row is being removed, so such taps are skipped. For VERSION_0 rows, onBindViewHolder
         * sets its own handler over this one.
         */
        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) listener!!.onItemClick(
                    dataSet[position]
                )
            }
        }
    }

    inner class StreamingHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var name: TextView = itemView.findViewById(R.id.live_stream_preview_name)
        internal var image_view: ImageView = itemView.findViewById(R.id.live_stream_preview_image_view)
        internal var progressBar: ProgressBar = itemView.findViewById(R.id.live_stream_preview_progress_bar)
        internal var cardView: CardView = itemView.findViewById(R.id.live_cardview)
        internal var category: TextView = itemView.findViewById(R.id.live_stream_preview_category)
        /**
         * Holds the running bitmap load so the next bind of this holder can clear it.
         */
        internal var target: CustomTarget<Bitmap>? = null
        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && listener != null) listener!!.onItemClick(
                    dataSet[position]
                )
            }
        }
    }
    interface OnItemClickListener {
        fun onItemClick(anyModel:Any)
    }
    /**
     * Only the listener is stored; the holders check the field whenever a tap happens.
     */
    fun setOnItemClickListener(listener:OnItemClickListener, position:Int){
        listener.let {
            this.listener = it
        }
    }

    /**
     * The later rows are redrawn because each bound tap handler captured its listPosition.
     * Rebinding gives those handlers the shifted positions.
     */
    private fun removePost(position: Int){
        dataSet.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, itemCount)
    }

    // Blocks further taps while a document fetch is still running
    private var isPressed = false
    /**
     * Each holder is cast by the model's type. This needs getItemViewType to have chosen the same
     * layout for the same model, or the cast fails.
     */
    override fun onBindViewHolder(holders: RecyclerView.ViewHolder, listPosition: Int) {
        val any = dataSet[listPosition]
        val context = holders.itemView.context
        // Both image paths use these options: centre-crop, with the decoded size fixed by
        // override.
        val options : RequestOptions = RequestOptions()
            .centerCrop()
            .override(500,600)

        when (any) {
            is ExploreModel -> {
                val type = any.type
                // These branches match the holders made in onCreateViewHolder: ADVERTISEMENT uses
                // AdvHolder and VERSION_0 uses MyViewHolder.
                if (type == EnumsExplore.ADVERTISEMENT.type){
                    val advHolder = holders as AdvHolder
                    advHolder.title.text = any.name
                    advHolder.description.text = any.about_me
                }else if (type == EnumsExplore.VERSION_0.type) {
                    val holders1 = holders as MyViewHolder
                    //set dimensions
                    val scale = context.resources.displayMetrics.density
                    // Converts dp to px and rounds by adding 0.5 before truncating. At density
                    // 2.0, 250 gives 500.5 and then 500 px, and 400 gives 800 px.
                    val normalHeight = (250 * scale + 0.5f).toInt()
                    val modelHeight = (400 * scale + 0.5f).toInt()
                    // Both branches set height and scale type, so a recycled card never keeps a
                    // size from a row of the other kind.
                    if (any.category == EnumsProfessional.MODEL.type) {
                        holders1.itemView.layoutParams.height = modelHeight
                        holders1.image_view.scaleType = ImageView.ScaleType.FIT_XY
                    } else {
                        holders1.itemView.layoutParams.height = normalHeight
                        holders1.image_view.scaleType = ImageView.ScaleType.CENTER_CROP
                    }

                    // Turns the category code into a label; any code not listed shows "New".
                    val category = any.category
                    category.let {
                        if (it == EnumsProfessional.DATING.type){
                            holders1.category.text = "Dating"
                        }
                        else if (it == EnumsProfessional.GAMER.type){
                            holders1.category.text = "Games"
                        }
                        else if (it == EnumsProfessional.GYM.type){
                            holders1.category.text = "Gym"
                        }
                        else if (it == EnumsProfessional.SPORTS.type){
                            holders1.category.text = "Sports"
                        }
                        else if (it == EnumsProfessional.TOUR.type){
                            holders1.category.text = "Tour"
                        }
                        else if (it == EnumsProfessional.TUTOR.type){
                            holders1.category.text = "Tutor"
                        }
                        else if (it == EnumsProfessional.PHOTOGRAPHER.type){
                            holders1.category.text = "Photographer"
                        }
                        else if (it == EnumsProfessional.FRIENDS.type){
                            holders1.category.text = "Buddy"
                        }
                        else if (it == EnumsProfessional.BODYGUARD.type){
                            holders1.category.text = "Bodyguard"
                        }
                        else if (it == EnumsProfessional.MODEL.type){
                            holders1.category.text = "Modelling"
                        }
                        else{
                            holders1.category.text = "New"
                        }
                    }

                    // On tap, bounce the card and show the spinner. Then reload this user's
                    // document, rebuild the model from it and open ExplorePreviewActivity.
                    holders1.itemView.setOnClickListener {
                        if (isPressed){
                            Toast.makeText(context, "Loading...", Toast.LENGTH_LONG).show()
                            return@setOnClickListener
                        }
                        // Set before the fetch starts. Every outcome clears it first thing in
                        // onComplete, so a failed fetch does not leave taps blocked.
                        isPressed = true
                        holders1.progressBar.visibility = View.VISIBLE
                        holders1.progressBar.isIndeterminate = true
                        val render = Render(context)
                        render.setAnimation(Attention().Bounce(holders1.itemView))
                        render.start()
                        // The callback runs later and uses the holders1 and listPosition captured
                        // when this row was bound.
                        FirebaseFirestore.getInstance().collection("USERS").document((any).uid).get().addOnCompleteListener(object :
                            OnCompleteListener<DocumentSnapshot> {
                            override fun onComplete(task: Task<DocumentSnapshot>) {
                                isPressed = false
                                holders1.progressBar.visibility = View.GONE
                                var error: String? = null
                                if (task.isSuccessful){
                                    // A successful task is assumed to carry a snapshot.
                                    val documentSnapshot = task.result!!
                                    if (documentSnapshot.exists()){
                                        // A document counts as present only if it exists and has a
                                        // timestamp under "t". Otherwise the row is removed, just
                                        // as for a missing document.
                                        val timeStamp = documentSnapshot.getTimestamp("t")
                                        if (timeStamp != null){
                                            // A missing "ty" counts as VERSION_0. Any other
                                            // version does nothing at all: no toast, no row
                                            // change, no navigation.
                                            val version = documentSnapshot.getLong("ty")?.toInt() ?: EnumsExplore.VERSION_0.type
                                            if (version == EnumsExplore.VERSION_0.type){
                                                val cate: List<Any?>? = documentSnapshot.get("cat") as? List<Any?>
                                                val uid = documentSnapshot.getString("uid")
                                                val nick = documentSnapshot.getString("nick") ?: ""
                                                val bio = documentSnapshot.getString("bio") ?: ""
                                                val username = documentSnapshot.getString("um") ?: "error"
                                                val time = documentSnapshot.getTimestamp("t") ?: Timestamp.now()
                                                // If "urls" or "pr" is missing, the callback ends
                                                // here with no toast. The spinner and isPressed were
                                                // already reset above.
                                                val urls = documentSnapshot.get("urls" ) as? ArrayList<String> ?: return
                                                val videos = documentSnapshot.get("video") as? ArrayList<String>
                                                val price =  documentSnapshot.getLong("pr") ?: return
                                                val numberOfViews =  documentSnapshot.getLong("vws")?.toInt() ?: 0
                                                val info = Utility.info(documentSnapshot, price)
                                                // Only the first entry of the "cat" list is used; a
                                                // missing or empty list falls back to DATING. For
                                                // example, cat = [3] gives categoryInt 3.
                                                var categoryLong = cate?.firstOrNull() as Long?
                                                var categoryInt = categoryLong?.toInt() ?: EnumsProfessional.DATING.type
                                                val exploreModel: ExploreModel? = Utility.convertDocToExploreModel(categoryInt,
                                                    version, uid!!, nick,bio,
                                                    info, username,price,time,urls,videos, numberOfViews)
                                                // If conversion returns null, nothing opens and no
                                                // toast is shown.
                                                if (exploreModel != null) {
                                                    // The row is redrawn with the fresh data before the
                                                    // preview opens, so the list matches the document on
                                                    // return.
                                                    dataSet[listPosition] = exploreModel
                                                    notifyItemChanged(listPosition)
                                                    val intent = Intent(context, ExplorePreviewActivity::class.java)
                                                    intent.putExtra(ExplorePreviewActivity.UID, exploreModel.uid)
                                                    intent.putExtra(ExplorePreviewActivity.NICKNAME, exploreModel.name)
                                                    intent.putExtra(ExplorePreviewActivity.INFO, exploreModel.info)
                                                    intent.putExtra(ExplorePreviewActivity.DESCRIP, exploreModel.about_me)
                                                    intent.putExtra(ExplorePreviewActivity.PRICE, exploreModel.price)
                                                    intent.putExtra(ExplorePreviewActivity.IMAGE_URL, exploreModel.image_urls.toTypedArray())
                                                    intent.putExtra(ExplorePreviewActivity.VIDEOS_URL, exploreModel.video_urls?.toTypedArray())
                                                    intent.putExtra(ExplorePreviewActivity.NUMBER_OF_VIEWS, exploreModel.view_number)
                                                    // The cast needs this RecyclerView to sit in an
                                                    // Activity context; the scene transition is built
                                                    // from that Activity.
                                                    val options = ActivityOptions.makeSceneTransitionAnimation(context as Activity)
                                                    context.startActivity(intent, options.toBundle())
                                                }
                                            }
                                        }else{
                                            removePost(listPosition)
                                            error = "Does not exist anymore"
                                        }
                                    }else{
                                       removePost(listPosition)
                                       error = "Does not exist anymore"
                                    }
                                }else {
                                    error = "try again"

                                }

                                // A toast is shown only for a removed row or a failed fetch. The
                                // early returns above skip it.
                                error?.let { Toast.makeText(holders1.itemView.context, it, Toast.LENGTH_LONG).show() }
                            }

                        })

                    }
                    holders1.name.text = any.name
                    // Loads only the first image URL, so every VERSION_0 model needs at least one.
                    Glide
                        .with(context)
                        .load(any.image_urls[0])
                        .apply(options)
                        .into(holders1.image_view)
                    // Shows twice the stored price: a price of 30 displays as "$60".
                    holders1.price.text = "$" + (any.price * 2).toString()
                }
                else {
                    // Other explore types fill no views and only show an update toast on tap.
                    holders.itemView.setOnClickListener {
                        Toast.makeText(context, "RentB new update", Toast.LENGTH_LONG).show()
                    }
                }
            }
            is LiveStreamingModel -> {

                // Works only if every LiveStreamingModel's streamingType selected the stream
                // layout.
                val holders1 = holders as StreamingHolder
                holders1.name.text = any.channel_id
                holders1.name.isSelected = true

                // A recycled row's earlier load is cancelled, so it cannot land here.
                holders1.target?.let { Glide.with(context).clear(it) }
                // The target is kept on the holder so the next bind can cancel this load.
                holders1.target = Glide.with(context)
                    .asBitmap()
                    .apply(options)
                    .load(any.url)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            holders1.image_view.setImageBitmap(resource)
                        }

                        // On failure the image is cleared, so a bitmap from the row's earlier
                        // model does not stay visible.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            holders1.image_view.setImageDrawable(null)
                        }

                        // Glide calls this when the load is cleared by the next bind. The view
                        // lets go of the bitmap before Glide reuses it.
                        override fun onLoadCleared(placeholder: Drawable?) {
                            holders1.image_view.setImageDrawable(null)
                        }
                    })


                // The stream type picks the label; CUSTOM shows the model's own tag.
                any.type.let {type ->
                    when (type) {
                        EnumsLivestream.AUCTION.type -> holders1.category.text = "Auction"
                        EnumsLivestream.SIAM_DIU.type ->holders1.category.text = "Siamdiu"
                        EnumsLivestream.CUSTOM.type ->holders1.category.text = any.tag
                        else -> {
                            // Unknown stream types still show the name and image set above. The
                            // return then skips the fetch handler below, so a tap only shows a
                            // toast.
                            holders.itemView.setOnClickListener {
                                Toast.makeText(context, "RentB new update", Toast.LENGTH_LONG).show()
                            }
                            return
                        }
                    }
                }


                // Same guard and spinner as post cards, but the document is read from LIVE.
                holders1.itemView.setOnClickListener {
                    if (isPressed){
                        Toast.makeText(context, "Loading...", Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }
                    isPressed = true
                    holders1.progressBar.visibility = View.VISIBLE
                    holders1.progressBar.isIndeterminate = true

                    FirebaseFirestore.getInstance().collection("LIVE").document((any).uid).get().addOnCompleteListener(object :
                        OnCompleteListener<DocumentSnapshot> {
                        override fun onComplete(task: Task<DocumentSnapshot>) {
                            isPressed = false
                            holders1.progressBar.visibility = View.GONE
                            var error: String? = null
                            if (task.isSuccessful){
                                val documentSnapshot = task.result!!
                                if (documentSnapshot.exists()){
                                    // If the signed-in user's uid is in the "b" list, entry stops
                                    // with a toast and the row is left unchanged. This read needs
                                    // a signed-in user.
                                    val bannedArray = documentSnapshot.get("b") as? ArrayList<String>
                                    if (bannedArray != null){
                                        if (bannedArray.contains(FirebaseAuth.getInstance().currentUser!!.uid)){
                                            Toast.makeText(context, "Cant enter", Toast.LENGTH_LONG).show()
                                            return
                                        }
                                    }
                                    // A missing "ver" ends the callback with no toast. "chid", "u"
                                    // and "t" must all be present, or the !! throws.
                                    val version = documentSnapshot.getLong("ver") ?: return
                                    val type = version.toInt()
                                    val id = documentSnapshot.id
                                    val channelid = documentSnapshot.getString("chid")!!
                                    val profile_url = documentSnapshot.getString("u")!!
                                    val time = documentSnapshot.getTimestamp("t")!!
                                    val gift = documentSnapshot.getString("g")
                                    val streamingModel = LiveStreamingModel(type, EnumsExplore.LIVE_STREAM.type, id,channelid,profile_url,time,gift)
                                    // The row gets a model built from the fresh document, with its
                                    // type taken from "ver".
                                    dataSet[listPosition] = streamingModel
                                    notifyItemChanged(listPosition)
                                    // If the type changed since the row was bound, the row is only
                                    // relabelled and the user must tap again. For example, a row
                                    // bound as AUCTION that is now CUSTOM shows its tag and does
                                    // not enter.
                                    if (type != any.type){
                                        Toast.makeText(context, "updated!", Toast.LENGTH_LONG).show()
                                        return
                                    }
                                    // Raises the stream's view counter by one. Merge creates the
                                    // counter document if it is missing. The write is not awaited,
                                    // so entry goes ahead whether or not it succeeds.
                                    FirebaseFirestore.getInstance().collection("LIVE").document(id).collection("INFO").document("vws").set(mapOf("vws" to FieldValue.increment(1L)), SetOptions.merge())

                                    // The shown name is profile_name, then username, then "A" if
                                    // both are null.
                                    var nick = PreferencesUtility.profile_name
                                    if (nick == null){
                                        nick = PreferencesUtility.username
                                    }
                                    // The audience entry gets a server-side timestamp rather than
                                    // the device clock.
                                    var hashMap:MutableMap<String, Any> = mutableMapOf(
                                        "name" to (nick ?: "A"),
                                        "t" to FieldValue.serverTimestamp()
                                    )
                                    // "u" is added only when an image URL is stored.
                                    PreferencesUtility.image_url?.let { hashMap["u"] = it }
                                    // Each viewer has one entry, keyed by their uid. Merge means
                                    // joining again updates that entry and does not create a
                                    // second one.
                                    FirebaseFirestore.getInstance().collection("LIVE").document(id).collection("AUD").document(FirebaseAuth.getInstance().currentUser!!.uid).set(
                                        hashMap,
                                        SetOptions.merge()
                                    )
                                    val intent = Intent(context, VideoActivity::class.java)
                                    intent.putExtra("CHANNEL", id)
                                    intent.putExtra("ROOM_NAME", channelid)
                                    // Set on the class before startActivity, so VideoActivity can
                                    // read the broadcaster id from it. That id is the LIVE
                                    // document id.
                                    VideoActivity.broadcasterFirebaseUid = id
                                    intent.putExtra("PROFILE_URL" , profile_url)
                                    intent.putExtra("ROLE" ,2)
                                    intent.putExtra("VIDEO_TYPE" ,any.type)
                                    context.startActivity(intent)
                                }else{
                                    // A missing live document removes its row from the list.
                                    removePost(listPosition)
                                    error = "Does not exist anymore"
                                }
                            }else {
                                error = "Please try again"
                            }
                            error?.let { Toast.makeText(holders1.itemView.context, it, Toast.LENGTH_LONG).show() }

                        }
                    })
                }
            }
        }
    }
    /**
     * The row count always follows dataSet; there is no other store.
     */
    override fun getItemCount(): Int {
        return dataSet.size
    }
}

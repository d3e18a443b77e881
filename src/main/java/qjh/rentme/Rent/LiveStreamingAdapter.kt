/*
 * Shows a mixed list in a RecyclerView, where each item's own type field, read by getItemViewType,
 * picks either a live-stream card or an update card. Live-stream cards show the channel id and a
 * bitmap that Glide loads from the item's url. Tapping one reads the item's document from the
 * Firestore LIVE collection by uid. It then swaps in a rebuilt model, removes the row if the
 * document is gone, or reports failure in a dialog. A refreshed item whose type is SIAM_DIU opens
 * VideoActivity for its channel, and the adapter-wide isPressed flag lets only one such read run
 * at a time.
 */
package qjh.rentme.Rent

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import com.google.firebase.firestore.FirebaseFirestore

import qjh.rentme.Enums.EnumsExplore
import qjh.rentme.Enums.EnumsLivestream
import qjh.rentme.LiveStreaming.VideoActivity
import qjh.rentme.R

class LiveStreamingAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Holds LiveStreamingModel and ExploreModel items side by side; it is public and mutable, so a
     * change made to it from outside needs a matching notify call before the list redraws.
     */
    val dataSet : ArrayList<Any> = ArrayList()
    var listener: OnItemClickListener? = null
    /**
     * Shared by all rows, not kept per row: while one row's read is pending, a tap on any SIAM_DIU
     * row shows the wait toast instead of starting a second read, and only the read's completion
     * callback resets it.
     */
    private var isPressed = false

    /**
     * Stores the listener that SiamDiuViewHolder's own click handler calls with the tapped item.
     */
    fun setOnItemClickListener(listener : OnItemClickListener, position: Int){
        this.listener =  listener
    }

    /**
     * Any view type other than SIAM_DIU's, including the 0 that getItemViewType returns for items
     * of other classes, gets the empty updateHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var holder : RecyclerView.ViewHolder
         if(viewType == EnumsLivestream.SIAM_DIU.type){
             holder = SiamDiuViewHolder(LayoutInflater.from(parent.context)
                 .inflate(
                     R.layout.live_stream_cardview,
                     parent, false))
         } else {
             holder = updateHolder(LayoutInflater.from(parent.context)
                 .inflate(
                     R.layout.update_version_cardview,
                     parent,false
                 )
             )
         }
        return holder
    }


    /**
     * Returns the item's own type field, so item types and view types share one number space; an
     * item of any other class maps to 0.
     */
    override fun getItemViewType(position: Int): Int {
        val o = dataSet[position]
        return if(o is LiveStreamingModel){
            o.type
        }
        else if(o is ExploreModel){
            o.type
        }
        else{
            0
        }
    }

    /**
     * position must be a current index in dataSet; notifyItemRemoved then shifts later rows up
     * without a full redraw.
     */
    internal fun removePost(position: Int) {
        dataSet.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Only LiveStreamingModel items of type SIAM_DIU get bound; ExploreModel items and other
     * LiveStreamingModel types keep their holder as inflated.
     */
    override fun onBindViewHolder(holders: RecyclerView.ViewHolder, listPosition: Int) {
        val o = dataSet[listPosition]
        when(o){
            is LiveStreamingModel ->{

                when (o.type) {
                    EnumsLivestream.SIAM_DIU.type -> {
                        // The cast holds because onCreateViewHolder built this holder from the
                        // same type value.
                        val holder = holders as SiamDiuViewHolder
                        holder.name.text = o.channel_id
                        // A recycled row's earlier load is cancelled, so it cannot land here.
                        holder.target?.let { Glide.with(context).clear(it) }
                        // The target is kept on the holder so the next bind of this holder can
                        // clear it.
                        holder.target = Glide.with(context)
                            .asBitmap()
                            .load(o.url)
                            .into(object : CustomTarget<Bitmap>(){
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?,
                                ) {
                                    holder.image_view.setImageBitmap(resource)
                                }

                                // The bitmap goes back to Glide here, so the view lets go of it.
                                override fun onLoadCleared(placeholder: Drawable?) {
                                    holder.image_view.setImageDrawable(null)
                                }
                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    super.onLoadFailed(errorDrawable)
                                    holder.image_view.setImageDrawable(null)
                                }
                            })

                        // This replaces the click listener set in SiamDiuViewHolder's init, so
                        // bound SIAM_DIU rows run the read below instead of calling
                        // OnItemClickListener.
                        holder.itemView.setOnClickListener {
                           if(isPressed){
                               Toast
                                   .makeText(context, "Loading please wait", Toast.LENGTH_LONG)
                                   .show()
                           }
                            else {
                               isPressed = true
                               holder.progressBar.visibility = View.VISIBLE
                               holder.progressBar.isIndeterminate = true

                               // Reads the document whose id is the item's uid; the callback runs
                               // whether the read succeeds or fails.
                               FirebaseFirestore
                                   .getInstance()
                                   .collection("LIVE")
                                   .document(o.uid)
                                   .get()
                                   .addOnCompleteListener{ task ->
                                       // Rows may have moved or gone meanwhile, so the item is
                                       // found again.
                                       val index = dataSet.indexOfFirst { it === o }
                                       // Cleared before any branch, so every outcome, a missing
                                       // ver included, allows the next tap.
                                       isPressed = false
                                       holder.progressBar.visibility= View.GONE
                                       var message: String? = null
                                       if(task.isSuccessful){
                                           // On success the result is present, though the document
                                           // itself may not exist.
                                           val doc = task.result!!
                                           if(doc.exists()){
                                               val version = doc.getLong("ver")
                                               if(version != null){
                                                   // The rebuilt model takes its type from the ver
                                                   // field and its streamingType from
                                                   // EnumsExplore.LIVE_STREAM; chid, u and t are read
                                                   // with !!, so the document must hold all three.
                                                   val refreshed = LiveStreamingModel(
                                                       version.toInt(),
                                                       EnumsExplore.LIVE_STREAM.type,
                                                       doc.id,
                                                       doc.getString("chid")!!,
                                                       doc.getString("u")!!,
                                                       doc.getTimestamp("t")!!
                                                   )
                                                   // index is -1 when the item left dataSet meanwhile;
                                                   // then only the list update is skipped and the
                                                   // action below still runs.
                                                   if(index >= 0) {
                                                       dataSet[index] = refreshed
                                                       notifyItemChanged(index)
                                                   }


                                                   // A ver equal to SIAM_DIU's type keeps the row a
                                                   // live card and opens the video screen; any other
                                                   // ver makes getItemViewType turn the row into an
                                                   // update card, and only the toast is shown.
                                                   if(refreshed.type == EnumsLivestream.SIAM_DIU.type) {
                                                       val intent = Intent(context,
                                                           VideoActivity::class.java
                                                       )
                                                       intent.putExtra("CHANNEL",refreshed.channel_id)
                                                       // The broadcaster uid goes through a static field on
                                                       // VideoActivity rather than an extra, so it has to
                                                       // be set before startActivity.
                                                       VideoActivity.broadcasterFirebaseUid = refreshed.uid
                                                       intent.putExtra("ROLE", 2)
                                                       context.startActivity(intent)
                                                   } else {
                                                       Toast.makeText(
                                                           context, "updated!", Toast.LENGTH_LONG)
                                                           .show()
                                                   }
                                               }

                                           } else {
                                               // A deleted document removes its row, if still
                                               // present, before the dialog says why.
                                               if(index >= 0) removePost(index)
                                               message = "Does not exist anymore"
                                           }
                                       }else{   message = "Please try again"}

                                       // A null message means the item was refreshed or ver was
                                       // missing, and no dialog is shown.
                                       if(message != null){
                                           AlertDialog.Builder(holder.itemView.context)
                                               .setTitle("Contact")
                                               .setMessage(message)
                                               .setPositiveButton("Ok", DialogInterface.OnClickListener { di, _ ->
                                                   di.dismiss()
                                               })
                                               .show()
                                       }
                                   }
                           }
                        }
                    }
                }
            }

            is ExploreModel -> {
            }

        }

    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    /**
     * Holds no views; every non-SIAM_DIU row shows the bare update layout.
     */
    inner class updateHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    }

    inner class SiamDiuViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){

        internal var name: TextView = itemView.findViewById(R.id.live_stream_preview_name)
        internal var image_view: ImageView = itemView.findViewById(R.id.live_stream_preview_image_view)
        internal var progressBar : ProgressBar = itemView.findViewById(R.id.live_stream_preview_progress_bar)
        internal var cardView : CardView = itemView.findViewById(R.id.live_cardview)
        /**
         * Last Glide target loaded into this holder; null until the first bind.
         */
        internal var target: CustomTarget<Bitmap>? = null

        init {
            // Bound SIAM_DIU rows get this listener replaced in onBindViewHolder; adapterPosition
            // is checked against NO_POSITION because the row may already be removed or not yet
            // laid out when the tap arrives.
            itemView.setOnClickListener{
                val position = adapterPosition
                if(position != RecyclerView.NO_POSITION){
                    listener?.onItemClick(dataSet[position])
                }
            }
        }

    }

    /**
     * Receives the raw dataSet item, so the receiver has to check its class.
     */
    interface OnItemClickListener{
        fun onItemClick(anyModel: Any)
    }

}

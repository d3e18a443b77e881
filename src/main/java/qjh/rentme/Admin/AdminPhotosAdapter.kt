/*
 * Shows a list of PhotoModel items as cards, each with an image, an add-photo button and a
 * progress bar. The caller fills dataSet in place and registers a listener through
 * setOnItemClickListener. onBindViewHolder reads each model to load its image with Glide and to
 * choose whether the button or the progress bar is visible. A tap on a card's button is resolved
 * to the holder's current position and passed, with the matching model, to the listener.
 */
package qjh.rentme.Admin

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import qjh.rentme.PhotoModel
import qjh.rentme.R

class AdminPhotosAdapter(private val context: Context) : RecyclerView.Adapter<AdminPhotosAdapter.MyViewHolder>() {
    /**
     * The adapter reads this list directly for count and binding, so a caller changing it must
     * also call the matching notify method.
     */
    val dataSet = ArrayList<PhotoModel>()
    var listener: OnItemClickListener? = null


    fun setOnItemClickListener(listener: AdminPhotosAdapter.OnItemClickListener){
        this.listener = listener
    }

    interface OnItemClickListener{
        fun onItemClick(photo_model: PhotoModel, position: Int)
    }


    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var image_view : ImageView
        internal var photoBtn : ImageButton
        internal var progressBar : ProgressBar
        init {
            image_view = itemView.findViewById(R.id.profile_image_view)
            progressBar = itemView.findViewById(R.id.photo_progress_bar)
            photoBtn = itemView.findViewById(R.id.add_photo)
            photoBtn.setOnClickListener{
                // The position is read at click time, so a card that has moved since binding still
                // reports its current model; NO_POSITION, seen while a removal is pending layout,
                // skips the callback.
                val position = adapterPosition
                if(position != RecyclerView.NO_POSITION){
                    listener?.onItemClick(dataSet[position], position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.add_photo_cardview, parent, false)
        return MyViewHolder(view)
    }

    private fun removePost(position: Int){
        dataSet.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun onBindViewHolder(holder: MyViewHolder, listPosition: Int) {
        val model = dataSet[listPosition]
        // An empty data string clears the image, so a recycled holder does not keep showing the
        // previous card's photo.
        if (model.data != "") {
            Glide.with(context).load(model.data)
                .into(holder.image_view)
        } else {
            holder.image_view.setImageDrawable(null)
        }
        // While a model is loading, the progress bar takes the button's place, which keeps the
        // button from being tapped again.
        if(model.loading){
            holder.photoBtn.visibility = INVISIBLE
            holder.progressBar.visibility = VISIBLE
        } else{
            holder.photoBtn.visibility = VISIBLE
            holder.progressBar.visibility = INVISIBLE
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }



}

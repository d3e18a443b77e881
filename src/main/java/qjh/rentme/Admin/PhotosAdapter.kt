/*
 * Binds a caller-supplied list of PhotoModel items to cards, each showing an image, an add-photo
 * button and a progress bar. The list must be assigned to dataSet before the RecyclerView asks for
 * the item count. Each bind loads the model's image with Glide and shows either the button or the
 * progress bar, depending on the loading flag. Button taps go to the registered listener with the
 * tapped model and its current position.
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

class PhotosAdapter(private val context: Context) : RecyclerView.Adapter<PhotosAdapter.MyViewHolder>() {
    /**
     * Reading this before it is assigned, for example through getItemCount, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dataSet : ArrayList<PhotoModel>
    var listener: OnItemClickListener? = null


    fun setOnItemClickListener(listener: OnItemClickListener){
        this.listener = listener
    }

    interface OnItemClickListener{
        fun onItemClick(photoModel: PhotoModel, position: Int)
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
                // NO_POSITION appears while the item is being removed or relaid out, and in that
                // case the click is dropped rather than indexing the list.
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

    override fun onBindViewHolder(holder: MyViewHolder, listPosition: Int) {
        val model = dataSet[listPosition]
        // An empty string means there is no photo, so the view is cleared instead of keeping a
        // recycled image.
        if (model.data != "") {
            Glide.with(context).load(model.data)
                .into(holder.image_view)
        } else {
            holder.image_view.setImageDrawable(null)
        }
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

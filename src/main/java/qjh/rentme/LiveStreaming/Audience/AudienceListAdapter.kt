/*
 * Binds the audience list held in dataSet to circular profile items; AudienceFrag changes that
 * list directly and then calls the matching notify method. Every position uses the single view
 * type from audience_item, and each holder shows its member through Utility.setProfileImage with
 * the member's image url and name. A tap looks up the member at the holder's current position and
 * passes it to the listener set through setOnItemClickListener.
 */
package qjh.rentme.LiveStreaming.Audience

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import qjh.rentme.R
import qjh.rentme.Utility.Utility

class AudienceListAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter only reads this list; whoever changes it must follow each change with the
     * matching notify call, or positions and views fall out of step.
     */
    val dataSet : ArrayList<AudienceModel> = arrayListOf()
    /**
     * Null until setOnItemClickListener is called; taps before that do nothing.
     */
    private var listener : OnItemClickListener? = null

    companion object {
        private val NORMAL = 0
    }

    override fun getItemViewType(position: Int): Int {
        return NORMAL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudienceViewHolder {
        // getItemViewType always returns NORMAL, so the else branch is reached only if view types
        // are added.
        if(viewType == NORMAL){
            val rootView = LayoutInflater.from(parent.context)
                .inflate(R.layout.audience_item, parent, false)
            return AudienceViewHolder(rootView)
        }
        else{
            throw IllegalArgumentException()
        }
    }

    fun getItem(position: Int) : AudienceModel {
        return this.dataSet[position]
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder here is an AudienceViewHolder; the nullable cast skips binding for any
        // other holder type.
        val resultHolder =  holder as? AudienceViewHolder
        resultHolder?.let {
            val item = getItem(position)
            Utility.setProfileImage(
                context = it.itemView.context,
                image_url = item.url,
                profile_name = item.name,
                settings_profile_image_label = it.profile_label,
                imgb_avatar_wrap = it.profile_image,
                default_imgb_avatar_wrap = it.profile_image_background
            )
        }
    }

    inner class AudienceViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){

        val profile_label : TextView
        val profile_image : CircleImageView
        val profile_image_background : CircleImageView
        init {
            profile_label = itemView.findViewById<View>(R.id.audience_image_profile_label) as TextView
            profile_image = itemView.findViewById<View>(R.id.audience_profile_image) as CircleImageView
            profile_image_background = itemView.findViewById<View>(R.id.audience_profile_image_background) as CircleImageView

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The position is read at tap time, so it reflects inserts and removals made
                    // since binding; NO_POSITION, seen while the adapter has pending changes,
                    // makes the tap do nothing.
                    val position = adapterPosition
                    if(position != RecyclerView.NO_POSITION){
                        listener?.onItemClick(getItem(position))
                    }
                }
            })
        }
    }

    interface OnItemClickListener {
        fun onItemClick(aud_model: AudienceModel)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

}

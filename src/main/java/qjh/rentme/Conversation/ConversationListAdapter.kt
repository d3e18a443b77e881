/*
 * Binds conversation rows to RecyclerView items; callers submit whole lists through submitList and
 * DiffUtil works out what changed. Each holder shows name, latest message, an unread badge and a
 * date, plus either a Glide-loaded image or, when there is no URL or the load fails, the name's
 * first letter on a coloured circle. Taps and long presses look up the row's current item and pass
 * it to the listener registered through setOnItemClickListener; with none registered they do
 * nothing.
 */
package qjh.rentme.Conversation

import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Date
import qjh.rentme.R
import qjh.rentme.Utility.Utility

/**
 * ListAdapter keeps the current list and diffs each submitted list with DIFF_CALLBACK, so getItem
 * reads the latest committed list.
 */
class ConversationListAdapter : ListAdapter<Conversation, ConversationListAdapter.ConversationViewHolder>(
    DIFF_CALLBACK
) {

    // Create interface to set click listener
    interface OnItemClickListener {
        fun onItemClick(current: Conversation)
        fun onItemLongClick(current: Conversation, contextMenu: ContextMenu)
    }

    /**
     * Null until setOnItemClickListener is called; the holder's handlers read it on every event,
     * so a listener set after binding still takes effect.
     */
    private var listener: OnItemClickListener? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ConversationListAdapter.ConversationViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself; passing parent
        // still lets the layout params apply.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.conversation_item, parent, false)
        return ConversationViewHolder(
            view
        )
    }

    override fun onBindViewHolder(
        holder: ConversationListAdapter.ConversationViewHolder,
        position: Int
    ) {
        val conversation = getItem(position)
        holder.conversation_name.text = conversation.name
        holder.conversation_latest_msg.text = conversation.msg

        val image_url = conversation.image_url
        // Load the image into imageview using Glide
        if (image_url != null) {
            Glide.with(holder.itemView.context)
                .load(image_url)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Letter avatar as fallback: the first character uppercased, e.g. a name
                        // starting with 'm' shows 'M', with the circle colour picked from that
                        // same character. The name must be non-empty, since its first character is
                        // read.
                        holder.conversation_image_profile_label.text = conversation.name[0].toString().toUpperCase()
                        holder.conversation_profile_image_background.setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(conversation.name[0]))
                        holder.conversation_image_profile_label.visibility = View.VISIBLE
                        // Returning false lets Glide carry on with its usual failure handling for
                        // the target.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // A recycled holder may still show a letter, which the loaded image
                        // replaces.
                        holder.conversation_image_profile_label.visibility = View.GONE
                        holder.conversation_profile_image.setImageDrawable(resource)
                        // Returning false lets Glide still deliver the drawable to the target as
                        // usual.
                        return false
                    }
                })
                .into(holder.conversation_profile_image)

        } else {
            // Cancels a load still pending for a recycled row and clears its image before the
            // letter placeholder is shown.
            Glide.with(holder.itemView.context).clear(holder.conversation_profile_image)
            holder.conversation_profile_image.setImageDrawable(null)

            // Set all the text views text and the round profile image color background and text
            if (conversation.name != null) {
                holder.conversation_image_profile_label.text = conversation.name[0].toString().toUpperCase()
                holder.conversation_profile_image_background.setCircleBackgroundColorResource(
                    Utility.getDefaultProfileImageColor(conversation.name[0])
                )
            }
            // Shown in every branch, so a recycled row whose label an earlier image load had
            // hidden gets it back.
            holder.conversation_image_profile_label.visibility = View.VISIBLE
        }

        // Set the notification count
        if (conversation.notification == 0){
            // GONE rather than INVISIBLE, so no space is left; e.g. 0 hides the badge while 3
            // shows "3".
            holder.conversation_notification_label.visibility = View.GONE
        }else {
            holder.conversation_notification_label.visibility = View.VISIBLE
            holder.conversation_notification_label.text = conversation.notification.toString()
        }

        // Show date differently if it's today or not
        if (DateUtils.isToday(conversation.time_stamp)){
            // time_stamp is in epoch milliseconds; today's messages show only hour and minute in
            // 24-hour form, e.g. 14:05.
            holder.conversation_date.text = SimpleDateFormat("HH:mm").format(Date(conversation.time_stamp)).toString()
        } else {
            // Other days show day/month/two-digit year; a time_stamp of 0, as written by
            // clearLatestMessage, is never today and takes this form.
            holder.conversation_date.text = SimpleDateFormat("dd/MM/yy").format(Date(conversation.time_stamp)).toString()
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Inner so its handlers can reach the adapter's listener and getItem; views are looked up once
     * per holder and reused on each bind.
     */
    inner class ConversationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val chat_holder_layout: RelativeLayout = itemView.findViewById<View>(R.id.chat_holder_layout) as RelativeLayout
        val conversation_name: TextView = itemView.findViewById<View>(R.id.conversation_name) as TextView
        val conversation_latest_msg: TextView = itemView.findViewById<View>(R.id.conversation_latest_msg) as TextView
        val conversation_date: TextView = itemView.findViewById<View>(R.id.conversation_date) as TextView
        val conversation_profile_image: CircleImageView = itemView.findViewById<View>(R.id.conversation_profile_image) as CircleImageView
        val conversation_info_layout: LinearLayout = itemView.findViewById<View>(R.id.conversation_info_layout) as LinearLayout
        val conversation_notification_label: TextView = itemView.findViewById<View>(R.id.conversation_notification_label) as TextView
        val conversation_profile_image_background: CircleImageView = itemView.findViewById<View>(R.id.conversation_profile_image_background) as CircleImageView
        val conversation_image_profile_label: TextView = itemView.findViewById<View>(R.id.conversation_image_profile_label) as TextView

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Read at event time, not bind time, so the item matches the current list
                    // after inserts, removals or moves; it is NO_POSITION while the row is being
                    // removed or a layout is pending, and the event is then dropped.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION && listener != null) {
                        val conversation = getItem(position)
                        listener!!.onItemClick(conversation)
                    }
                }
            })
            // Runs on a long press; the listener fills the given contextMenu for the pressed
            // conversation.
            itemView.setOnCreateContextMenuListener(object : View.OnCreateContextMenuListener {
                override fun onCreateContextMenu(contextMenu: ContextMenu, view: View?, contextMenuInfo: ContextMenu.ContextMenuInfo?) {
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION && listener != null) {
                        val conversation = getItem(position)
                        listener!!.onItemLongClick(conversation, contextMenu)
                    }
                }
            })
        }
    }

    companion object {
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<Conversation> =
            object : DiffUtil.ItemCallback<Conversation>() {
                override fun areItemsTheSame(
                    oldItem: Conversation,
                    newItem: Conversation
                ): Boolean {
                    // Rows are the same conversation when uid matches, so a different uid shows as
                    // a removal plus an insertion rather than an update.
                    return oldItem.uid == newItem.uid
                }

                override fun areContentsTheSame(
                    oldItem: Conversation,
                    newItem: Conversation
                ): Boolean {
                    // Only these five fields count; a change only to type, isAdmin, hasSchedule or
                    // memberUid counts as unchanged and does not rebind the row, while a new
                    // message with a later time_stamp does.
                    return oldItem.time_stamp == newItem.time_stamp
                            && oldItem.notification == newItem.notification
                            && oldItem.image_url == newItem.image_url
                            && oldItem.name == newItem.name
                            && oldItem.msg == newItem.msg
                }
            }
    }
}

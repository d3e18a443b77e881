/*
 * Shows a group chat as a RecyclerView list, drawing each GroupChatModel in the public dataSet as
 * a text bubble, a date or info line, a warning line or an image row. getItemViewType maps a
 * model's type and isMine to one of six view-type ids, onCreateViewHolder inflates the matching
 * layout and holder class, and onBindViewHolder casts the holder back by the model's type and
 * fills it, so the two mappings must agree. The holders are inner classes that share the adapter's
 * single listener and dataSet. On a tap, and for message and image rows also when a context menu
 * is built, a holder looks up its current model by adapter position and passes it to the listener.
 */
package qjh.rentme.GroupChat

import android.content.res.Resources
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date

import ozaydin.serkan.com.image_zoom_view.ImageViewZoom

import qjh.rentme.Enums.EnumsMsg
import qjh.rentme.R

class GroupChatListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list read by getItem, getItemCount and getItemViewType. It is public and the adapter
     * has no add or remove methods, so whoever changes it must also call a RecyclerView notify
     * method for the list to redraw.
     */
    val dataSet = ArrayList<GroupChatModel>()
    /**
     * One listener is shared by every holder. It stays null until setOnItemClickListener is
     * called, and events that arrive before then are dropped.
     */
    private var listener: OnItemClickListener? = null
    var isClick = false


    /**
     * View-type ids passed from getItemViewType to onCreateViewHolder; they only need to be
     * distinct from each other.
     */
    companion object {
        private const val TYPE_MY_MESSAGE = 0
        private const val TYPE_OTHER_MESSAGE = 1
        private const val TYPE_INFO_MESSAGE = 2
        private const val TYPE_WARNING_MESSAGE = 3
        private const val TYPE_OTHER_IMAGE = 4
        private const val TYPE_MY_IMAGE = 5
    }

    /**
     * onItemClick is called from every holder's tap; onItemLongClick is called only from message
     * and image holders, when their context menu is created.
     */
    interface OnItemClickListener {
        fun onItemClick(chat: GroupChatModel)
        fun onItemLongClick(chat: GroupChatModel, contextMenu: ContextMenu)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Mine and other text messages share one layout and holder class; onBindViewHolder
            // makes them differ through chat.isMine.
            TYPE_MY_MESSAGE -> {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.group_chat_item, parent, false)
                GroupChatModelViewHolder(itemView)
            }
            TYPE_OTHER_MESSAGE -> {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.group_chat_item, parent, false)
                GroupChatModelViewHolder(itemView)
            }
            TYPE_INFO_MESSAGE -> {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.info_chat_item, parent, false)
                InfoGroupChatModelViewHolder(itemView)
            }
            TYPE_WARNING_MESSAGE -> {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.warning_chat_item, parent, false)
                WarningGroupChatModelViewHolder(itemView)
            }
            TYPE_OTHER_IMAGE -> {

                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.other_image_chat_item, parent, false)
                OtherImageViewHolder(itemView)

            }
            TYPE_MY_IMAGE -> {

                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.my_image_chat_item, parent, false)
                MyImageViewHolder(itemView)

            }


            else -> {
                // Reached only for an id outside the six constants, which the getItemViewType
                // below never returns.
                throw IllegalArgumentException()
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 until dataSet.size.
     */
    fun getItem(position: Int): GroupChatModel {
        return dataSet[position]
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(mHolder: RecyclerView.ViewHolder, position: Int) {

        val chat = getItem(position)
        // Branches on the model's raw type, not the view type, and casts mHolder to the class
        // getItemViewType chose for that type; if the two mappings differed, the cast would throw
        // ClassCastException.
        val type = chat.type
        if (type == EnumsMsg.MSG.type) {
            val holder = mHolder as GroupChatModelViewHolder
            // Both branches set the background, so a recycled holder never keeps the bubble state
            // of the row it showed before.
            if (chat.uid == "") {
                holder.chat_msg_text_view.background = null
            } else {
                holder.chat_msg_text_view.setBackgroundResource(R.drawable.group_chat_bubble)
            }

            // Only the isMine branch updates the send-status tick and spinner.
            if (chat.isMine) {
                // Caps the bubble at two thirds of the system display width. The division runs
                // first, so 1080 px gives 1080 / 3 * 2 = 720, and 1081 px also gives 720.
                holder.chat_msg_text_view.maxWidth = Resources.getSystem().displayMetrics.widthPixels / 3 * 2

                val reply = chat.reply

                if (reply != null) {
                    // Quoted reply is shown greyed out above the message
                    val start = "> $reply"
                    // With reply "hi", name "Ann" and msg "ok", the text is "> hi", a blank line,
                    // then "Ann: ok". The grey span covers 0 until 4, just "> hi", so the sender
                    // name is not greyed when there is a reply.
                    val end = start + "\n\n" + chat.name + ": " + chat.msg
                    val spannableString = SpannableString(end)
                    val foregroundColorSpan = ForegroundColorSpan(Color.DKGRAY)
                    spannableString.setSpan(foregroundColorSpan, 0, start.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    holder.chat_msg_text_view.setText(spannableString, TextView.BufferType.SPANNABLE)
                } else {

                    val tempMsg = chat.name + ": " + chat.msg

                    // Sender name and colon are greyed out
                    val spannableString = SpannableString(tempMsg)
                    val foregroundColorSpan = ForegroundColorSpan(Color.DKGRAY)
                    // The end index is the name length plus one so that the colon is included: for
                    // "Ann: ok" the span covers 0 until 4, which is "Ann:".
                    spannableString.setSpan(foregroundColorSpan, 0, (chat.name?.length ?: 0) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    holder.chat_msg_text_view.setText(spannableString, TextView.BufferType.SPANNABLE)
                }

                // send_index picks the status marker: 0 shows a red close icon, 1 shows the
                // spinner and hides the tick, and 2 shows the done tick. For these three values
                // only one of the spinner and the tick is visible.
                when (chat.send_index) {
                    0 -> {
                        holder.tick_progress.visibility = View.GONE
                        holder.send_index_tick_image_view.visibility = View.VISIBLE
                        holder.send_index_tick_image_view.setImageResource(R.drawable.ic_close_red_24dp)
                    }
                    1 -> {
                        holder.tick_progress.visibility = View.VISIBLE
                        holder.send_index_tick_image_view.visibility = View.GONE
                        holder.send_index_tick_image_view.setImageResource(R.drawable.ic_undone_tick)
                    }
                    2 -> {
                        holder.tick_progress.visibility = View.GONE
                        holder.send_index_tick_image_view.visibility = View.VISIBLE
                        holder.send_index_tick_image_view.setImageResource(R.drawable.ic_done_tick)
                    }
                }

                // time_stamp is read as epoch milliseconds, here and in the DateUtils.isToday
                // checks below.
                val date = Date(chat.time_stamp)
                // A 12-hour clock, so an afternoon time prints as "2:05 PM". The format uses the
                // device default locale and time zone.
                val format = SimpleDateFormat("h:mm a")
                val time = format.format(date)
                holder.chat_time_text_view.text = time
            } else {
                // Messages from other people hide the send-status tick.
                holder.send_index_tick_image_view.visibility = View.GONE
                val reply = chat.reply
                // The text and span layout repeat the isMine branch above, so a change to the
                // format belongs in both places.
                if (reply != null) {
                    val start = "> $reply"
                    val end = start + "\n\n" + chat.name + ": " + chat.msg
                    val spannableString = SpannableString(end)
                    val foregroundColorSpan = ForegroundColorSpan(Color.DKGRAY)
                    spannableString.setSpan(foregroundColorSpan, 0, start.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    holder.chat_msg_text_view.setText(spannableString, TextView.BufferType.SPANNABLE)

                } else {
                    val tempMsg = chat.name + ": " + chat.msg

                    val spannableString = SpannableString(tempMsg)
                    val foregroundColorSpan = ForegroundColorSpan(Color.DKGRAY)
                    spannableString.setSpan(foregroundColorSpan, 0, (chat.name?.length ?: 0) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    holder.chat_msg_text_view.setText(spannableString, TextView.BufferType.SPANNABLE)
                }
                holder.chat_msg_text_view.maxWidth = Resources.getSystem().displayMetrics.widthPixels / 3 * 2
                val date = Date(chat.time_stamp)
                val format = SimpleDateFormat("h:mm a")
                val time = format.format(date)
                holder.chat_time_text_view.text = time
            }
        } else if (type == EnumsMsg.DATE.type) {
            val holder = mHolder as InfoGroupChatModelViewHolder
            // isToday(ts) gives "Today". Adding one day and testing again is true when ts falls on
            // the calendar day before today, which gives "Yesterday". Any other time is printed
            // with the "dd-MMM-yy" pattern: a two-digit day, a short month name and a two-digit
            // year, in the default locale and time zone.
            if (DateUtils.isToday(chat.time_stamp)) {
                holder.info_chat_msg_text_view.text = "Today"
            } else if (DateUtils.isToday(chat.time_stamp + DateUtils.DAY_IN_MILLIS)) {
                holder.info_chat_msg_text_view.text = "Yesterday"
            } else {
                val date = Date(chat.time_stamp)
                val format = SimpleDateFormat("dd-MMM-yy")
                val time = format.format(date)
                holder.info_chat_msg_text_view.text = time
            }
        } else if (type == EnumsMsg.INFO.type) {
            // INFO rows show msg unchanged in the info layout.
            val holder = mHolder as InfoGroupChatModelViewHolder
            holder.info_chat_msg_text_view.text = chat.msg
        } else if (type == EnumsMsg.WARNING.type) {
            val holder = mHolder as WarningGroupChatModelViewHolder
            holder.warning_chat_msg_text_view.text = chat.msg
        } else if (type == EnumsMsg.VOICE_URL.type) {
            // VOICE_URL and SELF_DESTRUCT rows also use the info layout and show msg as plain
            // text.
            val holder = mHolder as InfoGroupChatModelViewHolder
            holder.info_chat_msg_text_view.text = chat.msg
        } else if (type == EnumsMsg.SELF_DESTRUCT.type) {
            val holder = mHolder as InfoGroupChatModelViewHolder
            holder.info_chat_msg_text_view.text = chat.msg
        } else if (type == EnumsMsg.IMAGE_URL.type) {
            // The model holds no image URL, so an image row clears the picture and spinner a
            // recycled holder may keep, and shows its time.
            val time = SimpleDateFormat("h:mm a").format(Date(chat.time_stamp))
            // The holder class decides which views are updated. getItemViewType chose that class
            // from isMine, so the model is not checked again.
            if (mHolder is MyImageViewHolder) {
                mHolder.my_image_view.setImageDrawable(null)
                mHolder.progress_bar.visibility = View.GONE
                mHolder.image_time_text_view.text = time
            } else if (mHolder is OtherImageViewHolder) {
                mHolder.other_image_view.setImageDrawable(null)
                mHolder.progress_bar.visibility = View.GONE
                mHolder.image_time_text_view.text = time
            }
        }
    }

    /**
     * Replaces any earlier listener. Holders created before this call still use the new one,
     * because they read the adapter's field when an event fires.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Inner, so its handlers can reach the adapter's listener and getItem. Serves both
     * TYPE_MY_MESSAGE and TYPE_OTHER_MESSAGE rows.
     */
    inner class GroupChatModelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each view is looked up once per holder and reused across binds.
         */
        val chat_msg_text_view: TextView = itemView.findViewById<View>(R.id.group_chat_msg_text_view) as TextView
        val send_index_tick_image_view: ImageView = itemView.findViewById<View>(R.id.group_send_index_tick_image_view) as ImageView
        val tick_progress: ProgressBar = itemView.findViewById<View>(R.id.group_tick_progress) as ProgressBar
        val chat_time_text_view: TextView = itemView.findViewById<View>(R.id.group_chat_time_text_view) as TextView

        init {

            itemView.setOnClickListener {
                // The position is read when the click happens, not stored at bind time, so a row
                // that has moved still reports its current model. NO_POSITION, given while the
                // item is being removed or the data is mid-update, drops the click.
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        val item = getItem(adapterPosition)
                        listener!!.onItemClick(item)
                    }
                }
            }


            // Fires when the system builds this view's context menu, usually after a long press.
            // The menu is passed on so the listener can add entries for this chat.
            itemView.setOnCreateContextMenuListener { contextMenu, v, menuInfo ->
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        val item = getItem(adapterPosition)
                        listener!!.onItemLongClick(item, contextMenu)
                    }
                }
            }
        }
    }

    /**
     * Used for DATE, INFO, VOICE_URL, SELF_DESTRUCT and any unlisted type. It reports taps only
     * and registers no context menu.
     */
    inner class InfoGroupChatModelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val info_chat_msg_text_view: TextView = itemView.findViewById<View>(R.id.info_chat_msg_text_view) as TextView

        init {

            itemView.setOnClickListener {
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        val item = getItem(adapterPosition)
                        listener!!.onItemClick(item)
                    }
                }
            }


        }
    }

    /**
     * Warning rows also report taps only.
     */
    inner class WarningGroupChatModelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val warning_chat_msg_text_view: TextView = itemView.findViewById<View>(R.id.warning_chat_msg_text_view) as TextView

        init {

            itemView.setOnClickListener {
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        val item = getItem(adapterPosition)
                        listener!!.onItemClick(item)
                    }
                }
            }

        }
    }

    /**
     * Row for the user's own images (TYPE_MY_IMAGE), with the same tap and context-menu handling
     * as text messages.
     */
    inner class MyImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val image_time_text_view: TextView = itemView.findViewById<View>(R.id.my_image_chat_time_text_view) as TextView
        val progress_bar: ProgressBar = itemView.findViewById<View>(R.id.my_chat_image_progress_bar) as ProgressBar
        val my_image_view: ImageViewZoom = itemView.findViewById<View>(R.id.my_chat_msg_image_view) as ImageViewZoom

        init {

            itemView.setOnClickListener {
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        val item = getItem(adapterPosition)
                        listener!!.onItemClick(item)
                    }
                }
            }


            itemView.setOnCreateContextMenuListener { contextMenu, v, menuInfo ->
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        val item = getItem(adapterPosition)
                        listener!!.onItemLongClick(item, contextMenu)
                    }
                }
            }
        }
    }

    /**
     * Row for images from others (TYPE_OTHER_IMAGE). Its view ids differ from MyImageViewHolder,
     * but its handlers are the same.
     */
    inner class OtherImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val image_time_text_view: TextView = itemView.findViewById<View>(R.id.other_image_chat_time_text_view) as TextView
        val progress_bar: ProgressBar = itemView.findViewById<View>(R.id.other_chat_image_progress_bar) as ProgressBar
        val other_image_view: ImageViewZoom = itemView.findViewById<View>(R.id.other_chat_msg_image_view) as ImageViewZoom

        init {

            itemView.setOnClickListener {
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        val item = getItem(adapterPosition)
                        listener!!.onItemClick(item)
                    }
                }
            }


            itemView.setOnCreateContextMenuListener { contextMenu, v, menuInfo ->
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        val item = getItem(adapterPosition)
                        listener!!.onItemLongClick(item, contextMenu)
                    }
                }
            }
        }
    }

    /**
     * Returns null for an empty list, otherwise the last entry; with five items it returns
     * dataSet[4].
     */
    fun getLastChat(): GroupChatModel? {
        if (itemCount == 0) {
            return null
        }
        return getItem(itemCount - 1)
    }

    /**
     * Same lookup and same bounds rule as getItem.
     */
    fun getChat(position: Int): GroupChatModel {
        return getItem(position)
    }

    /**
     * isMine splits MSG and IMAGE_URL rows into "my" and "other" ids. DATE, INFO, VOICE_URL and
     * SELF_DESTRUCT share the info id, and WARNING has its own id.
     */
    override fun getItemViewType(position: Int): Int {

        val chat = getItem(position)
        val type = chat.type

        if (type == EnumsMsg.MSG.type) {
            return if (chat.isMine) {
                TYPE_MY_MESSAGE
            } else {
                TYPE_OTHER_MESSAGE
            }
        } else if (type == EnumsMsg.DATE.type) {
            return TYPE_INFO_MESSAGE
        } else if (type == EnumsMsg.INFO.type) {
            return TYPE_INFO_MESSAGE
        } else if (type == EnumsMsg.VOICE_URL.type) {
            return TYPE_INFO_MESSAGE
        } else if (type == EnumsMsg.IMAGE_URL.type) {
            return if (chat.isMine) {
                TYPE_MY_IMAGE
            } else {
                TYPE_OTHER_IMAGE
            }
        } else if (type == EnumsMsg.WARNING.type) {
            return TYPE_WARNING_MESSAGE
        } else if (type == EnumsMsg.SELF_DESTRUCT.type) {
            return TYPE_INFO_MESSAGE
        }

        // A type not matched above still gets the info holder, so it never reaches the exception
        // in onCreateViewHolder.
        return TYPE_INFO_MESSAGE
    }

}

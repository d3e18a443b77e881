/*
 * Shows a chat conversation in a RecyclerView by sorting each Chats item, by its type and isMine
 * flag, into one of six row layouts and binding it with text, reply quotes, delivery state,
 * avatars, pictures and times. getItemViewType picks the row kind, onCreateViewHolder inflates the
 * matching layout and holder class, and onBindViewHolder casts the holder back to that class, so
 * the three must agree for every type. Avatars and pictures load through Glide; when an avatar
 * fails, the first letter of a name is shown on a coloured circle instead. Taps on every row, and
 * context-menu requests on text and picture rows, go to one OnItemClickListener. ListAdapter diffs
 * each submitted list with DIFF_CALLBACK to decide which rows change.
 */
package qjh.rentme.Chats

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.SystemClock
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

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import ozaydin.serkan.com.image_zoom_view.ImageViewZoom

import qjh.rentme.R
import qjh.rentme.Enums.EnumsMsg
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

/**
 * The constructor's avatar address and name are used only for rows not sent by the user; the
 * user's own avatar and name are read from PreferencesUtility instead.
 */
class ChatsListAdapter(private val image_url: String?, private val name: String?) : ListAdapter<Chats, RecyclerView.ViewHolder>(
    DIFF_CALLBACK
) {

    /**
     * The single receiver of row taps and context-menu requests; it is null until
     * setOnItemClickListener runs, and while it is null every handler does nothing.
     */
    private var listener: OnItemClickListener? = null

    /**
     * Inflates the layout for the kind that getItemViewType returned; each kind has its own holder
     * class, which onBindViewHolder later casts to without checking.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View?
        return when (viewType) {
            TYPE_MY_MESSAGE -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.chat_item, parent, false)
                ChatsViewHolder(view)
            }
            TYPE_OTHER_MESSAGE -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.other_chat_item, parent, false)
                OtherChatsViewHolder(view)
            }
            TYPE_INFO_MESSAGE -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.info_chat_item, parent, false)
                InfoChatsViewHolder(view)
            }
            TYPE_WARNING_MESSAGE -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.warning_chat_item, parent, false)
                WarningChatsViewHolder(view)
            }
            TYPE_OTHER_IMAGE -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.other_image_chat_item, parent, false)
                OtherImageViewHolder(view)
            }
            TYPE_MY_IMAGE -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.my_image_chat_item, parent, false)
                MyImageViewHolder(view)
            }
            else -> {
                // Reached only for a view type outside the six constants, which getItemViewType
                // never returns.
                throw IllegalArgumentException()
            }
        }
    }

    /**
     * Branches on the same type and isMine tests as getItemViewType, so each cast below matches
     * the holder created for that position; if the two tests drifted apart, the casts would throw
     * ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chats: Chats = getItem(position)
        val context: Context = holder.itemView.context
        if (chats.type == EnumsMsg.MSG.type) {
            // For the user's own text, the bubble is capped at two thirds of the screen width; the
            // integer division comes first, so a 1080-pixel-wide screen gives 1080 / 3 * 2 = 720,
            // and a 1081-pixel one also gives 720.
            if (chats.isMine) {
                (holder as ChatsViewHolder).chat_msg_text_view.maxWidth =
                    Resources.getSystem().displayMetrics.widthPixels / 3 * 2
                // A reply is shown as a quoted line, a blank line, then the message, with only the
                // quote coloured; reply "hi" and message "ok" give "> hi", two newlines, "ok",
                // with characters 0 to 4 in black.
                chats.reply?.let { reply ->
                    val spannableString = SpannableString("> $reply\n\n${chats.msg}")
                    spannableString.setSpan(
                        ForegroundColorSpan(Color.BLACK),
                        0,
                        "> $reply".length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // The SPANNABLE buffer type keeps the colour span on the text.
                    holder.chat_msg_text_view.setText(spannableString, TextView.BufferType.SPANNABLE)
                } ?: run {
                    // Without a reply, the plain message replaces any spannable text left over
                    // from a recycled row.
                    holder.chat_msg_text_view.text = chats.msg
                }
                // Rows flagged is_recep show a fixed logo in place of the user's avatar.
                if (chats.is_recep) {
                    holder.circle_image_view.setImageDrawable(context.getDrawable(R.drawable.ic_receptionist_logo))
                } else {
                    // When no avatar address is stored, the label and image keep whatever a
                    // previous bind of this recycled row left in them.
                    PreferencesUtility.image_url?.let { myImage ->
                        holder.profile_label.visibility = View.GONE
                        Glide
                            .with(context)
                            .load(myImage)
                            .listener(object : RequestListener<Drawable?> {
                                // Clears the avatar before the fallback initial is shown.
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable?>,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    (holder as ChatsViewHolder).circle_image_view.setImageDrawable(null)
                                    // If the image fails to load, the first letter of the user's
                                    // own name, upper-cased, is shown on a colour derived from
                                    // that letter; an empty name shows no letter.
                                    PreferencesUtility.profile_name?.takeIf { it.isNotEmpty() }?.let {
                                        holder.profile_label.visibility = View.VISIBLE
                                        holder.profile_label.text = it[0].toString().toUpperCase()
                                        (holder as ChatsViewHolder).circle_image_view_background.setCircleBackgroundColorResource(
                                            Utility.getDefaultProfileImageColor(it[0])
                                        )
                                    }
                                    // Returning false lets Glide go on with its own failure
                                    // handling for the target.
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable?>,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    (holder as ChatsViewHolder).circle_image_view.setImageDrawable(resource)
                                    // Returning false lets Glide also set the drawable on the
                                    // target given to into, after it has already been set here
                                    // directly.
                                    return false
                                }
                            })
                            .into(holder.circle_image_view)
                    }
                }
                // send_index drives the delivery mark: 0 shows a red cross, 1 shows a spinner with
                // the tick hidden, and 2 shows a done tick; any other value leaves the mark as the
                // row's last bind set it.
                when (chats.send_index) {
                    0 -> {
                        holder.tick_progress.visibility = View.GONE
                        holder.send_index_tick_image_view.visibility = View.VISIBLE
                        holder.send_index_tick_image_view.setImageResource(R.drawable.ic_close_red_24dp)
                    }
                    // The undone tick is set on the tick view even though state 1 hides that view.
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
                // time_stamp is read as milliseconds since the epoch, as Date expects, and the
                // formatter uses the device's default time zone and locale.
                val date = Date(chats.time_stamp)
                // A 12-hour clock, so an afternoon time reads like "3:07 PM". A new formatter is
                // built for every bind.
                val strDateFormat = "h:mm a"
                val dateFormat = SimpleDateFormat(strDateFormat)
                holder.chat_time_text_view.text = dateFormat.format(date)

            } else {
                (holder as OtherChatsViewHolder).other_chat_msg_text_view.let {
                    // Uses the same quote layout as the user's own messages, but the quote is
                    // blue.
                    chats.reply?.let { reply ->
                        val spannableString = SpannableString("> $reply\n\n${chats.msg}")
                        spannableString.setSpan(
                            ForegroundColorSpan(Color.BLUE),
                            0,
                            "> $reply".length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        holder.other_chat_msg_text_view.setText(spannableString, TextView.BufferType.SPANNABLE)
                    } ?: run {
                        holder.other_chat_msg_text_view.text = chats.msg
                    }
                }
                // is_recep rows on this side use a different logo from the one on the user's side.
                if (chats.is_recep) {
                    holder.circle_image_view.setImageDrawable(context.getDrawable(R.drawable.ic_rentb_circle_logo))
                } else {
                    // The other person's avatar comes from the constructor's image_url; when it is
                    // null, the label and image keep their previous state.
                    image_url?.let { otherImage ->
                        holder.profile_label.visibility = View.GONE
                        Glide
                            .with(context)
                            .load(otherImage)
                            .listener(object : RequestListener<Drawable?> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable?>,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    (holder as OtherChatsViewHolder).circle_image_view.setImageDrawable(null)
                                    // Uses the same initial-letter fallback as the user's own
                                    // rows, but builds it from the constructor's name.
                                    name?.takeIf { it.isNotEmpty() }?.let {
                                        holder.profile_label.visibility = View.VISIBLE
                                        holder.profile_label.text = it[0].toString().toUpperCase()
                                        (holder as OtherChatsViewHolder).circle_image_view_background.setCircleBackgroundColorResource(
                                            Utility.getDefaultProfileImageColor(it[0])
                                        )
                                    }
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable?>,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    (holder as OtherChatsViewHolder).circle_image_view.setImageDrawable(resource)
                                    return false
                                }
                            })
                            .into(holder.circle_image_view)
                    }
                }
                // Here the width cap is applied after the text rather than before it; the result
                // is the same two thirds of the screen width.
                holder.other_chat_msg_text_view.maxWidth = Resources.getSystem().displayMetrics.widthPixels / 3 * 2
                val date = Date(chats.time_stamp)
                val strDateFormat = "h:mm a"
                val dateFormat = SimpleDateFormat(strDateFormat)
                holder.other_chat_time_text_view.text = dateFormat.format(date)
            }
        } else if (chats.type == EnumsMsg.IMAGE_URL.type) {
            // For the user's own pictures, the spinner stays visible on every bind until
            // send_index reaches 2, whatever the load result.
            if (chats.isMine) {
                (holder as MyImageViewHolder).let {
                    val date = Date(chats.time_stamp)
                    val strDateFormat = "h:mm a"
                    val dateFormat = SimpleDateFormat(strDateFormat)
                    it.image_time_text_view.text = dateFormat.format(date)
                    if (chats.send_index == 2)
                        it.progress_bar.visibility = View.GONE
                    else it.progress_bar.visibility = View.VISIBLE
                    // image_url is loaded as a local file path here, whereas other people's
                    // pictures load the string as given; when it is null, no load starts and the
                    // image view keeps its previous content.
                    chats.image_url?.let { url ->
                        Glide.with(it.itemView.context)
                            .load(File(url))
                            .listener(object : RequestListener<Drawable?> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable?>,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // Both callbacks return false so that Glide handles the target
                                    // as usual; neither changes the spinner, which only send_index
                                    // controls.
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable?>,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }
                            })
                            .into(it.my_image_view)
                    }
                }
            } else {
                (holder as OtherImageViewHolder).let { holder ->
                    val date = Date(chats.time_stamp)
                    val strDateFormat = "h:mm a"
                    val dateFormat = SimpleDateFormat(strDateFormat)
                    holder.image_time_text_view.text = dateFormat.format(date)
                    // The spinner is shown on every bind and hidden only when the picture is
                    // ready, so it stays visible after a failed load or when image_url is null.
                    holder.progress_bar.visibility = View.VISIBLE
                    chats.image_url?.let { url ->
                        Glide.with(holder.itemView.context)
                            .load(url)
                            .listener(object : RequestListener<Drawable?> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable?>,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // A failed load leaves the spinner showing.
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable?>,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    holder.progress_bar.visibility = View.GONE
                                    return false
                                }
                            })
                            .into(holder.other_image_view)
                    }
                        ?: run {
                            holder.progress_bar.visibility = View.VISIBLE
                        }
                }
            }
        } else if (chats.type == EnumsMsg.DATE.type) {
            (holder as InfoChatsViewHolder).let {
                // Date separators: a stamp that falls within today reads "Today"; if adding one
                // day's milliseconds lands it in today, it was yesterday; anything older shows the
                // day, a short month name and a two-digit year.
                if (DateUtils.isToday(chats.time_stamp))
                    it.info_chat_msg_text_view.text = "Today"
                else if (DateUtils.isToday(chats.time_stamp + DateUtils.DAY_IN_MILLIS))
                    it.info_chat_msg_text_view.text = "Yesterday"
                else {
                    val date = Date(chats.time_stamp)
                    val strDateFormat = "dd-MMM-yy"
                    val dateFormat = SimpleDateFormat(strDateFormat)
                    it.info_chat_msg_text_view.text = dateFormat.format(date)
                }
            }
        } else if (chats.type == EnumsMsg.INFO.type || chats.type == EnumsMsg.VOICE_URL.type || chats.type == EnumsMsg.SELF_DESTRUCT.type) {
            (holder as InfoChatsViewHolder).info_chat_msg_text_view.text = chats.msg
        } else if (chats.type == EnumsMsg.WARNING.type) {
            (holder as WarningChatsViewHolder).warning_chat_msg_text_view.text = chats.msg
        }
    }

    /**
     * Warning rows only forward taps; they set up no context menu.
     */
    inner class WarningChatsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val warning_chat_msg_text_view: TextView = itemView.findViewById(R.id.warning_chat_msg_text_view)

        init {
            itemView.setOnClickListener {
                // A holder that has been removed, or is waiting for a layout pass, has no adapter
                // position, so the tap is dropped rather than reading the wrong item.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                // Blocks the thread handling the click for 25 milliseconds before the listener is
                // called.
                SystemClock.sleep(25)
                if (listener != null) {
                    // The item is looked up by position at tap time, so the listener gets the
                    // row's current item, not the one from bind time.
                    val chats: Chats = getItem(adapterPosition)
                    listener!!.onItemClick(chats)
                }
            }
        }
    }

    /**
     * Info rows serve date separators, info, voice and self-destruct messages, and any
     * unrecognised type; like warning rows, they forward only taps.
     */
    inner class InfoChatsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val info_chat_msg_text_view: TextView = itemView.findViewById(R.id.info_chat_msg_text_view)

        init {
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                SystemClock.sleep(25)
                if (listener != null) {
                    val chats: Chats = getItem(adapterPosition)
                    listener!!.onItemClick(chats)
                }
            }
        }
    }

    /**
     * Besides taps, the other person's text row passes the context menu being built for a long
     * press to onItemLongClick, so the listener can add entries to it.
     */
    inner class OtherChatsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val other_chat_msg_text_view: TextView = itemView.findViewById(R.id.other_chat_msg_text_view)
        val other_chat_time_text_view: TextView = itemView.findViewById(R.id.other_chat_time_text_view)
        val circle_image_view_background: CircleImageView =
            itemView.findViewById(R.id.other_chat_profile_image_background)
        val profile_label: TextView = itemView.findViewById(R.id.other_chat_image_profile_label)
        val circle_image_view: CircleImageView = itemView.findViewById(R.id.other_chat_profile_image)

        init {
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                SystemClock.sleep(25)
                if (listener != null) {
                    val chats: Chats = getItem(adapterPosition)
                    listener!!.onItemClick(chats)
                }
            }
            // Runs while Android builds this row's context menu, and hands that same menu to the
            // listener.
            itemView.setOnCreateContextMenuListener { menu, _, _ ->
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        val chats: Chats = getItem(adapterPosition)
                        listener!!.onItemLongClick(chats, menu)
                    }
                }
            }
        }
    }

    /**
     * The user's own text row, which adds the delivery tick and its spinner to the views of the
     * other person's row.
     */
    inner class ChatsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val chat_msg_text_view: TextView = itemView.findViewById(R.id.chat_msg_text_view)
        val send_index_tick_image_view: ImageView = itemView.findViewById(R.id.send_index_tick_image_view)
        val chat_time_text_view: TextView = itemView.findViewById(R.id.chat_time_text_view)
        val tick_progress: ProgressBar = itemView.findViewById(R.id.tick_progress)
        val circle_image_view_background: CircleImageView = itemView.findViewById(R.id.chat_profile_image_background)
        val profile_label: TextView = itemView.findViewById(R.id.chat_image_profile_label)
        val circle_image_view: CircleImageView = itemView.findViewById(R.id.chat_profile_image)

        init {
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                SystemClock.sleep(25)
                if (listener != null) {
                    val chats: Chats = getItem(adapterPosition)
                    listener!!.onItemClick(chats)
                }
            }
            itemView.setOnCreateContextMenuListener { menu, _, _ ->
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // Here the item is fetched before the listener check, unlike in the other
                    // holders; the item passed on is the same.
                    val chats: Chats = getItem(adapterPosition)
                    if (listener != null) {
                        listener!!.onItemLongClick(chats, menu)
                    }
                }
            }
        }
    }

    /**
     * The other person's picture row: a zoomable image view, its time and a loading spinner.
     */
    inner class OtherImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image_time_text_view: TextView = itemView.findViewById(R.id.other_image_chat_time_text_view)
        val other_image_view: ImageViewZoom = itemView.findViewById(R.id.other_chat_msg_image_view)
        val progress_bar: ProgressBar = itemView.findViewById(R.id.other_chat_image_progress_bar)

        init {
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                SystemClock.sleep(25)
                if (listener != null) {
                    val chats: Chats = getItem(adapterPosition)
                    listener!!.onItemClick(chats)
                }
            }
            itemView.setOnCreateContextMenuListener { menu, _, _ ->
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        val chats: Chats = getItem(adapterPosition)
                        listener!!.onItemLongClick(chats, menu)
                    }
                }
            }
            // Passes null as the image view's long-click listener, replacing any callback set on
            // that view before.
            other_image_view.setOnLongClickListener(
                null
            )
        }
    }

    /**
     * The user's own picture row; unlike the other image row, its spinner follows send_index
     * rather than the load result.
     */
    inner class MyImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image_time_text_view: TextView = itemView.findViewById(R.id.my_image_chat_time_text_view)
        val my_image_view: ImageViewZoom = itemView.findViewById(R.id.my_chat_msg_image_view)
        val progress_bar: ProgressBar = itemView.findViewById(R.id.my_chat_image_progress_bar)

        init {
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                SystemClock.sleep(25)
                if (listener != null) {
                    val chats: Chats = getItem(adapterPosition)
                    listener!!.onItemClick(chats)
                }
            }
            itemView.setOnCreateContextMenuListener { menu, _, _ ->
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (listener != null) {
                        val chats: Chats = getItem(adapterPosition)
                        listener!!.onItemLongClick(chats, menu)
                    }
                }
            }
            // As in the other picture row, the image view's long-click listener is set to null.
            my_image_view.setOnLongClickListener(
                null
            )
        }
    }

    /**
     * Replaces any earlier listener; only one is kept at a time.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * The last item of the current list, or null when the list is empty; with 3 items it returns
     * the item at position 2.
     */
    val lastChat: Chats?
        get() = if (itemCount == 0) {
            null
        } else getItem(itemCount - 1)

    /**
     * Reads the item at the given position without a bounds check of its own, so an out-of-range
     * position fails inside getItem.
     */
    fun getChat(position: Int): Chats = getItem(position)

    /**
     * Maps each item to one of the six row kinds: text and pictures are split by isMine; dates,
     * info, voice and self-destruct share the info row; warnings get their own row. Any other type
     * falls back to the info row, where onBindViewHolder sets no text, so a recycled row shows
     * what it held before.
     */
    override fun getItemViewType(position: Int): Int {
        val chats: Chats = getItem(position)
        return when {
            chats.type == EnumsMsg.MSG.type -> {
                if (chats.isMine) {
                    TYPE_MY_MESSAGE
                } else {
                    TYPE_OTHER_MESSAGE
                }
            }
            chats.type == EnumsMsg.DATE.type -> {
                TYPE_INFO_MESSAGE
            }
            chats.type == EnumsMsg.INFO.type || chats.type == EnumsMsg.VOICE_URL.type || chats.type == EnumsMsg.SELF_DESTRUCT.type -> {
                TYPE_INFO_MESSAGE
            }
            chats.type == EnumsMsg.IMAGE_URL.type -> {
                if (chats.isMine)
                    TYPE_MY_IMAGE
                else TYPE_OTHER_IMAGE
            }
            (chats.type == EnumsMsg.WARNING.type) -> {
                TYPE_WARNING_MESSAGE
            }
            else -> {
                TYPE_INFO_MESSAGE
            }
        }
    }

    /**
     * onItemClick fires on a tap on any row; onItemLongClick receives the context menu being
     * built, and only from text and picture rows.
     */
    interface OnItemClickListener {
        fun onItemClick(chat: Chats)
        fun onItemLongClick(chat: Chats, contextMenu: ContextMenu)
    }

    /**
     * View type numbers passed from getItemViewType to onCreateViewHolder; they only need to be
     * distinct from one another.
     */
    companion object {
        private const val TYPE_MY_MESSAGE = 0
        private const val TYPE_OTHER_MESSAGE = 1
        private const val TYPE_INFO_MESSAGE = 2
        private const val TYPE_WARNING_MESSAGE = 3
        private const val TYPE_OTHER_IMAGE = 4
        private const val TYPE_MY_IMAGE = 5
        /**
         * Lets ListAdapter work out which rows were added, removed, moved or changed between two
         * lists.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<Chats> = object : DiffUtil.ItemCallback<Chats>() {
            // Rows are matched by id, so an item keeps its row across lists as long as its id does
            // not change.
            override fun areItemsTheSame(oldItem: Chats, newItem: Chats): Boolean {
                return oldItem.id == newItem.id
            }

            // Contents count as unchanged when time stamp, uid and send_index all match; a change
            // only to the message text or image address does not rebind the row, while a
            // send_index step such as 1 to 2 does.
            override fun areContentsTheSame(oldItem: Chats, newItem: Chats): Boolean {
                return oldItem.time_stamp == newItem.time_stamp
                        && oldItem.uid == newItem.uid
                        && oldItem.send_index == newItem.send_index
            }
        }
    }
}

/*
 * Shows a list of bookings as cards and turns each booking's state into labels and buttons.
 * onBindViewHolder first resets every button and listener, then picks a layout from the booking
 * type and from whether the viewer is the admin. Button clicks call methods on ScheduleActivity,
 * but only when the card's context is that activity. Each card also shows how long ago the booking
 * was made and loads a profile image with Glide. Whole-card taps and long-press menus go to the
 * single listener set through setOnItemClickListener.
 */
package qjh.rentme.Schedule

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.firestore.FirebaseFirestore
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Calendar
import kotlin.math.floor
import qjh.rentme.Enums.EnumsBooking
import qjh.rentme.R

class ScheduleAdapter: RecyclerView.Adapter<ScheduleAdapter.MyViewHolder>() {
    /**
     * The backing list. Callers change it directly and must notify the adapter themselves, and
     * adapter positions index straight into it.
     */
    val dataSet = ArrayList<ScheduleModel>()
    /**
     * Stays null until setOnItemClickListener is called, and card taps and context menus do
     * nothing while it is null.
     */
    private var listener: OnItemClickListener? = null
    var alertDialog: AlertDialog? = null
    /**
     * One flag for the whole adapter, not one per row. After any Pay click sets it, Pay clicks on
     * every row return early for as long as it stays true.
     */
    var isPressed = false


    // Inflate the items with the respective layout.
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyViewHolder {

        // The parent is passed so the card gets its layout params, and attachToRoot is false
        // because RecyclerView attaches the view itself.
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.schedule_cardview,
                parent,
                false)

        return MyViewHolder(view)
    }


    // Binds the booking at the given position to the holder
    // and sets up the buttons for its current state.
    override fun onBindViewHolder(holder: MyViewHolder,
                                  listPosition: Int) {

        // listPosition indexes dataSet directly, so the list must not shrink without the adapter
        // being notified.
        val data: ScheduleModel = dataSet[listPosition]
        val cont = holder.itemView.context

        holder.booking_info.text = data.info
        holder.schedule_booking_id.text = data.booking_id
        holder.username.text = "@"+data.username

        // A non-admin viewer sees the admin's name. INVISIBLE keeps the username's space in the
        // layout, while the admin view uses GONE to collapse it.
        if(!data.isAdmin){
            holder.name.text = data.admin_name
            holder.username.visibility = View.INVISIBLE
        }
        else{
            holder.name.text = data.name
            holder.username.visibility = View.GONE
        }

        // Holders are recycled, so the previous row's visibility, text and click listeners are
        // cleared here. Without this, a reused card could fire Accept or Pay against an older
        // booking.
        holder.middle_button.visibility = View.VISIBLE
        holder.right_button.visibility = View.INVISIBLE
        holder.left_button.visibility = View.INVISIBLE
        holder.left_button.setOnClickListener(null)
        holder.right_button.setOnClickListener(null)
        holder.middle_button.setOnClickListener(null)
        holder.middle_description.setOnClickListener(null)
        // This text and the visible middle button stay as they are only when the type falls into
        // the empty else branch below.
        holder.middle_button.text = "Loading..."
        holder.middle_button.setTextColor(Color.WHITE)



        // Each branch sets the full button layout for one booking state. A type that maps to none
        // of them leaves the reset state from above.
        when (EnumsBooking.create(data.booking_type)) {
            EnumsBooking.pending -> {
                // The renter only sees a grey Pending label. The admin gets Accept and Reject
                // buttons instead.
                if (!data.isAdmin) {
                    holder.middle_button.visibility = View.INVISIBLE
                    holder.right_button.visibility = View.INVISIBLE
                    holder.left_button.visibility = View.INVISIBLE
                    holder.middle_layout.visibility = View.VISIBLE
                    holder.middle_description.setTextColor(Color.DKGRAY)
                    holder.middle_description.text = "Pending"
                } else {
                    holder.middle_layout.visibility = View.INVISIBLE
                    holder.middle_button.visibility = View.INVISIBLE
                    holder.left_button.visibility = View.VISIBLE
                    holder.right_button.visibility = View.VISIBLE
                    holder.left_button.text = "Accept"
                    holder.right_button.text = "Reject"

                    // The smart cast on cont lets the lambdas call activity methods. In any other
                    // context the buttons are shown but do nothing.
                    if(cont is ScheduleActivity){
                        holder.left_button.setOnClickListener {
                            cont.acceptBooking(data, holder.name.context)
                        }
                        holder.right_button.setOnClickListener {
                            cont.rejectBooking(data, holder.name.context)
                        }
                    }

                }
            }
            EnumsBooking.accepted -> {
                holder.middle_button.visibility = View.VISIBLE
                holder.right_button.visibility = View.INVISIBLE
                holder.left_button.visibility = View.INVISIBLE
                holder.middle_layout.visibility = View.VISIBLE
                holder.middle_description.setTextColor(ContextCompat.getColor(cont, R.color.dark_green))
                holder.middle_description.text = "Accepted"

                if (!data.isAdmin) {
                    holder.middle_button.setTextColor(ContextCompat.getColor(cont, R.color.dark_green))
                    holder.middle_button.text = "Pay"
                    // The Pay click writes the paying type into the booking's "ty" field and then
                    // opens checkout at once. The Firestore update is not awaited, so checkout
                    // starts whatever its result.
                    holder.middle_button.setOnClickListener(object: View.OnClickListener { //Buyer's Payment
                        override fun onClick(v: View) {
                            if(isPressed)
                                return
                            isPressed = true
                            FirebaseFirestore.getInstance().collection("SCHEDULE").document(data.booking_id).update(mapOf("ty" to EnumsBooking.paying.type))
                            val intent = Intent(cont, CheckoutActivity::class.java)
                            intent.putExtra("CLIENT_SECRET", data.client_secret)
                            intent.putExtra("NAME", data.admin_name)
                            intent.putExtra("DOCUMENT_ID", data.booking_id)
                            // The extra carries the price divided by 100, for example 2500 becomes
                            // 25.
                            intent.putExtra("PRICE", (data.price/100))
                            cont.startActivity(intent)
                        }
                    })
                } else {
                    // The admin sees a red Expire button instead of Pay. The holder is passed
                    // along with the booking so the activity can work with this card.
                    holder.middle_button.setTextColor(ContextCompat.getColor(cont, R.color.dark_red))
                    holder.middle_button.text = "Expire"
                    if(cont is ScheduleActivity){
                        holder.middle_button.setOnClickListener {
                            cont.expire(holder, data)
                        }
                    }
                }
            }
            // A paid booking shows only a green label, and tapping that label calls check_paid on
            // the activity.
            EnumsBooking.paid -> {
                holder.middle_button.visibility = View.INVISIBLE
                holder.right_button.visibility = View.INVISIBLE
                holder.left_button.visibility = View.INVISIBLE
                holder.middle_layout.visibility = View.VISIBLE
                holder.middle_description.visibility = View.VISIBLE
                holder.middle_description.setTextColor(ContextCompat.getColor(cont, R.color.dark_green))
                holder.middle_description.text = "Paid"

                if(cont is ScheduleActivity) {
                    holder.middle_description.setOnClickListener {
                        cont.check_paid()
                    }
                }
            }
            // This is the state the Pay click writes. It shows a red Processing label and no
            // buttons.
            EnumsBooking.paying -> {
                holder.middle_button.visibility = View.INVISIBLE
                holder.right_button.visibility = View.INVISIBLE
                holder.left_button.visibility = View.INVISIBLE
                holder.middle_layout.visibility = View.VISIBLE
                holder.middle_description.setTextColor(ContextCompat.getColor(cont, R.color.dark_red))
                holder.middle_description.text = "Processing"
            }
            // Rejected and expired bookings share one layout: a red label plus a Reason button
            // that calls check_reason with this booking.
            EnumsBooking.rejected -> {
                holder.middle_button.visibility = View.VISIBLE
                holder.right_button.visibility = View.INVISIBLE
                holder.left_button.visibility = View.INVISIBLE
                holder.middle_layout.visibility = View.VISIBLE
                holder.middle_description.visibility = View.VISIBLE
                holder.middle_description.setTextColor(ContextCompat.getColor(cont, R.color.dark_red))
                holder.middle_description.text = "Rejected"
                holder.middle_button.setTextColor(Color.DKGRAY)
                holder.middle_button.text = "Reason"
                if(cont is ScheduleActivity){
                    holder.middle_button.setOnClickListener {
                        cont.check_reason(data, holder.middle_button.context)
                    }
                }

            }
            EnumsBooking.expire -> {
                holder.middle_button.visibility = View.VISIBLE
                holder.right_button.visibility = View.INVISIBLE
                holder.left_button.visibility = View.INVISIBLE
                holder.middle_layout.visibility = View.VISIBLE
                holder.middle_description.visibility = View.VISIBLE
                holder.middle_description.setTextColor(ContextCompat.getColor(cont, R.color.dark_red))
                holder.middle_description.text = "Expire"
                holder.middle_button.setTextColor(Color.DKGRAY)
                holder.middle_button.text = "Reason"
                if(cont is ScheduleActivity){
                    holder.middle_button.setOnClickListener {
                        cont.check_reason(data, holder.middle_button.context)
                    }
                }
            }
            EnumsBooking.refunded -> {
                holder.middle_button.visibility = View.INVISIBLE
                holder.right_button.visibility = View.INVISIBLE
                holder.left_button.visibility = View.INVISIBLE
                holder.middle_layout.visibility = View.VISIBLE
                holder.middle_description.visibility = View.VISIBLE
                holder.middle_description.setTextColor(Color.DKGRAY)
                holder.middle_description.text = "Refunded"
            }

            // The middle button's text is set here but the button stays hidden, so only the red
            // label shows.
            EnumsBooking.error -> {
                holder.middle_button.visibility = View.INVISIBLE
                holder.right_button.visibility = View.INVISIBLE
                holder.left_button.visibility = View.INVISIBLE
                holder.middle_layout.visibility = View.VISIBLE
                holder.middle_description.visibility = View.VISIBLE
                holder.middle_description.setTextColor(ContextCompat.getColor(cont, R.color.dark_red))
                holder.middle_description.text = "Error"
                holder.middle_button.setTextColor(Color.DKGRAY)
                holder.middle_button.text = "Error"
            }

            EnumsBooking.paymentError -> {
                holder.middle_button.visibility = View.INVISIBLE
                holder.right_button.visibility = View.INVISIBLE
                holder.left_button.visibility = View.INVISIBLE
                holder.middle_layout.visibility = View.VISIBLE
                holder.middle_description.visibility = View.VISIBLE
                holder.middle_description.setTextColor(ContextCompat.getColor(cont, R.color.dark_red))
                holder.middle_description.text = "payment error"
            }
            else -> { }
        }

        //CALCULATE TIME STAMP
        val date = data.time_stamp.toDate();
        val now = Calendar.getInstance()
        val cal = Calendar.getInstance()
        cal.time = date;
        // Long division runs before floor, so floor changes nothing. For example 125,000 ms gives
        // 2 minutes, and 7,300,000 ms gives 2 hours.
        val minute = floor(((now.timeInMillis-date.time) / 60000).toDouble()).toInt()
        val hour = floor(((now.timeInMillis-date.time) / (3600000)).toDouble()).toInt()
        val daysDiff: Int

        // The ranges are: 0 minutes is "Just now", 1–59 gives minutes, under 24 hours gives hours,
        // 24–47 gives "1 day ago", and the rest gives hour/24 days (73 hours gives 3). A time
        // stamp in the future gives a negative minute count and lands in the minutes case.
        if(minute == 0){
            holder.dateTextView.text = ("Just now")
        }
        else if(minute < 60){
            holder.dateTextView.text = (minute.toString()+" "+"mins ago")
        }
        else if(hour < 24){
            holder.dateTextView.text = (hour.toString()+" "+"hours ago")
        }
        else if (hour < 48) {
            holder.dateTextView.text = ("1 day ago")
        }
        else{
            daysDiff = floor((hour/24).toDouble()).toInt()
            holder.dateTextView.text = (daysDiff.toString()+" "+"days ago")
        }

        // A recycled holder shows its placeholder again until this row's image loads.
        holder.default_image_view.visibility = View.VISIBLE
        holder.profile_label.visibility = View.VISIBLE
        // Both callbacks return false, so Glide still handles the result itself. On failure a
        // toast shows and the placeholder stays visible.
        Glide.with(cont)
            .load(data.image_url)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
                ): Boolean {
                    Toast.makeText(holder.itemView.context, "image load failed", Toast.LENGTH_LONG).show()
                    return false
                }
                override fun onResourceReady(
                    resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // The placeholder and its label cover the real image view until this point.
                    // Hiding them shows the loaded picture.
                    holder.default_image_view.visibility = View.INVISIBLE
                    holder.profile_label.visibility = View.INVISIBLE
                    return false
                }
            })
            .into(holder.image_view)



    }


    override fun getItemCount(): Int {
        return dataSet.size
    }

    /**
     * The holder is inner so its click handlers can read the adapter's dataSet and listener.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var name: TextView = itemView.findViewById(R.id.schedule_name)
        internal var username: TextView = itemView.findViewById(R.id.schedule_username)
        internal var booking_info: TextView = itemView.findViewById(R.id.schedule_booking_info)
        internal var schedule_booking_id: TextView = itemView.findViewById(R.id.schedule_booking_id)
        internal var image_view: CircleImageView = itemView.findViewById(R.id.schedule_profile_image_view)
        internal var default_image_view: CircleImageView = itemView.findViewById(R.id.schedule_profile_image)
        internal var profile_label: TextView = itemView.findViewById(R.id.schedule_profile_image_label)
        internal var dateTextView: TextView = itemView.findViewById(R.id.schedule_date)
        /**
         * The three buttons are TextViews. onBindViewHolder sets their text, colour, visibility
         * and click listeners for each row.
         */
        internal var middle_button: TextView = itemView.findViewById(R.id.middle_button)
        internal var left_button: TextView = itemView.findViewById(R.id.left_button)
        internal var right_button: TextView = itemView.findViewById(R.id.right_button)
        internal var middle_layout: LinearLayout = itemView.findViewById(R.id.middle_layout)
        internal var middle_description: TextView = itemView.findViewById(R.id.description_middle)


        /**
         * These listeners are attached once per holder. They read adapterPosition at click time,
         * so they follow whatever row the holder is bound to now. NO_POSITION, for example when
         * the row has been removed, skips the callback.
         */
        init {
            itemView.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    val position:Int = adapterPosition

                    if(position!=RecyclerView.NO_POSITION
                        && listener!=null){

                        listener!!.onItemClick(dataSet[position])
                    }
                }
            })
            // A long press asks the listener to fill in the context menu for this row's booking.
            // Nothing is added when no listener is set.
            itemView.setOnCreateContextMenuListener(object : View.OnCreateContextMenuListener {
                override fun onCreateContextMenu(menu: ContextMenu, view: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {

                        if (listener != null) {
                            listener!!.onItemLongClick(dataSet[position], menu)
                        }
                    }
                }
            })
        }
    }

    /**
     * One listener handles both the card tap and the context-menu build, and each gets the booking
     * of the row that was pressed.
     */
    interface OnItemClickListener{
        fun onItemClick(sch_model : ScheduleModel)
        fun onItemLongClick(sch_model: ScheduleModel, contextMenu: ContextMenu)

    }
    /**
     * Any earlier listener is replaced, and the new one receives clicks from every holder,
     * including ones created before this call.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }
}

package qjh.rentme

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.andrognito.flashbar.Flashbar
import com.andrognito.flashbar.anim.FlashAnim
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch
import com.stripe.android.PaymentConfiguration
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import qjh.rentme.Admin.JoinUsActivity
import qjh.rentme.BottomSheet.BottomSheetEx
import qjh.rentme.Chats.ChatRoomActivity
import qjh.rentme.Chats.Chats
import qjh.rentme.Chats.ChatsDao
import qjh.rentme.Chats.ChatsRoomDatabase
import qjh.rentme.Conversation.Conversation
import qjh.rentme.Conversation.ConversationViewModel
import qjh.rentme.Enums.EnumsConversation
import qjh.rentme.Enums.EnumsMsg
import qjh.rentme.Enums.EnumsMsg.*
import qjh.rentme.Enums.EnumsObserver
import qjh.rentme.Fragments.ChatFragment
import qjh.rentme.Fragments.RentFragment
import qjh.rentme.Fragments.SettingsFragment
import qjh.rentme.LiveStreaming.HangFlowerActivity
import qjh.rentme.LiveStreaming.VideoActivity
import qjh.rentme.Schedule.CheckoutActivity
import qjh.rentme.Schedule.ScheduleActivity
import qjh.rentme.Settings.EditNameActivity
import qjh.rentme.Settings.UsernameActivity
import qjh.rentme.Utility.PreferencesUtility

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    MainActivityListener, BottomSheetEx.BottomSheetListener {
    lateinit var bar: Flashbar
    var isClick = false
    var auth = FirebaseAuth.getInstance()
    lateinit var chatsDao: ChatsDao
    private lateinit var conversationViewModel: ConversationViewModel
    val rentFragment = RentFragment.newInstance()
    val chatFragment = ChatFragment.newInstance()
    val settingsFragment = SettingsFragment.newInstance()
    private val mOnNavigationItemSelectedListener =
            BottomNavigationView.OnNavigationItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.nav_rent -> {
                        PreferencesUtility.btm_navi = 1
                        supportActionBar?.title = "Explore"
                        openFragment(rentFragment, RentFragment.TAG)
                    }
                    R.id.nav_chat -> {
                        PreferencesUtility.btm_navi = 0
                        supportActionBar?.title = "Chats"
                        openFragment(chatFragment, ChatFragment.TAG)
                    }
                    R.id.nav_settings -> {
                        PreferencesUtility.btm_navi = 2
                        supportActionBar?.title = "Home"
                        // This tag must match the lookup in onOptionClick, or option clicks are
                        // lost.
                        openFragment(settingsFragment, "SettingsFrag")

                    }
                }
                true
            }

    private fun openFragment(fragment: Fragment, tag:String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.bottom_navigation_container, fragment, tag)
        // Every tab switch adds a back-stack entry, so Back steps through earlier tabs.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    lateinit var mediaPlayer: MediaPlayer

    /**
     * Only Wi-Fi, cellular and Ethernet links count as online. Before API 23 only Wi-Fi and mobile
     * networks are checked.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val result: Boolean
        val connectivityManager =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
        result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true || networkCapabilities?.hasTransport(
                NetworkCapabilities.TRANSPORT_CELLULAR
            ) == true || networkCapabilities?.hasTransport(
                NetworkCapabilities.TRANSPORT_ETHERNET
            ) == true
        } else {
            val activeNetwork = connectivityManager?.activeNetworkInfo
            activeNetwork != null && (activeNetwork.type == ConnectivityManager.TYPE_WIFI
                    || activeNetwork.type == ConnectivityManager.TYPE_MOBILE)
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        PaymentConfiguration.init(applicationContext, "YOUR_STRIPE_PUBLISHABLE_KEY")
        PreferencesUtility.init(this)
        val toolbar = findViewById<Toolbar>(R.id.mainToolbar)
        toolbar.setTitle(R.string.app_name)
        setSupportActionBar(toolbar)
        chatsDao = ChatsRoomDatabase.getDatabase(application).chatsDao()
        conversationViewModel = ViewModelProviders.of(this).get(ConversationViewModel::class.java)
        mediaPlayer = MediaPlayer.create(this, R.raw.incoming)
        // building the flash bar
        bar = Flashbar.Builder(this)
            .gravity(Flashbar.Gravity.TOP)
            .showIcon()
            .duration(2500)
            .listenBarTaps(object : Flashbar.OnTapListener {
                override fun onTap(flashbar: Flashbar) {
                    flashbar.dismiss()
                }
            })
            .enterAnimation(
                FlashAnim.with(this)
                    .animateBar()
                    .duration(750)
                    .alpha()
                    .overshoot()
            )
            .exitAnimation(
                FlashAnim.with(this)
                    .animateBar()
                    .duration(400)
                    .accelerateDecelerate()
            )
            .castShadow(false)
            .build()
        // The listener is set before the tab is picked, so choosing the saved tab opens its
        // fragment and saves the choice again. Any unknown saved value falls back to Explore.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener(
            mOnNavigationItemSelectedListener
        )
        when (PreferencesUtility.btm_navi) {
            0 -> findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId =
                R.id.nav_chat
            1 -> findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId =
                R.id.nav_rent
            2 -> findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId =
                R.id.nav_settings
            else -> findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId =
                R.id.nav_rent
        }

        findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_chat).maxCharacterCount =
            99
        findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_rent).maxCharacterCount =
            99
        findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_settings).maxCharacterCount =
            99
        findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_rent).isVisible =
            false
        findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_chat).badgeTextColor =
            Color.WHITE
        findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_chat).backgroundColor =
            Color.RED
        findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_rent).badgeTextColor =
            Color.WHITE
        findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_rent).backgroundColor =
            Color.RED

        attachListener()
        // A checkout that is still saved in preferences is reopened at launch with its stored
        // details.
        PreferencesUtility.checkout_did?.also {
            runOnUiThread {

                val intent = Intent(applicationContext, CheckoutActivity::class.java)
                intent.putExtra("CLIENT_SECRET", PreferencesUtility.checkout_client_secret)
                intent.putExtra("NAME", PreferencesUtility.checkout_name)
                intent.putExtra("DOCUMENT_ID", it)
                intent.putExtra("PRICE", PreferencesUtility.checkout_price)
                startActivity(intent)
            }
        }
        runOnUiThread{
            updateNav()
        }
    }



    fun openJoinUs() {

        startActivity(Intent(this, JoinUsActivity::class.java))
    }


    companion object {
        var listener: ListenerRegistration? = null
        const val TAG = "MainActivity"
        const val ATTACH_CODE = 9
    }

    override fun onOptionClick(index: Int) {
        // This is null unless the settings tab is currently attached, and in that case the click
        // is ignored.
        val fragment = supportFragmentManager.findFragmentByTag("SettingsFrag") as? SettingsFragment
        fragment?.onOptionClick(index)

    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        return true
    }

    override fun updateMainNav() {
        updateNav()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // LoginActivity is started with this code, so its return is the first point where a
        // signed-in user can get a listener.
        if(requestCode == ATTACH_CODE) {
            attachListener()
        }
    }

    /**
     * The registration lives in the companion object, so it is shared across instances. It is
     * attached only once per signed-in session, and it is attached again after onDestroy clears
     * it.
     */
    fun attachListener() {
        if (listener == null && auth.currentUser!=null) {
            Log.d(TAG, "adding listener")
            val chatDao = ChatsRoomDatabase.getDatabase(application).chatsDao()
            listener = FirebaseFirestore.getInstance().collection("USERS").document(auth.currentUser!!.uid)
                .collection("C")
                    .addSnapshotListener { snapshot, e ->
                        if (e != null) {
                            Log.w(TAG, "Listen failed.", e)
                            return@addSnapshotListener
                        }
                        // One batch per snapshot gathers the deletes of all documents added in it.
                        // Modified and removed documents are only logged.
                        val batch = FirebaseFirestore.getInstance().batch()
                        for (dc in snapshot!!.documentChanges) {
                            when (dc.type) {
                                DocumentChange.Type.ADDED -> {
                                    Log.w(TAG, "insert msg")
                                    insertMessage(chatDao, dc.document, batch)

                                }
                                DocumentChange.Type.MODIFIED -> Log.d(
                                    TAG,
                                    "Modified document: " + dc.document.data
                                )
                                DocumentChange.Type.REMOVED -> Log.d(
                                    TAG,
                                    "Removed document: " + dc.document.data
                                )
                            }
                        }
                        batch.commit().addOnCompleteListener {
                            Log.w(TAG, "Deleted all message")
                        }

                    }

        }
    }


    override fun onStop() {
        super.onStop()
        isClick = false

    }

    /**
     * Handles one added document from the user's "C" collection. Its delete is queued on the batch
     * first, so every document is removed from the server, even one that is skipped. Returns true
     * for a missing uid, a trigger, a booking notice or a blocking/photo update; returns false
     * once a chat row has been written.
     */
    fun insertMessage(chatsDao: ChatsDao, doc: QueryDocumentSnapshot,batch: WriteBatch): Boolean {
        val docRef = FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("C").document(doc.id)
        batch.delete(docRef)
        // A document without a sender uid is dropped here, but its delete is already on the batch.
        val uid = doc.getString("uid")?: return true
        val type = doc.getLong("ty")?.toInt() ?: EnumsMsg.MSG.type
        val time = doc.getTimestamp("t")?: Timestamp.now()
        if(type == TRIGGER.type) {
            val code = doc.getLong("trinum")?.toInt() ?: -MSG.type
            if(code == ADMIN_APPROVE.type) {
                PreferencesUtility.is_admin = true
            } else if(code == ADMIN_DISAPPROVE.type) {
                PreferencesUtility.is_admin = false
            } else if(code == STREAMING_APPROVE.type) {

                PreferencesUtility.live_stream_enable = true
            } else if(code == STREAMING_DISAPPROVE.type) {

                PreferencesUtility.live_stream_enable = false
            } else if(code == KICK_AUDIENCE.type) {
                // The user to remove is read from the message's own uid field.
                doc.getString("uid")?.let { VideoActivity.kick(it) }
            }
            return true
        }
        if(type == HANG_FLOWER_CLIENT_SECRET.type) {
            doc.getString("m")?.let { HangFlowerActivity.receive(it) }
            return true
        }
        var name: String = doc.getString("name")?: "opps error"
        val msg: String = doc.getString("m")?: ""
        // receptionist flag comes only from the message's own field
        val recep: Boolean = doc.getBoolean("recep") ?: false
        val imgUrl: String? = doc.getString("u")
        // Booking notices always show the bar and store no chat row. The schedule badge counts up
        // only while the schedule screen is closed.
        if(type == BOOKING_REQUEST.type || type == BOOKING_REJECTED.type || type == BOOKING_EXPIRE.type) {
            if(imgUrl != null) {
                Glide.with(applicationContext).load(imgUrl).into(bar.icon)
            } else {
                bar.icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_info))
            }
            bar.message.text = resources.getText(R.string.booking_request)
            bar.title.text = msg
            bar.show()
            if(!ScheduleActivity.OPEN) {
                PreferencesUtility.sch_pay_noti += 1
                updateNav()
            }
            return true
        }
        val reply: String? = doc.getString("mr")
        // Converts the Firestore timestamp to epoch milliseconds with integer division, e.g.
        // seconds 1_000 and nanoseconds 250_999_999 give 1_000_000 + 250 = 1_000_250.
        val time_stamp: Long = (time.seconds *1000) + (time.nanoseconds/1000000)
        val convo = conversationViewModel.repository.getConversation(uid)
        var is_admin = false
        var noti = 1
        var image_url = imgUrl
        var has_sch = false
        // A stored conversation wins over the document: its name and image are kept, and the
        // document's image is used only when none is stored. The unread count grows by one from
        // the stored value.
        if(convo != null) {
            noti = convo.notification + 1
            is_admin = convo.isAdmin
            has_sch = convo.hasSchedule
            name = convo.name
            image_url = convo.image_url
            if(image_url == null) {
                image_url = imgUrl
            }
        } else {
            // Only a conversation not yet in the local store gets a CONVO document. The merge
            // keeps any fields already on the server.
            FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("CONVO")
                .document(uid).set(
                    mapOf(
                        "ty" to EnumsConversation.NORMAL.type,
                        "t" to FieldValue.serverTimestamp(),
                        "uid" to uid,
                        "name" to name
                    ), SetOptions.merge()
                )
        }
        // No unread count builds up while the chat room for this sender is open.
        if(ChatRoomActivity.CURRENT_UID == uid) {
            noti = 0
        }
        // A DATE divider row is added when the conversation has no stored message, or when at
        // least one full day (86_400_000 ms) has passed since its stored time. This counts elapsed
        // time, not calendar days, so a gap of 23 hours across midnight adds no divider.
        val date_check = if(convo?.msg == null || convo.msg == "") {
            true
        } else {
            if((time_stamp - convo.time_stamp) / DateUtils.DAY_IN_MILLIS >= 1) {
                true
            } else {
                false
            }
        }
        // This counter rises before the type branches, so unknown types raise the chat badge too.
        // Only blocking info and photo updates are left out.
        if(type != BLOCKING_INFO.type && type != UPDATE_PHOTO.type) {
            PreferencesUtility.chat_noti += 1
            updateNav()
        }
        if (type == MSG.type) {
            val insertChats:Chats = Chats(0L, uid, type, false, -1, msg, null, null, null, reply, null, time_stamp, null, null, EnumsObserver.INSERT.type, recep)
            SoundManager(this).playSound(R.raw.incoming)
            if(image_url != null) {
                Glide.with(applicationContext).load(image_url).into(bar.icon)
            }
            bar.message.text = msg
            bar.title.text = name
            // The bar is skipped while it is already showing or while this sender's chat room is
            // open.
            if (!bar.isShowing && !(ChatRoomActivity.CURRENT_UID == uid)) bar.show()
            val update_convo = Conversation(uid = uid, name = name, image_url = image_url, type = EnumsConversation.NORMAL.type, time_stamp = time_stamp,msg = msg, notification = noti, isAdmin = is_admin, hasSchedule = has_sch)
            // The DATE row and the message row are inserted in order inside one coroutine, so the
            // divider always comes before the message. The conversation insert below runs outside
            // it and may land first.
            GlobalScope.launch {
                if(date_check) {
                    chatsDao.insert(
                        Chats(
                            0L, uid, DATE.type, false, -1, msg, null, null, null, null, null,
                            time_stamp, null, null, EnumsObserver.INSERT.type, recep
                        )
                    )
                }
                chatsDao.insert(insertChats)
            }
            conversationViewModel.insert(update_convo)
        } else if (type == WARNING.type) {
            val insertChats:Chats = Chats(0L, uid, type, false, -1, msg, null, null, null, null, null, time_stamp, null, null, EnumsObserver.INSERT.type, recep)
            SoundManager(this).playSound(R.raw.incoming)
            val update_convo = Conversation(uid = uid, name = name, image_url = image_url, type = EnumsConversation.NORMAL.type, time_stamp = time_stamp,msg = msg, notification = noti, isAdmin = is_admin,hasSchedule = has_sch)
            GlobalScope.launch {
                if(date_check) {
                    chatsDao.insert(
                        Chats(
                            0L, uid, DATE.type, false, -1, msg, null, null, null, null, null,
                            time_stamp, null, null, EnumsObserver.INSERT.type, recep
                        )
                    )
                }
                chatsDao.insert(insertChats)
            }
            conversationViewModel.insert(update_convo)
        } else if (type == IMAGE_URL.type) {
            val insertChats:Chats = Chats(0L, uid, type, false, -1, null, null, imgUrl, null, null, null, time_stamp, null, null, EnumsObserver.INSERT.type, recep)
            SoundManager(this).playSound(R.raw.incoming)
            val update_convo = Conversation(uid = uid, name = name, image_url = image_url, type = EnumsConversation.NORMAL.type, time_stamp = time_stamp,msg = "send you a photo", notification = noti, isAdmin = is_admin,hasSchedule = has_sch)
            GlobalScope.launch {
                if(date_check) {
                    chatsDao.insert(
                        Chats(
                            0L, uid, DATE.type, false, -1, msg, null, null, null, null, null,
                            time_stamp, null, null, EnumsObserver.INSERT.type, recep
                        )
                    )
                }
                chatsDao.insert(insertChats)
            }
            conversationViewModel.insert(update_convo)
        } else if (type == VOICE_URL.type || type == SELF_DESTRUCT.type) {
            val message = if (type == VOICE_URL.type) {
                "Voice message is currently not supported"
            } else if(type == SELF_DESTRUCT.type) {
                "Self-destruct photo currently not supported"
            } else {
                "Currently not supported"
            }
            val insertChats = Chats(0L, uid, type, false, -1, message, null, null, null, null, null, time_stamp, null, null, EnumsObserver.INSERT.type, recep)
            SoundManager(this).playSound(R.raw.incoming)
            val update_convo = Conversation(uid = uid, type = EnumsConversation.NORMAL.type, msg = message, notification = noti, name = name, isAdmin = is_admin, time_stamp = time_stamp, image_url = image_url,hasSchedule = has_sch)
            GlobalScope.launch {
                if(date_check) {
                    chatsDao.insert(
                        Chats(
                            0L, uid, DATE.type, false, -1, msg, null, null, null, null, null,
                            time_stamp, null, null, EnumsObserver.INSERT.type, recep
                        )
                    )
                }
                chatsDao.insert(insertChats)
            }
            conversationViewModel.insert(update_convo)
        } else if(type == BLOCKING_INFO.type || type == UPDATE_PHOTO.type) {
            return true
        }else {
            val message = "Please update your version"
            val insertChats = Chats(0L, uid, type, false, -1, message, null, null, null, null, null, time_stamp, null, null, EnumsObserver.INSERT.type, recep)
            SoundManager(this).playSound(R.raw.incoming)
            val update_convo = Conversation(uid = uid, type = EnumsConversation.NORMAL.type, msg = message, notification = noti, name = name, isAdmin = is_admin, time_stamp = time_stamp, image_url = image_url,hasSchedule = has_sch)
            GlobalScope.launch {
                if(date_check) {
                    chatsDao.insert(
                        Chats(
                            0L, uid, DATE.type, false, -1, msg, null, null, null, null, null,
                            time_stamp, null, null, EnumsObserver.INSERT.type, recep
                        )
                    )
                }
                chatsDao.insert(insertChats)
            }
            conversationViewModel.insert(update_convo)
        }
        return false
    }

    /**
     * Each badge is changed only when its count is 0 (hidden) or from 1 to 98 (shown with that
     * number). A count of 99 or more, or a negative one, leaves the badge as it was last set.
     */
    fun updateNav() {
        findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_rent).isVisible =
            false
        if(PreferencesUtility.sch_pay_noti == 0) {
            findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_settings).isVisible =
                false
        } else if(PreferencesUtility.sch_pay_noti>0 && PreferencesUtility.sch_pay_noti<99){
            findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_settings).isVisible =
                true
            findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_settings).number = PreferencesUtility.sch_pay_noti
        }
        if(PreferencesUtility.chat_noti == 0) {
            findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_chat).isVisible =
                false
        } else if(PreferencesUtility.chat_noti>0 && PreferencesUtility.chat_noti<99){
            findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_chat).isVisible =
                true
            findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.nav_chat).number = PreferencesUtility.chat_noti
        }
    }

    override fun onResume() {
        super.onResume()
        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // All of this app's notifications are cleared whenever the main screen comes to the front.
        notificationManager.cancelAll()
        runOnUiThread{

            updateNav()
            // Only one setup screen opens per resume, in this order: login, then profile name,
            // then username.
            if(auth.currentUser == null) {
                val intent = Intent(this,LoginActivity::class.java)
                startActivityForResult(intent, ATTACH_CODE)
            } else if(PreferencesUtility.profile_name == null) {
                val intent = Intent(this,EditNameActivity::class.java)

                startActivity(intent)
            } else if(PreferencesUtility.username == null) {
                val intent = Intent(this,UsernameActivity::class.java)

                startActivity(intent)
            }
        }
        if(listener == null) attachListener();
    }

    override fun onDestroy() {

        super.onDestroy()
        // The shared registration is cleared so that the next instance attaches its own listener.
        listener?.remove()
        listener = null
        mediaPlayer.release()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }
}

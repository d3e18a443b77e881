/*
 * Shows the user's profile and settings screen: it inflates the settings layout once, binds its
 * views and attaches click handler objects that each receive this fragment. Profile data
 * (username, image URL, display name) is read from PreferencesUtility, which onAttach initializes
 * before onCreateView reads it. Changing the avatar runs from a bottom sheet option through
 * onOptionClick, a storage permission check, the gallery picker and onActivityResult, and ends in
 * a Glide target. Removing it deletes the stored file, clears the saved URL and the Firestore
 * field, then redraws the initials avatar. The inflated view is cached in v and reused, so later
 * refreshes go through onResume.
 */
package qjh.rentme.Fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.todou.nestrefresh.RefreshHeaderView

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import qjh.rentme.Admin.JoinUsActivity
import qjh.rentme.BottomSheet.BottomSheetEx
import qjh.rentme.Extensions.setSafeOnClickListener
import qjh.rentme.MainActivityListener
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

class SettingsFragment : Fragment() {

    /**
     * Set in onAttach and used by the permission checks, the calendar sheet and the Join Us
     * intent, so it must not be read before attach.
     */
    internal lateinit var myContext: Context
    /**
     * Stays null when the host does not implement MainActivityListener, because the cast failure
     * is swallowed in onAttach; every use goes through a safe call.
     */
    internal var listener: MainActivityListener? = null

    /**
     * Cached root view. Once it is set, onCreateView returns it again without looking up views or
     * attaching listeners a second time.
     */
    private var v: View? = null


    /**
     * The lateinit view fields below are bound only on the first inflate and keep pointing into
     * the cached root afterwards.
     */
    internal lateinit var imgb_avatar_wrap: CircleImageView
    internal lateinit var uploading_progress_bar: ProgressBar
    internal lateinit var settings_profile_image_label: TextView
    internal lateinit var default_imgb_avatar_wrap: CircleImageView
    internal lateinit var name_wrap: AppCompatTextView
    private lateinit var username_wrap: AppCompatTextView
    private lateinit var username_settings_form: AppCompatTextView
    internal lateinit var my_bio_settings_form: AppCompatTextView
    internal lateinit var following_number: TextView
    internal lateinit var follower_number: TextView
    internal lateinit var settings_form_profile_image_layout: RelativeLayout
    internal lateinit var schedule_payment_notification_label: AppCompatTextView


    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.myContext = context
        // Must run before onCreateView, whose setUsername and setProfileImage calls read stored
        // preferences.
        PreferencesUtility.init(myContext)

        try {
            this.listener = context as MainActivityListener
        } catch (e: ClassCastException){ }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Lets the host refresh its navigation once the activity exists; it is skipped when no
        // listener was found.
        listener?.updateMainNav()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        if (v != null) {
            (v!!.parent as? ViewGroup)?.removeView(v)
            return v
        } else {
            v = inflater.inflate(R.layout.activity_settings_form, container, false)
        }


        val bottomInfo = v!!.findViewById<TextView>(R.id.settings_form_bottom_info)
        val scrollView = v!!.findViewById<NestedScrollView>(R.id.settings_form_nested_scroll_view)

        schedule_payment_notification_label = v!!.findViewById(R.id.schedule_payment_notification_label)

        setHasOptionsMenu(true)

        val fab = v!!.findViewById<FloatingActionButton>(R.id.settings_form_fab)


        val username_cell_settings_form = v!!.findViewById<LinearLayout>(R.id.username_cell_settings_form)
        val bio_settings_form = v!!.findViewById<LinearLayout>(R.id.bio_settings_form)
        val notification_settings_form = v!!.findViewById<LinearLayout>(R.id.notification_settings_form)
        val schedule_settings_form = v!!.findViewById<LinearLayout>(R.id.schedule_settings_form)

        val how_settings_form = v!!.findViewById<LinearLayout>(R.id.how_settings_form)
        val join_us_settings_form = v!!.findViewById<LinearLayout>(R.id.join_us_settings_form)
        val terms_settings_form = v!!.findViewById<LinearLayout>(R.id.terms_settings_form)
        val cert_settings_form = v!!.findViewById<LinearLayout>(R.id.cert_settings_form)

        val live_streaming_settings_form = v!!.findViewById<LinearLayout>(R.id.live_streaming_settings_form)
        val auction_streaming_settings_form = v!!.findViewById<LinearLayout>(R.id.auction_streaming_settings_form)
        val custom_streaming_settings_form = v!!.findViewById<LinearLayout>(R.id.custom_streaming_settings_form)

        val rank_settings_form = v!!.findViewById<LinearLayout>(R.id.rank_settings_form)
        following_number = v!!.findViewById(R.id.following_number)
        follower_number = v!!.findViewById(R.id.follower_number)
        val following_cell = v!!.findViewById<LinearLayout>(R.id.following_cell)
        val follower_cell = v!!.findViewById<LinearLayout>(R.id.follower_cell)
        settings_form_profile_image_layout = v!!.findViewById(R.id.settings_form_profile_image_layout)
        // Each row or cell gets its own handler object built with this fragment.
        // setSafeOnClickListener wraps the click, so the handler classes hold the behaviour.
        settings_form_profile_image_layout.setSafeOnClickListener(BottomSheetClickHandler(this))

        follower_cell.setSafeOnClickListener(FollowersClickListener(this))

        following_cell.setSafeOnClickListener(FollowClickHandler(this))

        val view_refresh_header = v!!.findViewById<RefreshHeaderView>(R.id.view_refresh_header)

        // The refresh listener is given the header itself so that it can act on that header when a
        // pull-to-refresh happens.
        view_refresh_header.setOnRefreshListener(RefreshListener(this, view_refresh_header))

        rank_settings_form.setSafeOnClickListener(CreditsClickHandler(this))

        live_streaming_settings_form.setSafeOnClickListener(SiamDiuLiveClickHandler(this))

        auction_streaming_settings_form.setSafeOnClickListener(AuctionLiveClickHandler(this))

        custom_streaming_settings_form.setSafeOnClickListener(CameraClick(this))

        schedule_settings_form.setSafeOnClickListener(ScheduleClick(this))


        how_settings_form.setSafeOnClickListener(HowToUseClick(this))

        join_us_settings_form.setSafeOnClickListener(AdminCheckClickListener(this))

        terms_settings_form.setSafeOnClickListener(TermsClickListener(this))

        cert_settings_form.setSafeOnClickListener(CertClickHandler(this))

        imgb_avatar_wrap = v!!.findViewById(R.id.imgb_avatar_wrap)
        uploading_progress_bar = v!!.findViewById(R.id.uploading_progress_bar)
        settings_profile_image_label = v!!.findViewById(R.id.settings_profile_image_label)
        default_imgb_avatar_wrap = v!!.findViewById(R.id.default_imgb_avatar_wrap)

        name_wrap = v!!.findViewById(R.id.name_wrap)
        username_wrap = v!!.findViewById(R.id.username_wrap)
        // Runs right after username_wrap is bound, because setUsername writes into that field.
        setUsername()

        username_settings_form = v!!.findViewById(R.id.username_settings_form)




        my_bio_settings_form = v!!.findViewById(R.id.my_bio_settings_form)

        val version = "Version 3.5.8"
        // Shows the company email string resource and the version label on one line, separated by
        // spaced vertical bars.
        bottomInfo.text = this.getString(R.string.company_email)+"    |    "+version

        // Requests a jump to the bottom of the nested scroll view as soon as the view is built.
        scrollView.fullScroll(ScrollView.FOCUS_DOWN)

        name_wrap.setSafeOnClickListener(EditNameClickHandler(this))


        fab.setSafeOnClickListener {
            // The cell is inflated with no parent and handed to the calendar sheet as its bottom
            // content. Each tap builds a fresh cell and sheet.
            val scheduledPostView = LayoutInflater.from(context).inflate(R.layout.item_scheduledpost_cell, null)
            activity?.runOnUiThread(object: Runnable {
                override fun run() {
                    val calendarBottomSheet = CalendarBottomSheet.newInstance().apply {
                        bottomView = scheduledPostView
                    }
                    // The cast requires the host context to be an AppCompatActivity and throws
                    // otherwise.
                    calendarBottomSheet.show(myContext as AppCompatActivity)
                }
            })
        }


        bio_settings_form.setSafeOnClickListener(BioClickHandler(this))

        notification_settings_form.setSafeOnClickListener(NotificationSoundClickHandler(this))


        // Draws either the stored avatar or the initials fallback once the avatar views have been
        // bound above.
        setProfileImage()

        return v


    }

    internal fun setUsername() {
        val username = PreferencesUtility.username

        if (username != null) {
            username_wrap.text = "@$username"
        }
    }

    /**
     * Internal so that other code in the module, such as a click handler, can open JoinUsActivity
     * from this fragment.
     */
    internal fun openJoinUs() {
        val intent = Intent(myContext, JoinUsActivity::class.java)
        activity?.runOnUiThread(object: Runnable {
            override fun run() {
                startActivity(intent)
            }
        })
    }

    companion object {
        const val TAG = "SettingsFrag"
        /**
         * The three request codes are distinct (1000, 1001, 1024), so onRequestPermissionsResult
         * and onActivityResult can tell the gallery flows apart from the camera/audio request.
         */
        private const val PERMISSION_REQ_ID = 1024

        private var IMAGE_PICK_CODE: Int = 1000
        private var PERMISSION_CODE: Int = 1001

        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }

    }

    /**
     * Receives the index of the option chosen in the bottom sheet, compared against BottomSheetEx
     * constants. Any other index does nothing.
     */
    fun onOptionClick(index: Int) {

        if (index == BottomSheetEx.OPEN_GALLERY) {
            // Runtime permissions only exist from Android M. Below that, the read permission was
            // granted at install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //permission not enabled, request it
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    // The gallery opens later from onRequestPermissionsResult once the user grants
                    // access under PERMISSION_CODE.
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_CODE)

                } else {
                    pickImageFromGallery()

                }

            } else {
                //sys versions less than marshmallow default to granted
                pickImageFromGallery()
            }
        } else if (index == BottomSheetEx.REMOVE_PROFILE_IMAGE) {
            // The builder is held by a strong local until it is shown, so no get() below finds it
            // collected.
            val builder = MaterialAlertDialogBuilder(requireContext())
            val builderRef = WeakReference(builder)

            builderRef.get()?.setTitle("Are you sure?")
            builderRef.get()?.setMessage("This photo will be deleted from the server.")

            builderRef.get()?.setPositiveButton("Remove") { di: DialogInterface, _: Int ->

                val url = PreferencesUtility.image_url

                if (url != null) {
                    val ref = FirebaseStorage.getInstance().getReferenceFromUrl(url)

                    // The storage delete is started without a listener, so its success or failure
                    // does not affect the steps below.
                    ref.delete()
                }


                // The URL must be cleared before setProfileImage runs so that it takes the
                // initials branch instead of reloading the removed image.
                PreferencesUtility.image_url = null
                setProfileImage()
                // Removes only the "u" field from the current user's document in USERS and leaves
                // the other fields as they are.
                FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .update(mapOf("u" to FieldValue.delete()))

                di.dismiss()
            }

            builderRef.get()?.setNegativeButton("Cancel") { di: DialogInterface, _: Int ->
                di.dismiss()
            }

            builderRef.get()?.show()


        }
    }

    private fun pickImageFromGallery() {
        //intent to pick image
        val intent = Intent(Intent.ACTION_PICK)
        // Limits the picker to image content of any subtype. The result comes back to
        // onActivityResult under IMAGE_PICK_CODE.
        intent.type = "image/*"
        startActivityForResult(intent, IMAGE_PICK_CODE)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_CODE -> {
                // The results array can be empty if the request was interrupted. Only index 0 is
                // checked, because a single permission was requested.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission from popup granted
                    pickImageFromGallery()
                } else {
                    //permission from popup denied
                    Toast.makeText(requireActivity(), "Permission denied", Toast.LENGTH_SHORT).show()
                }
            }

            // Handles the camera, audio and write request sent by askPermission. The loop stops at
            // the first permission that was not granted.
            PERMISSION_REQ_ID -> {
                for (r in grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        return
                    }
                }
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or any other request code is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {
            // A successful pick with no URI is ignored. ProfileImageTarget uploads the chosen
            // image and stores its URL.
            data?.data?.let {
               // asBitmap makes Glide decode the picked URI into a Bitmap, which is the form
               // ProfileImageTarget receives.
               Glide.with(this)
                    .asBitmap()
                    .load(it)
                    .into(ProfileImageTarget(this))
            }
        }

    }

    /**
     * Called on first inflate and after removal, so each call has to reset label visibility and
     * the image for both states.
     */
    fun setProfileImage() {
        val image_url = PreferencesUtility.image_url

        if (image_url != null) {
            settings_profile_image_label.visibility = View.GONE

            // Both listener callbacks return false, so Glide still places the image or runs its
            // normal failure handling on the view.
            Glide.with(this)
                .load(image_url)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        return false
                    }
                })
                .into(imgb_avatar_wrap)


        } else {
            // Clears any earlier image from imgb_avatar_wrap so the default circle and initials
            // behind it show through.
            imgb_avatar_wrap.setImageDrawable(null)
            val profile_name = PreferencesUtility.profile_name
            if (profile_name != null) {

                settings_profile_image_label.visibility = View.VISIBLE

                // Uses the first character of the stored name, upper-cased. For example, "bob"
                // gives "B", and the circle colour is chosen from that same first character.
                val avatar_text = profile_name[0].toString().toUpperCase()
                settings_profile_image_label.text = avatar_text
                default_imgb_avatar_wrap.setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(profile_name[0]))
            }

        }
    }

    /**
     * Profile fields and counts are re-read on each resume so edits made on other screens appear; a
     * returning fragment keeps its cached view, so this is the only refresh path.
     */
    override fun onResume() {
        super.onResume()
        // onResume already runs on the main thread, so runOnUiThread runs ResumeUpdate right away.
        // Nothing runs if the fragment has no activity.
        activity?.runOnUiThread(ResumeUpdate(this))

    }


    private fun askPermission() {
        // All three permissions are asked for in one request, whichever one was found missing. The
        // answer arrives under PERMISSION_REQ_ID.
        requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            PERMISSION_REQ_ID
        )

    }

    internal fun checkSelfPermissions(): Boolean {
        // && stops at the first missing permission. If audio is granted but camera is not, the
        // write check is skipped, one request for all three is sent, and false is returned.
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO, PERMISSION_REQ_ID) &&
                checkSelfPermission(Manifest.permission.CAMERA, PERMISSION_REQ_ID) &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQ_ID)
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts the request as a
     * side effect before returning false.
     */
    private fun checkSelfPermission(permission: String, requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(myContext, permission) !=  PackageManager.PERMISSION_GRANTED) {
            askPermission()
            return false
        }

        return true
    }



}

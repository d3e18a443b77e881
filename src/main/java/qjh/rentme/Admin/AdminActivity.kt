/*
 * Lets a signed-in user edit their profile: name, bio, drinks, price, height, up to six photos,
 * three video slots and a weekly availability schedule. onCreate fills the form from intent
 * extras. Bottom sheets, gallery pickers, a trimmer and a compressor then feed photo and video
 * changes back through onOptionClick and onActivityResult. The arrays available_array, from_array
 * and to_array hold the schedule by day index, Monday at 0 to Sunday at 6, and the switches and
 * the time dialog edit them in place. Pressing done checks every field in a fixed order and writes
 * one update to the user's Firestore document under USERS.
 */
package qjh.rentme.Admin

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.loadingview.LoadingDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

import java.io.File
import java.net.URI

import qjh.rentme.BottomSheet.BottomSheetEx
import qjh.rentme.BottomSheet.BottomSheetUploadVideo
import qjh.rentme.Dialog.CustomProgressBar
import qjh.rentme.PhotoModel
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility
import qjh.rentme.VideoTrimmer.ThirdPartyIntentsUtil
import qjh.rentme.VideoTrimmer.TrimmerActivity
import qjh.rentme.videocompressor.VideoCompress
import qjh.udkmeidku.Explore.GridSpacingItemDecoration

/**
 * Implements both bottom sheet listener interfaces. The one-argument onOptionClick answers the
 * photo sheet, and the two-argument overload answers the video sheet.
 */
class AdminActivity : AppCompatActivity(), BottomSheetEx.BottomSheetListener,
    BottomSheetUploadVideo.BottomSheetListener {

    /**
     * These profile values start from the intent extras in onCreate. They are overwritten from the
     * edit texts only when done is pressed, so typing in a field does not change them before then.
     */
    lateinit var bio: String
    lateinit var nickname: String
    lateinit var db: FirebaseFirestore
    lateinit var drinks: String

    /**
     * One entry per weekday, Monday at 0 through Sunday at 6, matching the switch ids in onCreate
     * and the Firestore keys written on save. The save path reads indices 0 to 6, so each array
     * needs at least seven entries.
     */
    lateinit var available_array: BooleanArray
    /**
     * Start time per day, as produced by Utility.to24Hours in the time dialog. -1L marks a day
     * with no time chosen: onCreate leaves it undisplayed, and the save check rejects it for an
     * available day.
     */
    lateinit var from_array: LongArray
    /**
     * End time per day, with the same encoding and the same -1L rule as from_array.
     */
    lateinit var to_array: LongArray

    var price: Int = 0
    var height: Int = 0

    /**
     * Holds only the non-empty photo URLs. It starts from the extra, is rebuilt from the grid
     * after a removal, and the save check requires at least one entry.
     */
    lateinit var image_urls: Array<String>
    /**
     * One entry per video slot, where an empty string means no video. Positions 0 to 2 map to the
     * three upload buttons.
     */
    lateinit var video_urls: ArrayList<String>
    /**
     * Shown while a trimmed video is compressed.
     */
    val progressBar: CustomProgressBar = CustomProgressBar()

    lateinit var adapter: PhotosAdapter
    lateinit var layoutManager: GridLayoutManager

    /**
     * Checked together with isLoading before a photo sheet opens.
     */
    private var isClicked: Boolean = false
    /**
     * Grid position of the photo last tapped. The removal branch of onOptionClick reads it, so it
     * must be set before that sheet option fires.
     */
    var index: Int = 0

    /**
     * Opens the video sheet for one slot. The click handlers in onCreate set selected_index to the
     * same value first, and the later steps of the video flow read selected_index.
     */
    private fun openVideo(index: Int) {
        BottomSheetUploadVideo(index).show(
            supportFragmentManager,
            "BottomSheetUploadVideo",
        )
    }

    /**
     * Called by the video sheet with an action code and the slot position. Remove asks for
     * confirmation and hands the URL and slot to DeleteClickListener. Preview opens
     * VideoPreviewActivity unless the slot is empty. Gallery asks before overwriting and then
     * picks a video, requesting storage permission first on API 23 and above.
     */
    override fun onOptionClick(index: Int, videoUrlPos: Int) {
        // Read before the action is checked, so videoUrlPos must be a valid index into video_urls
        // for every action.
        val videoUrl = video_urls[videoUrlPos]
        if (index == BottomSheetUploadVideo.REMOVE_VIDEO) {
            val builder =
                AlertDialog.Builder(this)
            builder.setTitle("Are you sure?")
            builder.setMessage("The video will be removed from server.")
            builder.setCancelable(false)
            builder.setPositiveButton(
                "Remove", DeleteClickListener(this, videoUrl, videoUrlPos)
            )
            builder.setNegativeButton(
                "Cancel"
            ) { dialog, which -> // Dismiss it
                dialog.dismiss()
            }
            builder.show()
            // The return keeps the remove branch from falling into the other action checks.
            return
        }

        if (index == BottomSheetUploadVideo.PREVIEW_VIDEO) {
            // An empty string is how an unused slot is stored, so there is nothing to preview.
            if (videoUrl == "") {
                Toast.makeText(this, "Empty", Toast.LENGTH_LONG).show()
                return
            }

            val i = Intent(this, VideoPreviewActivity::class.java)
            // The URL goes under the extra name that VideoPreviewActivity provides.
            i.putExtra(VideoPreviewActivity.getVideoPreviewActivityURL(), video_urls[selected_index!!])
            startActivity(i)
            return
        }

        if (index == BottomSheetUploadVideo.OPEN_GALLERY) {
            // Pick from gallery
            val builder =
                AlertDialog.Builder(this)
            builder.setTitle("Are you sure?")
            builder.setMessage("This will overwrite your previous video.")
            builder.setCancelable(false)
            builder.setPositiveButton(
                "Overwrite"
            ) { dialog, which ->
                // Overwrite
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        val permissions = arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE)
                        // The picker is not opened here. onRequestPermissionsResult opens it after
                        // the user answers, using REQUEST_VIDEO_PERMISSION to route the answer.
                        requestPermissions(
                            permissions,
                            REQUEST_VIDEO_PERMISSION
                        )
                    } else {
                        pickVideoFromGallery()
                    }
                } else {
                    pickVideoFromGallery()
                }
            }
            builder.setNegativeButton(
                "Cancel"
            ) { dialog, which -> // Dismiss it
                dialog.dismiss()
            }
            builder.show()
        }
    }

    /**
     * Video slot chosen by the last upload button pressed. It is null until one is pressed, and a
     * trim result is discarded while it is null.
     */
    var selected_index: Int? = null;

    /**
     * Uses ACTION_PICK with an image MIME type. The result comes back in onActivityResult under
     * IMAGE_PICK_CODE.
     */
    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, IMAGE_PICK_CODE)
    }

    /**
     * Tries a chooser intent first and falls back to a plain pick-file intent when the helper
     * returns null. If both are null, nothing is started and no message is shown.
     */
    private fun pickVideoFromGallery() {
        var intent = ThirdPartyIntentsUtil.getPickFileChooserIntent(
            this,
            null,
            false,
            true,
            "video/*",
            videosMimeTypes.toTypedArray(),
            null
        )

        if (intent === null) {
            intent = ThirdPartyIntentsUtil.getPickFileIntent(
                this,
                "video/*,",
                videosMimeTypes.toTypedArray()
            )
        }
        if (intent != null) {
            startActivityForResult(intent, VIDEO_PICK_CODE)
        }
    }

    /**
     * Called by the photo sheet. Gallery follows the same permission path as videos, but with
     * PERMISSION_CODE. Remove clears the tapped slot, shifts filled photos left and rebuilds
     * image_urls. It then removes the URL from the user's Firestore urls array and deletes the
     * stored file.
     */
    override fun onOptionClick(index: Int) {
        if (index == BottomSheetEx.OPEN_GALLERY) {
            // Pick from gallery
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    val permissions = arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE)
                    requestPermissions(
                        permissions,
                        PERMISSION_CODE
                    )
                } else {
                    pickImageFromGallery()
                }
            } else {
                pickImageFromGallery()
            }
        } else if (index == BottomSheetEx.REMOVE_PROFILE_IMAGE) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Are you sure?")
            builder.setPositiveButton(
                "Remove"
            ) { di, i ->
                val url_to_remove = adapter.dataSet[this@AdminActivity.index].data

                // Replace with empty url
                adapter.dataSet[this@AdminActivity.index] = PhotoModel("", false)

                // Moves a photo left over an empty slot. When a filled entry is followed by an
                // empty one, the empty one is removed and a new empty entry is appended, so the
                // list keeps its size. Example: removing b from [a, b, c, "", "", ""] first gives
                // [a, "", c, "", "", ""]. At ii 0, a sets left_filled. At ii 1, the empty entry is
                // removed and appended, giving [a, c, "", "", "", ""].
                var left_filled = false
                // The range is fixed when the loop starts. Each removeAt is paired with an add, so
                // ii never passes the end of the list.
                for (ii in 0 until adapter.dataSet.size) {
                    if (adapter.dataSet.get(ii).data != "" && !left_filled) {
                        left_filled = true;
                        continue
                    }

                    if (adapter.dataSet.get(ii).data == "" && left_filled) {
                        adapter.dataSet.removeAt(ii)
                        adapter.dataSet.add(PhotoModel("", false))
                        left_filled = false
                        continue
                    }
                }

                // Redraws every slot, since the shift can move any entry.
                adapter.notifyDataSetChanged()
                // The new array keeps grid order and skips empty slots; for example, [a, c, "",
                // "", "", ""] becomes [a, c].
                val url_list = ArrayList<String>()
                for (photo in adapter.dataSet) {
                    if (photo.data != "") {
                        url_list.add(photo.data)
                    }
                }

                image_urls = url_list.toTypedArray()

                // Remove from the user's document
                val user: CollectionReference = FirebaseFirestore.getInstance()
                    .collection("USERS")
                val mAuth = FirebaseAuth.getInstance()
                // Throws if no user is signed in; this screen assumes there is one.
                val currentUser = mAuth.currentUser!!

                // arrayRemove removes every matching element of urls. Both the update and the
                // delete below are started without waiting for their results.
                user.document(currentUser.uid).update(
                    mapOf("urls" to FieldValue.arrayRemove(url_to_remove))
                )

                // Delete from Firebase Storage
                FirebaseStorage.getInstance().getReferenceFromUrl(url_to_remove).delete()
            }
            builder.setNeutralButton(
                "Cancel"
            ) { di, i -> di.dismiss() }
            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

    /**
     * Reads the profile from extras, fills the form, and wires the day switches, the time rows,
     * the photo grid and the video buttons. FROM_ARRAYS, TO_ARRAYS and AVAILABILITY_ARRAYS must be
     * present, because they are unwrapped with !!. The other extras fall back to empty or zero.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)

        nickname = intent.getStringExtra(NICKNAME) ?: "";
        bio = intent.getStringExtra(BIO) ?: "";
        drinks = intent.getStringExtra(DRINKS) ?: "";
        image_urls = intent.getStringArrayExtra(IMAGE_URLS) ?: arrayOf();
        val videoList = intent.getStringArrayExtra(VIDEO_URLS) ?: arrayOf()
        video_urls = videoList.toCollection(ArrayList<String>())
        price = intent.getIntExtra(PRICE, 0)
        height = intent.getIntExtra(HEIGHT, 0)
        from_array = intent.getLongArrayExtra(FROM_ARRAYS)!!
        to_array = intent.getLongArrayExtra(TO_ARRAYS)!!
        available_array = intent.getBooleanArrayExtra(AVAILABILITY_ARRAYS)!!

        PreferencesUtility.init(this)

        // Shows the up arrow, which onOptionsItemSelected handles as home by finishing without
        // saving, and hides the title.
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(false)

        db = FirebaseFirestore.getInstance()

        val nameEditText = findViewById<EditText>(R.id.name_edit_text)
        nameEditText.setText(nickname)

        val priceEditText = findViewById<EditText>(R.id.price_edit_text)
        priceEditText.setText(price.toString())

        val drinksEditText = findViewById<EditText>(R.id.drinks_edit_text)
        drinksEditText.setText(drinks)

        val heightEditText = findViewById<EditText>(R.id.height_edit_text)
        heightEditText.setText(height.toString())

        val bioEditText = findViewById<EditText>(R.id.bio_edit_text)
        bioEditText.setText(bio)

        // Only an empty list is padded to three slots. A list passed with one or two entries stays
        // short, and reloadButtons then labels only the buttons that have entries.
        if (video_urls.size == 0) {
            for (i in 0..2) {
                video_urls.add("")
            }
        }
        // Must run after the padding so that each button's label reflects its slot.
        reloadButtons();

        // Each case syncs one day's switch, shows that day's from and to rows only when the day is
        // available, and prints any stored times. Cases 1 to 6 repeat case 0 with that day's view
        // ids. Indices past 6 match no case and are ignored.
        for (i in available_array.indices) {
            when (i) {
                0 -> {
                    val isAvailableDay = available_array[i]
                    val availableSwitch = findViewById<SwitchCompat>(R.id.monday_ava_switch)
                    availableSwitch.isChecked = isAvailableDay

                    val fromTime = findViewById<RelativeLayout>(R.id.mon_from_layout)
                    fromTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    val toTime = findViewById<RelativeLayout>(R.id.mon_to_layout)
                    toTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    // -1L means no time has been set yet, so the text view keeps its layout text.
                    // Otherwise the stored value is converted with Utility.to12Hours for display.
                    if (from_array[i] != -1L) {
                        // Set the text to the from array value
                        val fromArrayValue = findViewById<AppCompatTextView>(R.id.monday_from)
                        fromArrayValue.text = Utility.to12Hours(from_array[i].toInt())
                    }

                    if (to_array[i] != -1L) {
                        // Set the text to the to array value
                        val toArrayValue = findViewById<AppCompatTextView>(R.id.monday_to)
                        toArrayValue.text = (Utility.to12Hours(to_array[i].toInt()))
                    }
                }
                1 -> {
                    val isAvailableDay = available_array[i]
                    val availableSwitch = findViewById<SwitchCompat>(R.id.tuesday_ava_switch)
                    availableSwitch.isChecked = isAvailableDay

                    val fromTime = findViewById<RelativeLayout>(R.id.tues_from_layout)
                    fromTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    val toTime = findViewById<RelativeLayout>(R.id.tues_to_layout)
                    toTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    if (from_array[i] != -1L) {
                        // Set the text to the from array value
                        val fromArrayValue = findViewById<AppCompatTextView>(R.id.tuesday_from)
                        fromArrayValue.text = Utility.to12Hours(from_array[i].toInt())
                    }

                    if (to_array[i] != -1L) {
                        // Set the text to the to array value
                        val toArrayValue = findViewById<AppCompatTextView>(R.id.tuesday_to)
                        toArrayValue.text = (Utility.to12Hours(to_array[i].toInt()))
                    }
                }
                2 -> {
                    val isAvailableDay = available_array[i]
                    val availableSwitch = findViewById<SwitchCompat>(R.id.wednesday_ava_switch)
                    availableSwitch.isChecked = isAvailableDay

                    val fromTime = findViewById<RelativeLayout>(R.id.wed_from_layout)
                    fromTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    val toTime = findViewById<RelativeLayout>(R.id.wed_to_layout)
                    toTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    if (from_array[i] != -1L) {
                        // Set the text to the from array value
                        val fromArrayValue = findViewById<AppCompatTextView>(R.id.wednesday_from)
                        fromArrayValue.text = Utility.to12Hours(from_array[i].toInt())
                    }

                    if (to_array[i] != -1L) {
                        // Set the text to the to array value
                        val toArrayValue = findViewById<AppCompatTextView>(R.id.wednesday_to)
                        toArrayValue.text = (Utility.to12Hours(to_array[i].toInt()))
                    }
                }
                3 -> {
                    val isAvailableDay = available_array[i]
                    val availableSwitch = findViewById<SwitchCompat>(R.id.thursday_ava_switch)
                    availableSwitch.isChecked = isAvailableDay

                    val fromTime = findViewById<RelativeLayout>(R.id.thurs_from_layout)
                    fromTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    val toTime = findViewById<RelativeLayout>(R.id.thurs_to_layout)
                    toTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    if (from_array[i] != -1L) {
                        // Set the text to the from array value
                        val fromArrayValue = findViewById<AppCompatTextView>(R.id.thursday_from)
                        fromArrayValue.text = (Utility.to12Hours(from_array[i].toInt()))
                    }

                    if (to_array[i] != -1L) {
                        // Set the text to the to array value
                        val toArrayValue = findViewById<AppCompatTextView>(R.id.thursday_to)
                        toArrayValue.text = (Utility.to12Hours(to_array[i].toInt()))
                    }
                }
                4 -> {
                    val isAvailableDay = available_array[i]
                    val availableSwitch = findViewById<SwitchCompat>(R.id.friday_ava_switch)
                    availableSwitch.isChecked = isAvailableDay

                    val fromTime = findViewById<RelativeLayout>(R.id.fri_from_layout)
                    fromTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    val toTime = findViewById<RelativeLayout>(R.id.fri_to_layout)
                    toTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    if (from_array[i] != -1L) {
                        // Set the text to the from array value
                        val fromArrayValue = findViewById<AppCompatTextView>(R.id.friday_from)
                        fromArrayValue.text = (Utility.to12Hours(from_array[i].toInt()))
                    }

                    if (to_array[i] != -1L) {
                        // Set the text to the to array value
                        val toArrayValue = findViewById<AppCompatTextView>(R.id.friday_to)
                        toArrayValue.text = (Utility.to12Hours(to_array[i].toInt()))
                    }
                }
                5 -> {
                    val isAvailableDay = available_array[i]
                    val availableSwitch = findViewById<SwitchCompat>(R.id.saturday_ava_switch)
                    availableSwitch.isChecked = isAvailableDay

                    val fromTime = findViewById<RelativeLayout>(R.id.sat_from_layout)
                    fromTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    val toTime = findViewById<RelativeLayout>(R.id.sat_to_layout)
                    toTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    if (from_array[i] != -1L) {
                        // Set the text to the from array value
                        val fromArrayValue = findViewById<AppCompatTextView>(R.id.saturday_from)
                        fromArrayValue.text = (Utility.to12Hours(from_array[i].toInt()))
                    }

                    if (to_array[i] != -1L) {
                        // Set the text to the to array value
                        val toArrayValue = findViewById<AppCompatTextView>(R.id.saturday_to)
                        toArrayValue.text = (Utility.to12Hours(to_array[i].toInt()))
                    }
                }
                6 -> {
                    val isAvailableDay = available_array[i]
                    val availableSwitch = findViewById<SwitchCompat>(R.id.sunday_ava_switch)
                    availableSwitch.isChecked = isAvailableDay

                    val fromTime = findViewById<RelativeLayout>(R.id.sun_from_layout)
                    fromTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    val toTime = findViewById<RelativeLayout>(R.id.sun_to_layout)
                    toTime.visibility = if (isAvailableDay) View.VISIBLE else View.GONE

                    if (from_array[i] != -1L) {
                        // Set the text to the from array value
                        val fromArrayValue = findViewById<AppCompatTextView>(R.id.sunday_from)
                        fromArrayValue.text = (Utility.to12Hours(from_array[i].toInt()))
                    }

                    if (to_array[i] != -1L) {
                        // Set the text to the to array value
                        val toArrayValue = findViewById<AppCompatTextView>(R.id.sunday_to)
                        toArrayValue.text = (Utility.to12Hours(to_array[i].toInt()))
                    }
                }
            }
        }

        // Flipping a switch updates available_array for that day and shows or hides its time rows.
        // The from and to values are kept when a day is switched off, and they are still written
        // on save.
        findViewById<SwitchCompat>(R.id.monday_ava_switch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(btn: CompoundButton?, check: Boolean) {
                available_array[0] = check
                findViewById<RelativeLayout>(R.id.mon_from_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
                findViewById<RelativeLayout>(R.id.mon_to_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
            }
        })
        findViewById<SwitchCompat>(R.id.tuesday_ava_switch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(btn: CompoundButton?, check: Boolean) {
                available_array[1] = check
                findViewById<RelativeLayout>(R.id.tues_from_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
                findViewById<RelativeLayout>(R.id.tues_to_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
            }
        })
        findViewById<SwitchCompat>(R.id.wednesday_ava_switch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(btn: CompoundButton?, check: Boolean) {
                available_array[2] = check
                findViewById<RelativeLayout>(R.id.wed_from_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
                findViewById<RelativeLayout>(R.id.wed_to_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
            }
        })
        findViewById<SwitchCompat>(R.id.thursday_ava_switch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(btn: CompoundButton?, check: Boolean) {
                available_array[3] = check
                findViewById<RelativeLayout>(R.id.thurs_from_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
                findViewById<RelativeLayout>(R.id.thurs_to_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
            }
        })
        findViewById<SwitchCompat>(R.id.friday_ava_switch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(btn: CompoundButton?, check: Boolean) {
                available_array[4] = check
                findViewById<RelativeLayout>(R.id.fri_from_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
                findViewById<RelativeLayout>(R.id.fri_to_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
            }
        })
        findViewById<SwitchCompat>(R.id.saturday_ava_switch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(btn: CompoundButton?, check: Boolean) {
                available_array[5] = check
                findViewById<RelativeLayout>(R.id.sat_from_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
                findViewById<RelativeLayout>(R.id.sat_to_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
            }
        })
        findViewById<SwitchCompat>(R.id.sunday_ava_switch).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(btn: CompoundButton?, check: Boolean) {
                available_array[6] = check
                findViewById<RelativeLayout>(R.id.sun_from_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
                findViewById<RelativeLayout>(R.id.sun_to_layout).visibility =
                    if (check) View.VISIBLE else View.GONE
            }
        })
        // Each time row opens the time dialog with its day index, whether it sets the start (true)
        // or the end (false), and the text view to update. The remaining listeners follow the same
        // pattern for each day.
        findViewById<RelativeLayout>(R.id.mon_from_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(0, true, findViewById(R.id.monday_from))
            }
        })
        findViewById<RelativeLayout>(R.id.mon_to_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(0, false, findViewById(R.id.monday_to))
            }
        })
        findViewById<RelativeLayout>(R.id.tues_from_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(1, true, findViewById(R.id.tuesday_from))
            }
        })
        findViewById<RelativeLayout>(R.id.tues_to_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(1, false, findViewById(R.id.tuesday_to))
            }
        })
        findViewById<RelativeLayout>(R.id.wed_from_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(2, true, findViewById(R.id.wednesday_from))
            }
        })
        findViewById<RelativeLayout>(R.id.wed_to_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(2, false, findViewById(R.id.wednesday_to))
            }
        })
        findViewById<RelativeLayout>(R.id.thurs_from_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(3, true, findViewById(R.id.thursday_from))
            }
        })
        findViewById<RelativeLayout>(R.id.thurs_to_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(3, false, findViewById(R.id.thursday_to))
            }
        })
        findViewById<RelativeLayout>(R.id.fri_from_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(4, true, findViewById(R.id.friday_from))
            }
        })
        findViewById<RelativeLayout>(R.id.fri_to_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(4, false, findViewById(R.id.friday_to))
            }
        })
        findViewById<RelativeLayout>(R.id.sat_from_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(5, true, findViewById(R.id.saturday_from))
            }
        })
        findViewById<RelativeLayout>(R.id.sat_to_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(5, false, findViewById(R.id.saturday_to))
            }
        })
        findViewById<RelativeLayout>(R.id.sun_from_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(6, true, findViewById(R.id.sunday_from))
            }
        })
        findViewById<RelativeLayout>(R.id.sun_to_layout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showCustomDialog(6, false, findViewById(R.id.sunday_to))
            }
        })

        // Always builds six grid slots. Photos fill them in order and the rest get empty entries;
        // URLs past the sixth are left out of the grid.
        val image_urls_mList = ArrayList<PhotoModel>()
        for (i in 0..5) {
            if (image_urls.size > i) {
                val url = image_urls[i]
                image_urls_mList.add(PhotoModel(url, false))
            } else {
                image_urls_mList.add(PhotoModel("", false))
            }
        }

        adapter = PhotosAdapter(this)
        adapter.dataSet = image_urls_mList
        // Three columns, so the six slots show as two rows of three. The item decoration below is
        // given the same column count.
        layoutManager = GridLayoutManager(this@AdminActivity, 3)

        findViewById<RecyclerView>(R.id.photos_admin_recyclerview).setLayoutManager(layoutManager)
        findViewById<RecyclerView>(R.id.photos_admin_recyclerview).setItemAnimator(
            DefaultItemAnimator()
        )
        findViewById<RecyclerView>(R.id.photos_admin_recyclerview).overScrollMode =
            View.OVER_SCROLL_ALWAYS
        var spacing =
            resources.getDimensionPixelSize(R.dimen.grid_layout_margin)
        // The decoration receives the grid margin negated, for three columns.
        findViewById<RecyclerView>(R.id.photos_admin_recyclerview).addItemDecoration(
            GridSpacingItemDecoration(
                3,
                spacing * -1,
                true,
                0
            )
        )
        findViewById<RecyclerView>(R.id.photos_admin_recyclerview).setAdapter(adapter)
        // Tapping a slot opens the photo sheet; the tap is refused while an image upload is
        // loading. Position 0 always gets hasPhoto false, whatever its data.
        adapter.setOnItemClickListener(object : PhotosAdapter.OnItemClickListener {
            override fun onItemClick(
                photoModel: PhotoModel,
                position: Int
            ) {
                if (isClicked || isLoading) {
                    Toast.makeText(this@AdminActivity, "Please wait...", Toast.LENGTH_SHORT).show()
                    return
                }
                this@AdminActivity.isClicked = true
                val hasPhoto = position != 0 && photoModel.data != ""
                val bottomSheetEx = BottomSheetEx(hasPhoto)
                bottomSheetEx.show(supportFragmentManager, "BottomSheetEx")
                // Set after show() is called. The sheet's option callback arrives later, so index
                // is set by the time onOptionClick reads it.
                this@AdminActivity.index = position
                this@AdminActivity.isClicked = false
            }
        })

        // Each button records its slot in selected_index before opening the sheet. The trim result
        // later reads selected_index to name the compressed file.
        findViewById<Button>(R.id.upload_video_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                selected_index = 0
                this@AdminActivity.openVideo(0);
            }
        })

        findViewById<Button>(R.id.upload_video_btn_2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                selected_index = 1
                this@AdminActivity.openVideo(1);
            }
        })

        findViewById<Button>(R.id.upload_video_btn_3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                selected_index = 2
                this@AdminActivity.openVideo(2);
            }
        })
    }

    /**
     * Shows a dialog with an hour field and an AM/PM spinner. On OK, a valid hour is shown in
     * textView and converted by Utility.to24Hours into from_array or to_array at pos. Cancel is
     * handled by AdminActivityShowCustomDialog. Nothing changes until OK passes the check.
     */
    private fun showCustomDialog(
        pos: Int,
        from: Boolean,
        textView: TextView
    ) {
        val context = this
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.cutsom_dialog_layout)
        val timeEditText = dialog.findViewById<View>(R.id.time_edit_text) as EditText
        val spinner = dialog.findViewById<View>(R.id.spinner) as Spinner
        spinner.adapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_dropdown_item,
            listOf("AM", "PM")
        )

        // Set up the click listener for the OK button
        val okButton = dialog.findViewById<View>(R.id.yesBtn) as Button
        val cancelButton = dialog.findViewById<View>(R.id.noBtn) as Button
        okButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val number = timeEditText.text.toString().toIntOrNull()
                // Spinner position 0 is "AM", following the order given to the adapter above.
                val isMorning = spinner.selectedItemPosition == 0
                // An empty field and hours above 12 are rejected here; any other conversion is
                // left to Utility.to24Hours.
                if (number == null || number > 12) {
                    timeEditText.error = "Invalid time"
                    return
                }
                val timeOfDay = if (isMorning) " AM" else " PM"
                // Example: entering 9 with PM selected shows "9 PM" and stores
                // Utility.to24Hours(9, false) as a Long.
                textView.text = "$number$timeOfDay"
                if (from) {
                    val time24Hours = Utility.to24Hours(number, isMorning)
                    Log.d(AdminActivity.TAG, "from time $time24Hours")
                    from_array[pos] = time24Hours.toLong()
                } else {
                    to_array[pos] = Utility.to24Hours(number, isMorning).toLong()
                }
                dialog.dismiss()
            }
        })
        cancelButton.setOnClickListener(AdminActivityShowCustomDialog(dialog))
        dialog.show()
    }

    /**
     * Set to true when a picked image starts loading; onItemClick refuses new taps while it is
     * true.
     */
    var isLoading: Boolean = false;
    /**
     * Routes three results. A picked image is loaded with Glide and handed to ImageUploadTarget. A
     * picked video is checked for type and length and sent to the trimmer. A trimmed video is
     * compressed into the app's external files directory. Results other than RESULT_OK take no
     * action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // If an image result has no Intent or no URI, it is ignored without a message.
        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {
            if (data != null) {
                val selectedImageUri = data.data
                if (selectedImageUri != null) {
                    isLoading = true;
                    // The dialog handle goes to ImageUploadTarget together with the URI and this
                    // activity.
                    val loadingDialog =  LoadingDialog.get(this).show();
                    Glide.with(this)
                        .asBitmap()
                        .load(selectedImageUri)
                        .into(ImageUploadTarget(selectedImageUri, loadingDialog, this))
                }
            }
        } else if (resultCode == AppCompatActivity.RESULT_OK && requestCode == VIDEO_PICK_CODE) {
            // Unlike the image branch, this unwraps the Intent with !!, so a RESULT_OK video
            // result must carry data.
            val selectedVideoUri = data!!.data
            if (selectedVideoUri != null && checkIfUriCanBeUsedForVideo(
                    selectedVideoUri
                )
            ) {
                val mediaMetadataRetriever = MediaMetadataRetriever()
                mediaMetadataRetriever.setDataSource(this, selectedVideoUri)
                // METADATA_KEY_DURATION gives the length in milliseconds as a string. 3000 means
                // three seconds, so a 2500 ms clip is rejected before the trimmer opens.
                val duration =  mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION
                )
                // Released as soon as the duration is read, before any branch returns.
                mediaMetadataRetriever.release()
               if (duration.toLong() < 3000) {
                    Toast.makeText(this@AdminActivity, "Minimum 3 seconds", Toast.LENGTH_LONG).show()
                    return
                }
                startTrimActivity(selectedVideoUri)
            } else {
                Toast.makeText(
                    this,
                    R.string.toast_cannot_retrieve_selected_video,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else if (resultCode == AppCompatActivity.RESULT_OK && requestCode == TRIM_VIDEO_RESULT_CODE) {
            val uriTrimmedVideo = data!!.getStringExtra(TrimmerActivity.URI_TRIM_VIDEO)
            // Needs both a trimmed URI and a chosen slot; if either is missing, the user is told
            // to try again.
            if (uriTrimmedVideo != null && selected_index != null) {
                progressBar.show(this, "Please Wait...")
                // The trimmer returns a URI string, and its path is passed to the compressor as a
                // file path.
                val uri = URI.create(uriTrimmedVideo)
                val dir: File = getExternalFilesDir(null)!!
                dir.mkdirs()
                // One file per attempt. Slot 1 with a current time of 1700 ms gives
                // RentB1_1700.mp4, so repeated uploads to one slot get different names.
                val compressedFile = File(dir, "RentB${selected_index!!}_${System.currentTimeMillis()}.mp4")
                // Compresses at the low setting. VideoCompressCallback receives the activity, the
                // source URI and the target file to handle the outcome.
                VideoCompress.compressVideoLow(
                    uri.path,
                    compressedFile.path,
                    VideoCompressCallback(this, uri, compressedFile))
            } else {
                Toast.makeText(this, "Fail, please try again.", Toast.LENGTH_LONG).show()
                return
            }
        }
    }

    /**
     * A MIME subtype, compared with the part after the slash in checkIfUriCanBeUsedForVideo.
     */
    private val MIME_TYPE_MP4 = "mp4"
    private val allowedVideoFileExtensions = arrayOf(
        MIME_TYPE_MP4,
    )
    /**
     * Passed as the MIME type array to both pick intents in pickVideoFromGallery.
     */
    private val videosMimeTypes = ArrayList<String>(allowedVideoFileExtensions.size)

    /**
     * Relabels the three video buttons from video_urls. Entries past index 2 have no button and
     * are skipped.
     */
    fun reloadButtons() {
        for (i in video_urls.indices) {
            val videoUrl = video_urls[i]
            when (i) {
                0 -> updateBtns(videoUrl, findViewById<Button>(R.id.upload_video_btn))
                1 -> updateBtns(videoUrl, findViewById<Button>(R.id.upload_video_btn_2))
                2 -> updateBtns(videoUrl, findViewById<Button>(R.id.upload_video_btn_3))
            }
        }
    }

    fun updateBtns(videoUrl: String, btn: Button) {
        // Only the empty string counts as no video.
        btn.text = if (videoUrl == "") "Empty video" else "Uploaded video"
    }

    /**
     * Routes permission answers by request code. Video picking continues only when permission is
     * granted, image picking continues after PERMISSION_CODE, and any other code goes to the
     * superclass.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_VIDEO_PERMISSION ->
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickVideoFromGallery()
                }
            PERMISSION_CODE ->
                pickImageFromGallery()
            else ->
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

        return
    }

    /**
     * Accepts a URI only if its MIME subtype is allowed and it can be opened for reading. For
     * example, "video/mp4" splits to "mp4", which is allowed. "video/quicktime" gives "quicktime"
     * and fails. A null MIME type passes null to contains and fails.
     */
    private fun checkIfUriCanBeUsedForVideo(uri: Uri): Boolean {
        val mimeType = ThirdPartyIntentsUtil.getMimeType(this, uri)
        val isAllowedVideoTypeFile = mimeType?.split("/")?.toTypedArray()?.last()
                .let { allowedVideoFileExtensions.contains(it) }
        if (!isAllowedVideoTypeFile) {
            return false
        }

        // validate uri if it can be opened
        try {
            // The URI must open both as a file descriptor and as an input stream. Both are
            // closed again at once, because this check only tests access.
            val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")
            val fileDescriptor = parcelFileDescriptor?.fileDescriptor
            val inputStream = if (fileDescriptor != null) {
                contentResolver.openInputStream(uri)
            } else {
                null
            }
            // Closed before the stream result is checked, whichever way that check ends.
            parcelFileDescriptor?.close()
            return if (inputStream != null) {
                inputStream.close()
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // Any failure to open counts as not usable; the exception is only logged.
            Log.d(TAG, "Exception: ", e)
        }
        return false
    }

    /**
     * The trimmer receives the source URI under EXTRA_INPUT_URI and replies to onActivityResult
     * with TRIM_VIDEO_RESULT_CODE.
     */
    private fun startTrimActivity(uri: Uri) {
        val intent = Intent(this, TrimmerActivity::class.java)
        intent.putExtra(EXTRA_INPUT_URI, uri)
        startActivityForResult(intent, TRIM_VIDEO_RESULT_CODE)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    /**
     * Home finishes without saving. Done copies the fields into the properties and checks them in
     * order, stopping with a toast at the first failure. It then checks each available day and
     * writes the whole profile in one update.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_done -> {
                drinks = findViewById<EditText>(R.id.drinks_edit_text).text.toString()
                nickname = findViewById<EditText>(R.id.name_edit_text).text.toString()
                // Price and height are parsed before any validation runs; an empty field counts as 0.
                price = findViewById<EditText>(R.id.price_edit_text).text.toString().toIntOrNull() ?: 0
                height = findViewById<EditText>(R.id.height_edit_text).text.toString().toIntOrNull() ?: 0
                bio = findViewById<EditText>(R.id.bio_edit_text).text.toString()

                // Only the first failing check is reported. For example, an empty name and an
                // empty bio show only "Name required", because the name check comes first.
                when {
                    drinks == "" -> {
                        Toast.makeText(
                            applicationContext,
                            "Drinks required",
                            Toast.LENGTH_LONG
                        ).show()
                        return true
                    }
                    nickname == "" -> {
                        Toast.makeText(
                            applicationContext,
                            "Name required",
                            Toast.LENGTH_LONG
                        ).show()
                        return true
                    }
                    bio == "" -> {
                        Toast.makeText(
                            applicationContext,
                            "Bio required",
                            Toast.LENGTH_LONG
                        ).show()
                        return true
                    }
                    // This reads image_urls as updated by photo uploads and removals, not the value the screen
                    // opened with.
                    image_urls.size == 0 -> {
                        Toast.makeText(
                            applicationContext,
                            "Photo required",
                            Toast.LENGTH_LONG
                        ).show()
                        return true
                    }
                    // Zero covers both an empty field and an unparsable one. A negative price
                    // passes this check and fails the next.
                    price == 0 -> {
                        Toast.makeText(
                            applicationContext,
                            "Price required",
                            Toast.LENGTH_LONG
                        ).show()
                        return true
                    }
                    // For example, 9 fails and 10 passes.
                    price < 10 -> {
                        Toast.makeText(
                            applicationContext,
                            "Min. $10 per hr",
                            Toast.LENGTH_LONG
                        ).show()
                        return true
                    }
                    // Height has only a zero check, so any other parsed value, including a
                    // negative one, is accepted.
                    height == 0 -> {
                        Toast.makeText(
                            applicationContext,
                            "Height required",
                            Toast.LENGTH_LONG
                        ).show()
                        return true
                    }
                    else -> {
                        // Only days that are switched on are checked. Such a day needs both times
                        // set, and the start must be strictly below the end. For example, from 17
                        // and to 9 stored at index 0 fails with that day's name from
                        // Utility.indexToDay, and equal values fail too.
                        for (i in available_array.indices) {
                            if (available_array[i]) {
                                if (from_array[i] == -1L || to_array[i] == -1L) {
                                    Toast.makeText(
                                        applicationContext,
                                        "Date required",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    return true
                                } else {
                                    if (from_array[i] >= to_array[i]) {
                                        Toast.makeText(
                                            applicationContext,
                                            "${Utility.indexToDay(i)} time wrong",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        return true
                                    }
                                }
                            }
                        }

                        val user: CollectionReference = FirebaseFirestore.getInstance()
                            .collection("USERS")
                        val mAuth = FirebaseAuth.getInstance()
                        val currentUser = mAuth.currentUser!!

                        // Keys are short field names in the user document. Each day writes its
                        // availability, from time and to time under its own suffix, Monday through
                        // Sunday in array order.
                        val data: MutableMap<String, Any> = HashMap()
                        data["nick"] = nickname
                        data["bio"] = bio
                        data["dr"] = drinks
                        data["pr"] = price
                        data["h"] = height
                        data["mona"] = available_array[0]
                        data["tuesa"] = available_array[1]
                        data["weda"] = available_array[2]
                        data["thura"] = available_array[3]
                        data["fria"] = available_array[4]
                        data["sata"] = available_array[5]
                        data["suna"] = available_array[6]

                        data["monf"] = from_array[0]
                        data["tuesf"] = from_array[1]
                        data["wedf"] = from_array[2]
                        data["thurf"] = from_array[3]
                        data["frif"] = from_array[4]
                        data["satf"] = from_array[5]
                        data["sunf"] = from_array[6]

                        data["mont"] = to_array[0]
                        data["tuest"] = to_array[1]
                        data["wedt"] = to_array[2]
                        data["thurt"] = to_array[3]
                        data["frit"] = to_array[4]
                        data["satt"] = to_array[5]
                        data["sunt"] = to_array[6]

                        // update changes only the listed fields and needs the document to exist.
                        // The screen finishes right away without waiting for the write.
                        user.document(currentUser.uid).update(data)
                        finish()
                        return true
                    }
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The extra keys are the contract with whatever starts this screen. The request codes let
     * onActivityResult and onRequestPermissionsResult tell their callbacks apart.
     */
    companion object {
        internal const val TAG = "AdminActivity"
        private const val REQUEST_VIDEO_TRIMMER = 1
        /**
         * Key under which startTrimActivity passes the picked video URI to TrimmerActivity.
         */
        const val EXTRA_INPUT_URI = "EXTRA_INPUT_URI"
        val UID = "UID"
        val NICKNAME = "NICKNAME"
        val DRINKS = "DRINKS"
        val PRICE = "PRICE"
        val BIO = "BIO"
        val HEIGHT = "HEIGHT"
        val IMAGE_URLS = "IMAGE_URLS"
        val VIDEO_URLS = "VIDEO_URLS"
        val FROM_ARRAYS = "FROM_ARRAYS"
        val TO_ARRAYS = "TO_ARRAYS"
        val AVAILABILITY_ARRAYS = "AVAILABILITY_ARRAYS"

        /**
         * Activity results use IMAGE_PICK_CODE, VIDEO_PICK_CODE and TRIM_VIDEO_RESULT_CODE;
         * permission answers use PERMISSION_CODE and REQUEST_VIDEO_PERMISSION.
         */
        private val IMAGE_PICK_CODE: Int = 1000;
        private val VIDEO_PICK_CODE: Int = 1002;
        private val PERMISSION_CODE: Int = 1001;
        private val REQUEST_VIDEO_PERMISSION: Int = 1003;
        private val TRIM_VIDEO_RESULT_CODE = 100
    }
}

/*
 * Lets the user name a live room and start broadcasting it. It first checks the stored
 * live_stream_enable flag. It then reads the stream kind from VIDEO_TYPE and shows the tag field
 * only for the custom kind. On a tap it writes the room document LIVE/{uid}. Only after that write
 * succeeds does it open VideoActivity as the broadcaster and close itself; a failed write leaves
 * the screen open with a toast.
 */
package qjh.rentme.LiveStreaming

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import qjh.rentme.Enums.EnumsLivestream
import qjh.rentme.Extensions.setSafeOnClickListener
import qjh.rentme.R
import qjh.rentme.Utility.PreferencesUtility

/**
 * Starts my broadcast of the kind VIDEO_TYPE (EnumsLivestream): writes LIVE/{my uid} with the
 * fields the Explore feed reads, then opens VideoActivity as the broadcaster.
 */
class CustomActivityLive : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_live)
        PreferencesUtility.init(this)
        // A STREAMING_DISAPPROVE trigger turns this off.
        if (!PreferencesUtility.live_stream_enable) {
            Toast.makeText(this, R.string.live_stream_disabled, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // With no VIDEO_TYPE extra the kind is SIAM_DIU, which hides the tag field.
        val type = intent.getIntExtra("VIDEO_TYPE", EnumsLivestream.SIAM_DIU.type)
        val roomName = findViewById<EditText>(R.id.custom_live_room_name)
        val tag = findViewById<EditText>(R.id.custom_live_tag)
        // Only the custom kind has a tag; the feed shows it as the card's category.
        tag.visibility = if (type == EnumsLivestream.CUSTOM.type) View.VISIBLE else View.GONE

        findViewById<Button>(R.id.custom_live_start).setSafeOnClickListener {
            val name = roomName.text.toString().trim()
            // The name is trimmed first, so input of only spaces counts as empty and shows the
            // error instead of writing.
            if (name == "") {
                roomName.error = getString(R.string.live_room_name_required)
                return@setSafeOnClickListener
            }
            val uid = FirebaseAuth.getInstance().currentUser!!.uid
            // PostAdapter and RentFragment need "chid", "u" and "t"; "ver" is the kind.
            val url = PreferencesUtility.image_url ?: ""
            val map: MutableMap<String, Any> = mutableMapOf(
                "ver" to type,
                "chid" to name,
                "u" to url,
                "t" to FieldValue.serverTimestamp()
            )
            if (type == EnumsLivestream.CUSTOM.type)
                map["g"] = tag.text.toString().trim()
            // set without merge replaces the whole document, so fields left from an earlier room
            // under the same uid, such as "g" or "b", are dropped.
            FirebaseFirestore.getInstance().collection("LIVE").document(uid).set(map)
                .addOnSuccessListener {
                    // This is set before the start because VideoActivity reads it in onCreate as
                    // the room's uid.
                    VideoActivity.broadcasterFirebaseUid = uid
                    val intent = Intent(this, VideoActivity::class.java)
                    intent.putExtra("CHANNEL", uid)
                    intent.putExtra("ROOM_NAME", name)
                    intent.putExtra("PROFILE_URL", url)
                    // ROLE 1 makes VideoActivity treat this user as the broadcaster, and the
                    // broadcaster's own uid is passed as CHANNEL.
                    intent.putExtra("ROLE", 1)
                    intent.putExtra("VIDEO_TYPE", type)
                    startActivity(intent)
                    finish()
                }
                .addOnFailureListener {
                    Toast.makeText(this, "Please try again", Toast.LENGTH_LONG).show()
                }
        }
    }
}

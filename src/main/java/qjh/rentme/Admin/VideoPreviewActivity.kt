/*
 * Plays, in a loop, the video whose path or URL arrives as a string extra under the key returned
 * by getVideoPreviewActivityURL. Callers put that extra in the intent before starting this
 * activity.
 */
package qjh.rentme.Admin

import android.os.Bundle
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import qjh.rentme.R

class VideoPreviewActivity: AppCompatActivity(){
    lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_preview)
        // The !! makes a missing extra fail with a NullPointerException during onCreate.
        url = intent.getStringExtra(VideoPreviewActivityURL)!!
        findViewById<VideoView>(R.id.adminVideoPreview).setVideoPath(url)

        findViewById<VideoView>(R.id.adminVideoPreview).start()
        findViewById<VideoView>(R.id.adminVideoPreview).setOnPreparedListener { mp ->
            mp?.isLooping = true
        }
    }


    companion object{
        private val TAG = "ExplorePreview"
        private var VideoPreviewActivityURL = "VideoPreviewActivityURL"
        /**
         * Callers use this getter to build the intent with the same key that onCreate reads.
         */
        fun getVideoPreviewActivityURL(): String{
            return VideoPreviewActivityURL
        }
    }


}

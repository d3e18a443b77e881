/*
 * Builds ViewPager pages from one url list: Glide shows the first number_of_images entries as
 * images, and a VideoView plays each later entry. instantiateItem inflates a page, fills it for
 * its position and adds it to the pager, and destroyItem removes that same view. isViewFromObject
 * matches pages by that view, which is the object instantiateItem returns. With five urls and
 * number_of_images 3, positions 0 to 2 show images and positions 3 and 4 play videos.
 */
package qjh.rentme.Rent

import android.content.Context
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.VideoView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import qjh.rentme.R

class PreviewPagerAdapter(
    private val context : Context,
    private val image_urls : List<String>,
    private val number_of_images : Int
) : PagerAdapter(){

    /**
     * Fetched again on every instantiateItem call and only held here between calls.
     */
    private var layoutInflater : LayoutInflater? = null

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent; the page joins the pager only at the end of instantiateItem.
        val view = layoutInflater!!.inflate(R.layout.viewpager_activity, null)

        val imageView = view!!.findViewById<ImageView>(R.id.profileImageView)
        val videoView = view!!.findViewById<VideoView>(R.id.profileVideoView)
        val progressBar = view!!.findViewById<ProgressBar>(R.id.loading_bar)

        // number_of_images splits the list, so image urls must come before video urls.
        if(position < number_of_images){
            videoView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE

            Glide
                .with(context)
                .load(image_urls[position])
                .listener(object : RequestListener<Drawable> {
                    // Returning false here and below lets Glide still update imageView itself; the
                    // listener only clears the image or hides the spinner.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean,
                    ): Boolean {
                        imageView.setImageDrawable(null)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean,
                    ): Boolean {
                        progressBar.visibility = View.INVISIBLE
                        return false
                    }
                })
                .into(imageView)
        } else {
            videoView.visibility = View.VISIBLE
            imageView.visibility = View.GONE
            // The same url list is used for videos, so this entry is played as a path directly.
            videoView.setVideoPath(image_urls[position])
            videoView.start()
            videoView.setOnPreparedListener(object : MediaPlayer.OnPreparedListener{
                override fun onPrepared (mediaPlayer: MediaPlayer?) {
                    // Looping is set once the player is prepared, the first point at which the
                    // MediaPlayer is handed over.
                    mediaPlayer?.isLooping = true

                }
            })

        }

        val  vp =  container as ViewPager
        vp.addView(view, 0)
        return view
    }

    override fun getCount(): Int {
        // Counts images and videos together, so number_of_images must not exceed the list size.
        return image_urls.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val  vp =  container as ViewPager
        val view = `object` as View
        vp.removeView(view)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view itself, so a page matches only its own view.
        return view == `object`
    }
}

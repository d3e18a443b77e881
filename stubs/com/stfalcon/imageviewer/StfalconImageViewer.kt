// Stand-in for StfalconImageViewer (com.stfalcon.imageviewer): a full-screen dialog that pages
// through the images, each drawn by the caller's ImageLoader.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.loader.ImageLoader

/**
 * Pages through the images full-screen, each drawn by the given ImageLoader into a plain
 * ImageView; unlike the StfalconImageViewer library, these pages cannot be pinch-zoomed, and
 * swiping does not close the viewer.
 */
class StfalconImageViewer {
    class Builder<T>(private val context: Context?, private val images: List<T>, private val imageLoader: ImageLoader<T>) {
        fun show() {
            val context = context!!
            val pager = ViewPager(context)
            pager.setBackgroundColor(Color.BLACK)
            pager.adapter = object : PagerAdapter() {
                override fun getCount() = images.size

                override fun isViewFromObject(view: View, item: Any) = view === item

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val imageView = ImageView(context)
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    imageLoader.loadImage(imageView, images[position])
                    return imageView
                }

                override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                    container.removeView(item as View)
                }
            }
            val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.setContentView(pager)
            dialog.show()
        }
    }
}

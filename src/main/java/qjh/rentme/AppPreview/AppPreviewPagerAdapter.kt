/*
 * Feeds a ViewPager from a list of AppPreviewModel. Each page is inflated from app_preview_page,
 * its Lottie view is given the model's rawId and started, and its text is set to the description.
 * The inflated view is added to the container, returned as the page's key object, and later
 * removed by destroyItem.
 */
package qjh.rentme.AppPreview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.airbnb.lottie.LottieAnimationView
import qjh.rentme.R

/**
 * One page per model: its raw animation, looping, above its description.
 */
class AppPreviewPagerAdapter(private val context: Context, private val list: ArrayList<AppPreviewModel>) : PagerAdapter() {

    override fun getCount(): Int = list.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // attachToRoot is false because the page is added by hand further down, once it is filled.
        val view = LayoutInflater.from(context).inflate(R.layout.app_preview_page, container, false)
        val animation = view.findViewById<LottieAnimationView>(R.id.app_preview_animation)
        animation.setAnimation(list[position].rawId)
        animation.playAnimation()
        view.findViewById<TextView>(R.id.app_preview_description).text = list[position].description
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}

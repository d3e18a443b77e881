// Stand-in for Flashbar (com.andrognito.flashbar): a bar with an icon, a title and a message, shown
// over the top of the activity's content for a while.
package com.andrognito.flashbar

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.andrognito.flashbar.anim.FlashAnim

/**
 * Builds a dark bar holding an optional icon, a bold title and a message. show() adds it to the
 * top of the activity's content view and runs the enter animation. The bar is removed on dismiss()
 * or once the builder's duration has passed, after the exit animation if one is set.
 */
class Flashbar private constructor(private val builder: Builder) {
    private val activity = builder.activity
    private val bar = LinearLayout(activity)
    val icon = ImageView(activity)
    val title = TextView(activity)
    val message = TextView(activity)
    var isShowing = false
        private set
    private val autoDismiss = Runnable { dismiss() }

    init {
        val density = activity.resources.displayMetrics.density
        val padding = (16 * density).toInt()
        bar.gravity = android.view.Gravity.CENTER_VERTICAL
        bar.setPadding(padding, padding, padding, padding)
        bar.setBackgroundColor(Color.rgb(0x32, 0x32, 0x32))
        bar.elevation = if (builder.castShadow) 8 * density else 0f
        icon.visibility = if (builder.showIcon) ImageView.VISIBLE else ImageView.GONE
        title.setTextColor(Color.WHITE)
        title.setTypeface(title.typeface, Typeface.BOLD)
        message.setTextColor(Color.WHITE)
        val texts = LinearLayout(activity)
        texts.orientation = LinearLayout.VERTICAL
        texts.addView(title)
        texts.addView(message)
        val iconSize = (40 * density).toInt()
        bar.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize))
        bar.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = padding
        })
        builder.onTapListener?.let { listener -> bar.setOnClickListener { listener.onTap(this) } }
    }

    fun show() {
        if (isShowing) return
        isShowing = true
        bar.animate().cancel()
        (bar.parent as? ViewGroup)?.removeView(bar)
        activity.findViewById<ViewGroup>(android.R.id.content).addView(
            bar,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, builder.gravity.value)
        )
        builder.enterAnimation?.enter(bar)
        builder.duration?.let { bar.postDelayed(autoDismiss, it) }
    }

    fun dismiss() {
        if (!isShowing) return
        isShowing = false
        bar.removeCallbacks(autoDismiss)
        val remove = Runnable { (bar.parent as? ViewGroup)?.removeView(bar) }
        builder.exitAnimation?.exit(bar, remove) ?: remove.run()
    }

    /**
     * Only TOP exists here; the library's Flashbar also offers BOTTOM.
     */
    enum class Gravity(internal val value: Int) { TOP(android.view.Gravity.TOP) }

    interface OnTapListener {
        fun onTap(flashbar: Flashbar)
    }

    class Builder(internal val activity: Activity) {
        internal var gravity = Gravity.TOP
        internal var showIcon = false
        internal var duration: Long? = null
        internal var onTapListener: OnTapListener? = null
        internal var enterAnimation: FlashAnim.BarAnimBuilder? = null
        internal var exitAnimation: FlashAnim.BarAnimBuilder? = null
        internal var castShadow = true

        fun gravity(gravity: Gravity) = apply { this.gravity = gravity }
        fun showIcon() = apply { showIcon = true }
        fun duration(millis: Long) = apply { duration = millis }
        fun listenBarTaps(listener: OnTapListener) = apply { onTapListener = listener }
        fun enterAnimation(animation: FlashAnim.BarAnimBuilder) = apply { enterAnimation = animation }
        fun exitAnimation(animation: FlashAnim.BarAnimBuilder) = apply { exitAnimation = animation }
        fun castShadow(shadow: Boolean) = apply { castShadow = shadow }
        fun build() = Flashbar(this)
    }
}

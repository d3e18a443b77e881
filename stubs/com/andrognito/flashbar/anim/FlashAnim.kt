// Stand-in for Flashbar's FlashAnim (com.andrognito.flashbar.anim): the bar's slide-in and
// slide-out, with optional fade, duration and interpolator.
package com.andrognito.flashbar.anim

import android.animation.TimeInterpolator
import android.content.Context
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator

/**
 * Builds the bar's animations: it slides 64 dp (or its height, if larger) up out of view and back,
 * with an optional fade.
 */
class FlashAnim private constructor(private val context: Context) {

    fun animateBar() = BarAnimBuilder(64 * context.resources.displayMetrics.density)

    class BarAnimBuilder internal constructor(private val slide: Float) {
        private var duration = 500L
        private var fade = false
        private var interpolator: TimeInterpolator = LinearInterpolator()

        fun duration(millis: Long) = apply { duration = millis }
        fun alpha() = apply { fade = true }
        fun overshoot() = apply { interpolator = OvershootInterpolator() }
        fun accelerateDecelerate() = apply { interpolator = AccelerateDecelerateInterpolator() }

        internal fun enter(view: View) {
            view.translationY = -slide
            view.alpha = if (fade) 0f else 1f
            view.animate().translationY(0f).alpha(1f).setDuration(duration).setInterpolator(interpolator)
        }

        internal fun exit(view: View, end: Runnable) {
            view.animate().translationY(-maxOf(slide, view.height.toFloat())).alpha(if (fade) 0f else 1f)
                .setDuration(duration).setInterpolator(interpolator).withEndAction(end)
        }
    }

    companion object {
        fun with(context: Context) = FlashAnim(context)
    }
}

// Stand-in for Render (render.animations): plays an animation made by Attention, over the
// platform's long animation time.
package render.animations

import android.animation.Animator
import android.content.Context

class Render(private val context: Context) {
    private var animator: Animator? = null

    fun setAnimation(animator: Animator) {
        this.animator = animator
    }

    fun start() {
        animator?.setDuration(context.resources.getInteger(android.R.integer.config_longAnimTime).toLong())?.start()
    }
}

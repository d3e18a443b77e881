// Stand-in for Render's Attention animations (render.animations): a bounce of the view on translationY.
package render.animations

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

class Attention {
    fun Bounce(view: View): Animator {
        val height = 30 * view.resources.displayMetrics.density
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -height, 0f, -height / 2, 0f, -height / 4, 0f)
    }
}

/*
 * Converts dp values to whole pixels, reading the display density lazily into a shared field.
 */
package qjh.rentme

import android.content.Context

object AndroidUtils {

    private var density = 1f

    fun dp(value: Float, context: Context): Int {
        if (density == 1f) {
            checkDisplaySize(context)
        }
        // Rounds up: density 1.5 and value 3 give 4.5, returned as 5.
        return if (value == 0f) {
            0
        } else Math.ceil((density * value).toDouble()).toInt()
    }

    private fun checkDisplaySize(context: Context) {
        try {
            density = context.resources.displayMetrics.density
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

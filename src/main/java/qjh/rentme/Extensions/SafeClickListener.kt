/*
 * Click listener that drops clicks arriving within defaultInterval milliseconds of the last
 * accepted click and passes the others to onSafeClick.
 */
package qjh.rentme.Extensions

import android.os.SystemClock
import android.view.View

class SafeClickListener(
        private var defaultInterval: Int = 1000,
        private val onSafeClick: (View) -> Unit
) : View.OnClickListener {
    private var lastTimeClicked: Long = 0
    override fun onClick(v: View) {
        // With 1000 ms, a click 400 ms after the last accepted one returns here and leaves the
        // timer unchanged.
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeClick(v)
    }
}

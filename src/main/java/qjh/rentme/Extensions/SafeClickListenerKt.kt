@file:JvmName("SafeClickListenerKt")

package qjh.rentme.Extensions

import android.view.View

/**
 * Sets a click listener that ignores repeated clicks within the default interval.
 */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    // Uses the default 1000 ms interval, and each view gets its own listener and timer.
    val safeClickListener = SafeClickListener {
        onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}

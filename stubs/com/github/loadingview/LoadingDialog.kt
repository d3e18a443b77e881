// Stand-in for LoadingDialog (com.github.loadingview): a small modal spinner over an activity.
package com.github.loadingview

import android.app.Activity
import android.app.Dialog
import android.view.Window
import android.widget.ProgressBar

/**
 * Shows a non-cancelable dialog holding only a ProgressBar; hide() dismisses it.
 */
class LoadingDialog private constructor(activity: Activity) {
    private val dialog = Dialog(activity)

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(ProgressBar(activity))
    }

    fun show(): LoadingDialog {
        dialog.show()
        return this
    }

    fun hide() {
        dialog.dismiss()
    }

    companion object {
        fun get(activity: Activity) = LoadingDialog(activity)
    }
}

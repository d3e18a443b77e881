/*
 * Closes the clicked dialog on any button; a null dialog is skipped.
 */
package qjh.rentme.Admin

import android.content.DialogInterface

class DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}

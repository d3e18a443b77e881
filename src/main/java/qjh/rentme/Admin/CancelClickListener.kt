/*
 * Dismisses the dialog whose button was pressed; does nothing when null.
 */
package qjh.rentme.Admin

import android.content.DialogInterface

class CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}

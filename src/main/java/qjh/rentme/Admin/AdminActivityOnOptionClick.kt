/*
 * Dialog button listener that closes the dialog whichever button was pressed.
 */
package qjh.rentme.Admin

import android.content.DialogInterface

object AdminActivityOnOptionClick : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}

/*
 * Shared dialog button listener that dismisses the clicked dialog; a null dialog throws.
 */
package qjh.rentme.Fragments

import android.content.DialogInterface

object DismissOnClick: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}

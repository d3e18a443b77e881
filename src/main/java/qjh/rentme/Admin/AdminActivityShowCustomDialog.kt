/*
 * Click listener for any view that dismisses the dialog it was constructed with.
 */
package qjh.rentme.Admin

import android.app.Dialog
import android.view.View

class AdminActivityShowCustomDialog(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}

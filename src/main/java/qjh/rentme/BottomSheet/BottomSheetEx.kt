/*
 * Bottom sheet offering a gallery option and a remove-profile-image option, reporting OPEN_GALLERY
 * or REMOVE_PROFILE_IMAGE to the host before dismissing. The host context becomes the listener in
 * onAttach, through a WeakReference, and must implement BottomSheetListener. The Boolean
 * constructor stores showRemove in the arguments, and onCreateView hides the remove option when
 * that flag is false.
 */
package qjh.rentme.BottomSheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.lang.ref.WeakReference
import qjh.rentme.R

/**
 * The no-argument constructor lets the fragment framework recreate the sheet, relying on the
 * stored arguments to restore showRemove.
 */
class BottomSheetEx() : BottomSheetDialogFragment() {
    // Kept in the arguments, so the sheet can be recreated after a rotation or process restore.
    constructor(showRemove: Boolean) : this() { arguments = Bundle().apply { putBoolean("showRemove", showRemove) } }
    /**
     * requireArguments throws if no arguments were set, so a sheet built only with the no-argument
     * constructor fails in onCreateView.
     */
    val showRemove: Boolean get() = requireArguments().getBoolean("showRemove")
    private var mBottomSheetListener : WeakReference<BottomSheetListener>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_bottom_sheet_ex, container, false)

        v.findViewById<TextView>(R.id.btm_gallery).setOnClickListener {
            mBottomSheetListener?.let { listener -> listener.get()?.onOptionClick(OPEN_GALLERY) }
            dismiss()
        }
        v.findViewById<TextView>(R.id.btm_remove).setOnClickListener {
            mBottomSheetListener?.let { listener -> listener.get()?.onOptionClick(REMOVE_PROFILE_IMAGE) }
            dismiss()
        }
        // GONE also removes the option's space, leaving only the gallery row, for example when
        // there is no profile image to remove.
        if(!showRemove){v.findViewById<TextView>(R.id.btm_remove).visibility = View.GONE}
        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast failure is rethrown with the context's string, naming the host that lacks the
        // interface.
        try { mBottomSheetListener = WeakReference(context as BottomSheetListener) }
        catch (e : ClassCastException) { throw ClassCastException(context.toString()) }
    }

    interface BottomSheetListener { fun onOptionClick(index : Int) }
    companion object {
        /**
         * Codes passed to onOptionClick: 0 opens the gallery, 1 removes the profile image.
         */
        val OPEN_GALLERY = 0
        var REMOVE_PROFILE_IMAGE = 1
            private set
    }
}

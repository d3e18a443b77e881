/*
 * Shows a bottom sheet of video actions for one slot, whose position it keeps in its arguments. On
 * attach, the host context becomes the listener and is held weakly. Each action button sends its
 * code and the slot position to that listener, then closes the sheet; cancel only closes it. The
 * codes are the companion constants, so the host compares against them to tell actions apart.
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

class BottomSheetUploadVideo() : BottomSheetDialogFragment() {
    // Kept in the arguments, so the sheet and its slot survive a rotation or process restore.
    constructor(indexVideoUrl: Int) : this() { arguments = Bundle().apply { putInt("indexVideoUrl", indexVideoUrl) } }
    /**
     * This is read on each click. With the no-argument constructor the arguments stay unset, and
     * requireArguments then throws.
     */
    val indexVideoUrl: Int get() = requireArguments().getInt("indexVideoUrl")

    /**
     * Held weakly so the sheet does not keep the host alive. If the reference is cleared or
     * missing, the option buttons only dismiss.
     */
    private var mBottomSheetListener: WeakReference<BottomSheetListener>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.fragment_bottom_sheet_video, container, false)

        val textGallery = v.findViewById<TextView>(R.id.btm_gallery)
        textGallery.setOnClickListener {
            mBottomSheetListener?.get()?.onOptionClick(OPEN_GALLERY, indexVideoUrl)
            dismiss()
        }

        val textRemove = v.findViewById<TextView>(R.id.btm_remove)
        textRemove.setOnClickListener {
            mBottomSheetListener?.get()?.onOptionClick(REMOVE_VIDEO, indexVideoUrl)
            dismiss()
        }
        val textPreview = v.findViewById<TextView>(R.id.btm_preview)
        textPreview.setOnClickListener {
            mBottomSheetListener?.get()?.onOptionClick(PREVIEW_VIDEO, indexVideoUrl)
            dismiss()
        }
        val textCancel = v.findViewById<TextView>(R.id.btm_cancel)
        textCancel.setOnClickListener { dismiss() }
        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement the listener, the cast fails here and is rethrown with
        // the context's text as the message.
        try {
            mBottomSheetListener = WeakReference(context as BottomSheetListener?)
        } catch (e: ClassCastException) {
            throw ClassCastException("$context")
        }
    }

    interface BottomSheetListener {
        fun onOptionClick(index: Int, videoUrlPos: Int)
    }

    companion object {
        val OPEN_GALLERY = 0
        var PREVIEW_VIDEO = 1
            private set
        var REMOVE_VIDEO = 2
            private set
    }
}

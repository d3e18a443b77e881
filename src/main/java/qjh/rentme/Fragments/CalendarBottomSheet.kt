/*
 * Shows a plain CalendarView in a vertical LinearLayout inside a bottom sheet, with bottomView
 * stacked below it when set. bottomView has to be assigned before the view is created, and show
 * attaches the sheet to an activity's fragment manager under TAG.
 */
package qjh.rentme.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CalendarView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet with a calendar, and bottomView, when set, under it.
 */
class CalendarBottomSheet : BottomSheetDialogFragment() {

    /**
     * Not saved across recreation: a sheet that the fragment manager rebuilds has this as null and
     * shows only the calendar.
     */
    var bottomView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(CalendarView(requireContext()))
        bottomView?.let { layout.addView(it) }
        return layout
    }

    fun show(activity: AppCompatActivity) {
        show(activity.supportFragmentManager, TAG)
    }

    companion object {
        const val TAG = "CalendarBottomSheet"

        fun newInstance(): CalendarBottomSheet {
            return CalendarBottomSheet()
        }
    }
}

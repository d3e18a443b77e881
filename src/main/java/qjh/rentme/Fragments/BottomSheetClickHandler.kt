/*
 * On the UI thread, creates a BottomSheetEx with the flag true and shows it as a child of the
 * settings fragment.
 */
package qjh.rentme.Fragments

import android.view.View
import java.lang.ref.WeakReference
import qjh.rentme.BottomSheet.BottomSheetEx

class BottomSheetClickHandler(private val fragment: SettingsFragment) : Function1<View, Unit> {
    override fun invoke(view: View) {
        fragment.activity?.runOnUiThread(Runnable {
            val bottomSheetDialogFragment = WeakReference(BottomSheetEx(true)).get()

            if (bottomSheetDialogFragment != null) {
                // Using the child fragment manager ties the sheet to this fragment, and the tag
                // BottomSheetEx lets it be found later by name.
                bottomSheetDialogFragment.show(
                    fragment.childFragmentManager, "BottomSheetEx"
                )
            }

        })
    }
}

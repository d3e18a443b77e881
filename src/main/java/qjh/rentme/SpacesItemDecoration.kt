package qjh.rentme

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Half the spacing on every side of each item, so neighbouring items are spacing apart.
 */
class SpacesItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // With spacing 10 each side gets 5, so neighbours end up 10 apart and the outer edges 5.
        outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2)
    }
}

package qjh.udkmeidku.Explore

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even spacing between the cells of a grid of spanCount columns; includeEdge also puts it around
 * the outer edges. The first headerNum items get no spacing. A negative spacing pulls the cells
 * together.
 */
class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean,
    private val headerNum: Int = 0
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view) - headerNum
        // Header items, and views no longer in the adapter (position -1), get no offsets.
        if (position < 0) return
        // A grid knows the cell's column; otherwise it is counted from the position.
        val column = (view.layoutParams as? GridLayoutManager.LayoutParams)?.spanIndex ?: (position % spanCount)

        if (includeEdge) {
            // With spanCount 3, spacing 12 and edges, the lefts are 12, 8, 4 and the rights 4, 8,
            // 12, so every gap and edge is 12.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (position < spanCount) outRect.top = spacing
            outRect.bottom = spacing
        } else {
            // Without edges the lefts are 0, 4, 8 and the rights 8, 4, 0: gaps of 12 and nothing
            // at the sides.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            // Top spacing starts only from the second row.
            if (position >= spanCount) outRect.top = spacing
        }
    }
}

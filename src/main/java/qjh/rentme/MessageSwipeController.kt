package qjh.rentme

import android.content.Context
import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Swipe to reply: a message dragged sideways past a quarter of the list's width calls
 * actions.showReplyUI for its row once let go. The row is never swiped away; it springs back.
 */
class MessageSwipeController(context: Context, private val actions: SwipeControllerActions) :
    ItemTouchHelper.Callback() {

    /**
     * The row to reply to once the drag ends, or NO_POSITION for none.
     */
    private var replyPosition = RecyclerView.NO_POSITION

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    // No distance or fling counts as a swipe, so the row always goes back to its place.
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = Float.MAX_VALUE

    override fun getSwipeEscapeVelocity(defaultValue: Float): Float = Float.MAX_VALUE

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // Decided only while the finger is down; the spring-back frames leave the choice alone.
        if (isCurrentlyActive) {
            // With a 1080 px wide list, a drag past 270 px either way picks the row, and coming
            // back under it cancels.
            replyPosition = if (abs(dX) > recyclerView.width / 4f) viewHolder.adapterPosition
            else RecyclerView.NO_POSITION
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    // Called once the row is back in place.
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Fires at most once per gesture, because the position is reset right after.
        if (replyPosition != RecyclerView.NO_POSITION) actions.showReplyUI(replyPosition)
        replyPosition = RecyclerView.NO_POSITION
    }
}

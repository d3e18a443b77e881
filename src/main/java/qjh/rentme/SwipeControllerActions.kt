package qjh.rentme

/**
 * What a swipe on a chat row does; the screen overrides showReplyUI to open its reply bar.
 */
open class SwipeControllerActions {
    /**
     * Does nothing by default. position is the adapter position of the swiped row.
     */
    open fun showReplyUI(position: Int) {}
}

// Stand-in for nestrefresh's LoadMoreFooterView (com.todou.nestrefresh): a strip below a list; an
// upward pull on it, or loadMore(), shows a spinner and calls the listener until stopLoadMore(),
// while setHasMore(true) holds.
package com.todou.nestrefresh

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.todou.nestrefresh.base.OnLoadMoreListener

class LoadMoreFooterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val progress = ProgressBar(context)
    private val label = TextView(context)
    private var listener: OnLoadMoreListener? = null
    private var loading = false
    private var hasMore = true
    private var downY = 0f

    init {
        gravity = Gravity.CENTER
        progress.visibility = GONE
        label.text = "Pull to load more"
        addView(progress)
        addView(label)
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) {
        this.listener = listener
    }

    fun loadMore() {
        if (loading || !hasMore) return
        loading = true
        progress.visibility = VISIBLE
        label.text = "Loading"
        listener?.onLoadMore()
    }

    fun stopLoadMore() {
        loading = false
        progress.visibility = GONE
        label.text = if (hasMore) "Pull to load more" else "No more"
    }

    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
        stopLoadMore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_UP -> if (downY - event.y > ViewConfiguration.get(context).scaledTouchSlop) loadMore()
        }
        return true
    }
}

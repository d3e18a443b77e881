// Stand-in for nestrefresh's RefreshHeaderView (com.todou.nestrefresh): a strip above a list; a
// downward pull on it, or refresh(), shows a spinner and calls the listener until stopRefresh().
package com.todou.nestrefresh

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.todou.nestrefresh.base.OnRefreshListener

class RefreshHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val progress = ProgressBar(context)
    private val label = TextView(context)
    private var listener: OnRefreshListener? = null
    private var refreshing = false
    private var downY = 0f

    init {
        gravity = Gravity.CENTER
        progress.visibility = GONE
        label.text = "Pull to refresh"
        addView(progress)
        addView(label)
    }

    fun setOnRefreshListener(listener: OnRefreshListener) {
        this.listener = listener
    }

    fun refresh() {
        if (refreshing) return
        refreshing = true
        progress.visibility = VISIBLE
        label.text = "Refreshing"
        listener?.onRefresh()
    }

    fun stopRefresh() {
        refreshing = false
        progress.visibility = GONE
        label.text = "Pull to refresh"
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_UP -> if (event.y - downY > ViewConfiguration.get(context).scaledTouchSlop) refresh()
        }
        return true
    }
}

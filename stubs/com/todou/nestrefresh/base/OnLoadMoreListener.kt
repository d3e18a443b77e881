// Stand-in for nestrefresh's OnLoadMoreListener (com.todou.nestrefresh.base).
package com.todou.nestrefresh.base

interface OnLoadMoreListener {
    fun onLoadMore()
}

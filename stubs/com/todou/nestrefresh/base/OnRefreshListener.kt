// Stand-in for nestrefresh's OnRefreshListener (com.todou.nestrefresh.base).
package com.todou.nestrefresh.base

interface OnRefreshListener {
    fun onRefresh()
}

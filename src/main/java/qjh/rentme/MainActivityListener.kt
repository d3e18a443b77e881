/*
 * Declares one callback, updateMainNav, with no arguments or result, for implementers to define.
 */
package qjh.rentme

interface MainActivityListener {
    fun updateMainNav()
}

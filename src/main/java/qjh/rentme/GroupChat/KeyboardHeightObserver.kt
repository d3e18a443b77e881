/*
 * Callback contract for keyboard height and screen orientation changes.
 */
package qjh.rentme.GroupChat

interface KeyboardHeightObserver {
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}

/*
 * Booking versions; UPDATE carries the negative code -99.
 */
package qjh.rentme.Enums

enum class BookingVersion(val type: Int) {
    VERSION0(0),
    UPDATE(-99)
}

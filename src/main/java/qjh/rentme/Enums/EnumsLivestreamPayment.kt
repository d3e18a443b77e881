/*
 * Livestream payment states; CLIENT_SECRET_CREATED uses the negative code -1.
 */
package qjh.rentme.Enums

enum class EnumsLivestreamPayment(val type: Int) {
    PENDING(0),
    PAID(1),
    FAIL(2),
    CLIENT_SECRET_CREATED(-1)
}

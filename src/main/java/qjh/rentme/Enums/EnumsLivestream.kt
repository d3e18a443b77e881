/*
 * Livestream kinds with integer codes 0 through 2 in declaration order.
 */
package qjh.rentme.Enums

enum class EnumsLivestream(val type: Int) {
    SIAM_DIU(0),
    AUCTION(1),
    CUSTOM(2)
}

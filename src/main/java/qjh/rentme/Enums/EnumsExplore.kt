/*
 * Explore item kinds; ADVERTISEMENT sits apart at code 99.
 */
package qjh.rentme.Enums

enum class EnumsExplore(val type: Int) {
    VERSION_0(0),
    LIVE_STREAM(1),
    ADVERTISEMENT(99);
}

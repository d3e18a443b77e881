/*
 * Device platforms, each tagged with an integer code in type.
 */
package qjh.rentme.Enums

enum class EnumsDevice(val type: Int) {
    IPHONE(0),
    ANDROID(1)
}

/*
 * Ranks whose point values rise in declaration order, from 1000 to 10000000.
 */
package qjh.rentme.Enums

enum class EnumsRank(val points: Int) {
    VIP(1000),
    BOSS(3000),
    YOLO(6000),
    BALLER(10000),
    CRAZY_RICH_ASIAN(10000000)
}

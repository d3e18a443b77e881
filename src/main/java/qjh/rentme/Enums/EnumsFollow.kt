/*
 * Follow list directions mapped to integer codes 0 and 1.
 */
package qjh.rentme.Enums

enum class EnumsFollow(val type: Int) {
    FOLLOWING(0),
    FOLLOWERS(1);
}

/*
 * Professional categories with codes 0 through 9 in declaration order.
 */
package qjh.rentme.Enums

enum class EnumsProfessional(val type: Int) {
    DATING(0),
    GAMER(1),
    TUTOR(2),
    SPORTS(3),
    GYM(4),
    TOUR(5),
    PHOTOGRAPHER(6),
    FRIENDS(7),
    BODYGUARD(8),
    MODEL(9);
}

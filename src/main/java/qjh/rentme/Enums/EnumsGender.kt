/*
 * Gender values mapped to integer codes, FEMALE 0 and MALE 1.
 */
package qjh.rentme.Enums

enum class EnumsGender(val type: Int) {
    FEMALE(0),
    MALE(1);
}

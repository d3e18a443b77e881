/*
 * Observer change kinds: insert, update and delete as 0 to 2.
 */
package qjh.rentme.Enums

enum class EnumsObserver(val type: Int){
    INSERT(0),
    UPDATE(1),
    DELETE(2);
}

/*
 * Booking states keyed by an integer type code, with create mapping a code back to its state.
 */
package qjh.rentme.Enums

enum class EnumsBooking(val type: Int) {
    pending(0),
    accepted(1),
    paying(2),
    paid(3),
    paymentError(4),
    rejected(-1),
    refunded(-2),
    expire(-3),
    error(99);
    companion object{
        /**
         * For example, 2 gives paying. Any code not listed, such as 5, throws
         * IllegalStateException.
         */
        fun create(x: Int):EnumsBooking{
            return when(x){
                99-> error
                -3-> expire
                -2-> refunded
                -1-> rejected
                0->  pending
                1->  accepted
                2->  paying
                3->  paid
                4->  paymentError
                else ->  throw IllegalStateException()
            }
        }
    }
}

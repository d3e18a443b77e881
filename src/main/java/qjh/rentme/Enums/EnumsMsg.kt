/*
 * Message kinds keyed by integer code. The codes jump from 15 to 20, and the warning and trigger
 * kinds use negative codes.
 */
package qjh.rentme.Enums

enum class EnumsMsg(val type: Int) {
    MSG(0),
    IMAGE_URL(1),
    BLOCKING_INFO(2),
    VOICE_URL(3),
    QUESTION(4),
    DATE(5),
    INFO(6),
    SELF_DESTRUCT(7),
    UPDATE_PHOTO(8),
    EXPLORE_CELL(9),
    BOOKING_REQUEST(10),
    BOOKING_ACCEPTED(11),
    BOOKING_REJECTED(12),
    BOOKING_EXPIRE(13),
    ADMIN_APPROVE(14),
    ADMIN_DISAPPROVE(15),

    HANG_FLOWER_CLIENT_SECRET(20),
    KICK_AUDIENCE(21),
    STREAMING_APPROVE(22),
    STREAMING_DISAPPROVE(23),

    WARNING(-2),
    TRIGGER(-99),
    TRIGGER_INVALID(-999);
}

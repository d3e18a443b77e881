/*
 * Holds one live-stream row: type picks the adapter's card, and url gives its preview bitmap.
 */
package qjh.rentme.Rent

import com.google.firebase.Timestamp

class LiveStreamingModel(
    val type : Int,
    val streamingType: Int,
    val uid : String,
    val channel_id : String,
    val url : String,
    val time_stamp : Timestamp,
    val tag : String? = null
) {
}

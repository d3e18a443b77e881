/*
 * Holds one followed user: uid and timestamp are fixed, while url, name, username, hasLoaded and
 * buttonIndex stay mutable and start null or false.
 */
package qjh.rentme.Rent

import com.google.firebase.Timestamp

class FollowModel( val uid:String,
                                   var url:String?,
                                   val time_stamp: Timestamp,
                                   var name:String?,
                                   var username:String?,
                                   var hasLoaded:Boolean = false,
                                    var buttonIndex:Int? = null,

                                    ) {

}

/*
 * Holds one listing's profile text, price, view count, timestamp and image and video URL lists;
 * only video_urls may be null.
 */
package qjh.rentme.Rent

import com.google.firebase.Timestamp

class ExploreModel(val category: Int = 0,val type:Int,val uid: String,val name:String,val about_me:String,val info:String = "",
val username:String = "",val price:Int = 0,val view_number:Int = 0,val time_stamp: Timestamp,val image_urls:ArrayList<String>,
                   val video_urls: ArrayList<String>? = null
){}

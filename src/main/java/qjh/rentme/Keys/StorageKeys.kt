/*
 * String constants naming storage locations for profile images and video.
 */
package qjh.rentme.Keys

object StorageKeys {
    const val profile_images = "profile_images"
    const val video = "video"
    const val PROFILE_IMAGE = "TOD_PROFILE_IMAGES"
}

package qjh.rentme

/**
 * One photo slot of the admin's grid: data is the image URL or local uri, "" for an empty slot;
 * loading is true while the picture uploads.
 */
class PhotoModel(val data: String, val loading: Boolean)

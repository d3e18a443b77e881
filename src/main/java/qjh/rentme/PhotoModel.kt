package qjh.rentme

/**
 * One photo slot of the admin's grid: data is the image URL or local uri, "" for an empty slot;
 * loading is true while the picture uploads. Callers read data both as a property and Java-style
 * through getData().
 */
class PhotoModel(@get:JvmName("data") val data: String, val loading: Boolean) {
    fun getData(): String = data
}

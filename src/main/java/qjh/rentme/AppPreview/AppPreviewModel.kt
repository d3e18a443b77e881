/*
 * Pairs a raw resource id with the description text for one preview page.
 */
package qjh.rentme.AppPreview

class AppPreviewModel(val rawId : Int, val description : String)

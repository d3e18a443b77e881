package qjh.rentme.VideoTrimmer

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap

/**
 * Builds the intents that let another app pick a file of a given MIME type, and reads the MIME
 * type of a picked Uri.
 */
object ThirdPartyIntentsUtil {

    /**
     * A chooser over the apps that can pick a file of mimeType (or of extraMimeTypes), or null
     * when no app can.
     */
    fun getPickFileChooserIntent(
        context: Context,
        title: CharSequence?,
        allowMultiple: Boolean,
        localOnly: Boolean,
        mimeType: String,
        extraMimeTypes: Array<String>?,
        initialIntents: Array<Intent>?
    ): Intent? {
        val intent = pickIntent(mimeType, extraMimeTypes)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            .putExtra(Intent.EXTRA_LOCAL_ONLY, localOnly)
        // Checked before wrapping, since a chooser always resolves and could not show whether any
        // app can pick.
        if (context.packageManager.queryIntentActivities(intent, 0).isEmpty()) return null
        val chooser = Intent.createChooser(intent, title)
        // Initial intents are offered in the chooser alongside the matching apps.
        if (initialIntents != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents)
        return chooser
    }

    /** The plain pick intent, or null when no app can handle it. */
    fun getPickFileIntent(context: Context, mimeType: String, extraMimeTypes: Array<String>?): Intent? =
        pickIntent(mimeType, extraMimeTypes).takeIf { it.resolveActivity(context.packageManager) != null }

    private fun pickIntent(mimeType: String, extraMimeTypes: Array<String>?): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE)
        // Null or empty extras leave only mimeType in the request.
        if (!extraMimeTypes.isNullOrEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes)
        return intent
    }

    /** The content provider's type for a content: Uri, otherwise the type of the file extension. */
    fun getMimeType(context: Context, uri: Uri): String? =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            // Null when the provider reports no type.
            context.contentResolver.getType(uri)
        } else {
            // Lowercased so that, for example, "MP4" matches "mp4". A path without an extension
            // gives an empty string, and so null.
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase())
        }
}

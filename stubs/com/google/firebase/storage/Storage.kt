// Stands in for Cloud Storage for Firebase (com.google.firebase:firebase-storage), which no registry
// here serves: the files are kept under the app's files dir ("firebase-storage/<path>"), and a
// download URL is that file's file: Uri, which Glide and VideoView open.
package com.google.firebase.storage

import android.app.ActivityThread
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class FirebaseStorage private constructor() {
    val reference get() = StorageReference("")

    /** Maps a download URL given by [StorageReference.downloadUrl] back to its reference. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val uri = Uri.parse(fullUrl)
        val root = root().path + "/"
        val path = uri.path
        require(uri.scheme == "file" && path != null && path.startsWith(root)) { "Not a storage URL: $fullUrl" }
        return StorageReference(path.removePrefix(root))
    }

    companion object {
        private val instance = FirebaseStorage()
        @JvmStatic fun getInstance() = instance
        internal fun root() = File(ActivityThread.currentApplication().filesDir, "firebase-storage")
    }
}

/** An upload; its result is the reference written. */
typealias UploadTask = Task<StorageReference>

class StorageReference internal constructor(private val path: String) {
    private val file get() = File(FirebaseStorage.root(), path)

    fun child(pathString: String) = StorageReference(if (path.isEmpty()) pathString.trim('/') else "$path/${pathString.trim('/')}")

    fun putBytes(bytes: ByteArray): UploadTask = put { it.writeBytes(bytes) }

    // metadata is ignored here, whereas Firebase stores it with the object.
    fun putStream(stream: InputStream, metadata: StorageMetadata): UploadTask = put { file -> stream.use { input -> file.outputStream().use { input.copyTo(it) } } }

    // Writes on the calling thread before returning, unlike Firebase, which uploads in the
    // background.
    private fun put(write: (File) -> Unit): UploadTask = try {
        file.parentFile!!.mkdirs()
        write(file)
        Tasks.forResult(this)
    } catch (e: IOException) {
        Tasks.forException(e)
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(FileNotFoundException("Object does not exist at location: $path"))

    fun delete(): Task<Void> =
        if (file.delete()) Tasks.forResult(null) else Tasks.forException(FileNotFoundException("Object does not exist at location: $path"))
}

class StorageMetadata private constructor(val contentType: String?) {
    class Builder {
        private var contentType: String? = null
        fun setContentType(contentType: String?) = apply { this.contentType = contentType }
        fun build() = StorageMetadata(contentType)
    }
}

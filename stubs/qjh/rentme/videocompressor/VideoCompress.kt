// Stand-in for the video compressor (qjh.rentme.videocompressor.VideoCompress): no re-encoding
// here; it copies the source file to the destination, reporting progress, and fails when the
// source cannot be read.
package qjh.rentme.videocompressor

import java.io.File
import java.io.IOException

object VideoCompress {
    interface CompressListener {
        fun onStart()
        fun onSuccess()
        fun onFail()
        fun onProgress(percent: Float)
    }

    fun compressVideoLow(srcPath: String, destPath: String, listener: CompressListener) {
        listener.onStart()
        val source = File(srcPath)
        try {
            source.inputStream().use { input ->
                File(destPath).outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        copied += n
                        listener.onProgress(copied * 100f / source.length())
                    }
                }
            }
        } catch (e: IOException) {
            listener.onFail()
            return
        }
        listener.onSuccess()
    }
}

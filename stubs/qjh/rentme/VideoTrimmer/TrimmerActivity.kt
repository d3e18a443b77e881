// Stand-in for the video trimmer screen (qjh.rentme.VideoTrimmer.TrimmerActivity): no trimming
// here; it copies the picked video into the app's files and returns that file's file: URI.
package qjh.rentme.VideoTrimmer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import qjh.rentme.Admin.AdminActivity

class TrimmerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.getParcelableExtra<Uri>(AdminActivity.EXTRA_INPUT_URI)!!
        val file = File(filesDir, "trimmed_${System.currentTimeMillis()}.mp4")
        try {
            val input = contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
            input.use { file.outputStream().use { output -> it.copyTo(output) } }
            setResult(RESULT_OK, Intent().putExtra(URI_TRIM_VIDEO, Uri.fromFile(file).toString()))
        } catch (e: IOException) {
            file.delete()
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        const val URI_TRIM_VIDEO = "URI_TRIM_VIDEO"
    }
}

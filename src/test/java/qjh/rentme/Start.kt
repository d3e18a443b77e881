package qjh.rentme

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * Starts the app the way the phone's launcher would, with Robolectric as the host: runs MainActivity,
 * follows each activity that the app itself starts, then prints the screen on top (its name and the
 * texts of its visible views) and writes a PNG of it. Not a test: run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {

    @Test
    fun start() {
        // The host's speaker: lets MediaPlayer open the app's R.raw sounds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        var top: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each screen is built from the intent the app started it with, so its extras arrive. The
        // loop ends once the top screen starts nothing.
        while (true) {
            ShadowLooper.idleMainLooper()
            val next = shadowOf(top).nextStartedActivity ?: break
            println("started " + next.component?.className)
            top = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        // Runs what the last screen posted during setup before its texts are read.
        ShadowLooper.idleMainLooper()
        println("Screen: " + top.javaClass.name)
        printTexts(top.window.decorView)
        val view = top.window.decorView
        // The qualifiers give 360 × 640 dp at xhdpi, 2 px per dp, so the decor view is 720 × 1280
        // px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory the tests run in.
        val png = File("target/start/screen.png").absoluteFile
        png.parentFile!!.mkdirs()
        // PNG is lossless, so the quality value 100 is ignored.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: $png")
    }

    private fun printTexts(view: View) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

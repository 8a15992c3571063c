/*
 * Renders the launcher activity once under Robolectric's native graphics and saves its screen as a
 * PNG file.
 */
package at.vallarix.newtestapp

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: launches the launcher activity in its host, Robolectric, and saves a PNG of its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The system property screen can set the output path; otherwise the file goes to
        // target/screen.png under the working directory.
        val file = File(System.getProperty("screen", "target/screen.png"))
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${activity.javaClass.simpleName} saved to ${file.absolutePath}")
    }
}

/*
 * Launches the phone app through its package's launch intent under Robolectric and saves two
 * screenshots: one before the "Roll out" button is clicked and one after. The only checks are that
 * the launch intent exists and that the button is found; the PNGs are there to be looked at.
 */
package app.dalrovan.golf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the phone app as Android does: the package's launch intent opens MainActivity on a
 * first start. Saves what the screen shows as PNGs under target/: the how-to-play screen, then
 * the dealt board after "Roll out".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // the !! then throws.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before the first screenshot.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        screenshot(activity.window.decorView, "start-1-how-to-play.png")
        // Searches the whole decor tree for the exact text; first throws if no button reads so.
        val rollOut = views(activity.window.decorView).filterIsInstance<Button>().first { it.text == "Roll out" }
        rollOut.performClick()
        screenshot(activity.window.decorView, "start-2-board.png")
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun screenshot(view: View, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        // The bitmap takes the decor view's laid-out size, on a screen the qualifiers set to 360
        // by 640 dp at xhdpi, that is 720 by 1280 pixels.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val file = File("target", name)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }
}

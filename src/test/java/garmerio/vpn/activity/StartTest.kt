/*
 * Launches the app the way the launcher does and follows the splash screen's timed hand-over to
 * the main screen, saving a rendered PNG of each. saveScreen is shared: it lays out a window that
 * has no size yet, draws it into a bitmap and writes the file. Native graphics mode is what makes
 * that drawing produce real pixels.
 */
package garmerio.vpn.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start: the launcher intent opens SplashActivity, which hands over to MainActivity when its
 * countdown ends. A PNG of each screen goes to target/screens/ (the README's start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun splashHandsOverToMain() {
        val context = RuntimeEnvironment.getApplication()
        // The launch intent is resolved from the manifest, so this also checks that SplashActivity
        // is the launcher entry.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        saveScreen(splash, "splash")

        // 3600 ms of looper time runs the countdown out, after which the splash starts the main
        // screen and finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600))
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // The main screen is built from the splash's intent, as the system would build it.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        saveScreen(main, "main")
    }

    companion object {
        fun saveScreen(activity: Activity, name: String) {
            val view: View = activity.window.decorView
            val metrics = activity.resources.displayMetrics
            // A decor view that was never laid out is zero by zero, and createBitmap rejects a
            // zero size. Such a view is first measured and laid out to the full display.
            if (view.width == 0 || view.height == 0) {
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY)
                )
                view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
            }
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory the tests run in, and mkdirs does
            // nothing if the directory already exists.
            val dir = File("target/screens")
            dir.mkdirs()
            // PNG is lossless, so the quality argument has no effect, and use closes the stream
            // even if compress throws.
            FileOutputStream(File(dir, "$name.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

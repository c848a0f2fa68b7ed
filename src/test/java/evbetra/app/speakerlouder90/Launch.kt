package evbetra.app.speakerlouder90

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README: `mvn -B test -Dtest=Launch`), with Robolectric as the Android host: each
 * launcher entry of the manifest is started, its timers run, and the activity then showing is
 * printed and saved as target/start-<Activity>.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The host runs the boost service the app starts, and hands its binder to the app's binds.
        val service = Robolectric.buildService(SpeakerBoostService::class.java).create().get()
        // Binds from the app get this in-process service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SpeakerBoostService::class.java), service.onBind(Intent()))
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Every launcher entry is shown, not only the first.
        for (entry in app.packageManager.queryIntentActivities(launcher, 0)) {
            println("launcher entry: ${entry.activityInfo.name}")
            var shown = start(Intent().setClassName(app, entry.activityInfo.name))
            // Advances the main looper clock 9 s, so posts delayed up to that long run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
            // If the entry handed off to another activity, that one is started and captured
            // instead; only one hop is followed.
            shadowOf(app).nextStartedActivity?.let { shown = start(it) }
            println("showing: ${shown.javaClass.name}")
            val decor = shown.window.decorView
            // Needs a laid-out decor view; createBitmap throws on a zero width or height.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            // FileOutputStream creates no directories, so target/ must already exist.
            File("target/start-${shown.javaClass.simpleName}.png").outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity {
        // The manifest gives only a class name; the activity type is loaded from it.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // One second of looper time lets start-up posts run before the caller looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }
}

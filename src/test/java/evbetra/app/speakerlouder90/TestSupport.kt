package evbetra.app.speakerlouder90

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import evbetra.app.speakerlouder90.audio.AudioEffects
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.GoogleAdsManager
import evbetra.app.speakerlouder90.utils.SessionManager
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's shared instances outlive one test's application: each test starts from none. */
fun resetApp() {
    SessionManager.setInstance(null)
    AudioEffects.setInstance(null)
    BoostController.setInstance(null)
    GoogleAdsManager.setInstance(null)
    // These flags are static, like the instances, so they would also carry over between tests.
    GoogleAdsManager.setInterstitialShowing(false)
    GoogleAdsManager.setInterstitialAd6Showing(false)
    for ((type, name) in listOf(VolumeController::class.java to "instance",
            GoogleAdsManager::class.java to "interstitialAd", GoogleAdsManager::class.java to "interstitialAd6")) {
        // These static fields have no setter. With a null target, set() writes the static field.
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    // A bind connects to a binder, as on a device (Robolectric's default hands a null one); until a
    // test runs the service, messages sent through it reach nothing.
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SpeakerBoostService::class.java), Messenger(Handler(Looper.getMainLooper())).binder)
}

/** The live effect AudioEffects holds (Robolectric's effect list misses SDK 35's constructor). */
inline fun <reified T> effect() = AudioEffects::class.java.declaredFields.single { it.type == T::class.java }
    .apply { isAccessible = true }.get(AudioEffects.getInstance()) as T

fun session(): SessionManager = SessionManager.factory.getSessionManager(RuntimeEnvironment.getApplication(), "app_session")

/**
 * idleFor runs every task due within millis and advances the clock. With 0 it runs only what is
 * due now.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** MainActivity as SplashActivity opens it, resumed, with pending work run. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle(500) }

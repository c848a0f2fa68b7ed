package evbetra.app.speakerlouder90

import android.os.Looper
import evbetra.app.speakerlouder90.audio.AudioEffects
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.VolumeController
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
    GoogleAdsManager.setInterstitialShowing(false)
    GoogleAdsManager.setInterstitialAd6Showing(false)
    for ((type, name) in listOf(VolumeController::class.java to "instance",
            GoogleAdsManager::class.java to "interstitialAd", GoogleAdsManager::class.java to "interstitialAd6")) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

fun session(): SessionManager = SessionManager.factory.getSessionManager(RuntimeEnvironment.getApplication(), "app_session")

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** MainActivity as SplashActivity opens it, resumed, with pending work run. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle(500) }

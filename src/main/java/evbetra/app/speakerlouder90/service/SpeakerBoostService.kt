/*
 * Runs in the foreground to hold the app's audio effects and takes commands from bound clients
 * through a Messenger. onCreate loads the shared AudioEffects instance and saved settings, posts
 * notification 8 with startForeground, and applies the loudness boost. Clients binding get the
 * Messenger's binder; its MessageHandler reloads settings and reapplies loudness on code 2, and
 * reloads and applies band levels on code 3. The session store and effects live in the companion
 * object so the handler can reach them, which means they exist only once onCreate has run.
 * onDestroy reloads settings, releases the effects and removes the notification.
 */
package evbetra.app.speakerlouder90.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.audio.AudioEffects
import evbetra.app.speakerlouder90.utils.AnalyticsLogger
import evbetra.app.speakerlouder90.utils.SessionManager

class SpeakerBoostService : Service() {
    /**
     * Built with the service object; Handler() with no looper uses the creating thread's looper,
     * which for a service is the main thread.
     */
    private val messenger = Messenger(MessageHandler())

    private fun initUtils() {
        logError("initUtils", null)
        // Same "app_session" store name as FloatingWidgetActivity, so settings written there are
        // read here.
        sessionManager = SessionManager.factory.getSessionManager(this, "app_session")
        settings = AudioEffects.Companion!!.getInstance()

        settings.initEffects(true)
        settings.loadSettings(sessionManager)
    }


    private fun logError(str: String, e: Throwable?) {
        Log.e("SpeakerBoostService", str, e)
        FirebaseCrashlytics.getInstance().log("E/SpeakerBoostService: $str")
    }

    /**
     * Same channel id and settings as the widget's copy, so both post to one channel whichever
     * creates it first.
     */
    private fun createNotificationChannel(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val name = "Volume booster channel"
            val descriptionText = "Volume booster loudness increasing"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel("my_channel_01", name, importance)
            mChannel.description = descriptionText
            mChannel.enableLights(true)
            mChannel.lightColor = getColor(R.color.colorPrimary)
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(
                100L, 200L,
                300L, 400L, 500L, 400L, 300L, 200L, 400L
            )
            notificationManager.createNotificationChannel(mChannel)
        }
        return "my_channel_01"
    }

    private fun logViewSetup() {
        logError("setUpViews", null)
    }

    override fun onBind(intent: Intent): IBinder {
        // Every client gets the same binder, so all messages reach the one MessageHandler.
        return messenger.binder
    }

    override fun onCreate() {
        logError("onCreate", null)
        initUtils()
        // After startForegroundService, the service must call startForeground promptly, so this
        // runs inside onCreate.
        startForegroundNotification()
        logViewSetup()
    }

    private fun startForegroundNotification() {
        logError("startServiceContent", null)
        val intent = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        )
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        try {
            val notification: Notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = Notification.Builder(
                    this,
                    createNotificationChannel()
                ).setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_equalizer_on)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true).build()
            } else {
                notification = Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_equalizer_on)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true).build()
            }
            // Id 8 matches the widget's notify calls, which later swap this notification's icon; a
            // failure here is only logged and the effects below are still applied.
            startForeground(8, notification)
        } catch (e: Exception) {
            logError("ex--", e)
        }
        if (settings.isBoosted()) {
            settings.applyLoudnessBoost(false)
        } else {
            settings.applyLoudnessBoost(true)
        }
    }

    override fun onDestroy() {
        AnalyticsLogger.logEvent(this, "SpeakerBoostService", "onDestroy", "1")
        settings.loadSettings(sessionManager)
        logError("disabling equalizer", null)
        settings.release()
        logError("Destroying service", null)

        // true also removes notification 8.
        stopForeground(true)
        AnalyticsLogger.logEvent(this, "SpeakerBoostService", "onDestroy", "2")
        super.onDestroy()
    }


    @SuppressLint("HandlerLeak")
    companion object {
        /**
         * Kept in the companion so the nested MessageHandler, which holds no service instance, can
         * use them; both are set in initUtils and throw if read before it.
         */
        private lateinit var sessionManager: SessionManager

        private lateinit var settings: AudioEffects

        private fun logMessage(str: String, e: Exception?): Int {
            // The tag includes the companion object's hashCode.
            return Log.e(
                "SpeakerBoostService " + hashCode(),
                str,
                e
            )
        }

        class MessageHandler: Handler() {
            override fun handleMessage(message: Message) {
                logMessage("Message: ${message.what}", null)
                // Other codes fall through to Handler's default handleMessage, which does nothing.
                when (message.what) {
                    2 -> {
                        AnalyticsLogger.logEvent(sessionManager.context, "SpeakerBoostService", "Message", "2")
                        settings.loadSettings(sessionManager)
                        settings.applyLoudnessBoost(false)
                    }
                    3 -> {
                        AnalyticsLogger.logEvent(sessionManager.context, "SpeakerBoostService", "Message", "3")
                        settings.loadBandLevels(sessionManager)
                        settings.applyBandLevels()
                    }
                    else -> super.handleMessage(message)
                }
            }
        }
    }
}

/*
 * Shows a small untitled window with two dials, one for system volume and one for the loudness
 * boost, and keeps the boost service and its notification in step with them. Dial moves reach
 * progressListener, which updates the dial's rotation and label and writes the value through
 * VolumeController or BoostController. For the booster it then calls updateServiceState, which
 * either messages a running SpeakerBoostService through a Messenger or starts or stops that
 * service, and then redraws notification 8. The messenger field is the shared link:
 * onServiceConnected sets it, and while it is null, message codes collect in pendingMessages until
 * the connection arrives. initUtils must run before setUpViews, because the dial listener uses the
 * controllers it creates.
 */
package evbetra.app.speakerlouder90.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.audio.AudioEffects
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.SessionManager

/**
 * Implements ServiceConnection itself, so this same instance is passed to bindService and
 * unbindService.
 */
class FloatingWidgetActivity : AppCompatActivity(), ServiceConnection {
    /**
     * These five are assigned together in initUtils from onCreate; the dial listener reads them,
     * so it must not fire before that, or the lateinit access throws.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var audioManager: AudioManager
    private lateinit var settings: AudioEffects
    private lateinit var systemVol: VolumeController
    private lateinit var systemBoost: BoostController

    /**
     * Nullable because findViewById returns null when the layout lacks the id; every use goes
     * through a ?. call.
     */
    private var analogVolume: AnalogController? = null
    private var analogBooster: AnalogController? = null

    private var volumeIcon: ImageView? = null
    private var boosterIcon: ImageView? = null

    private var volumeText: TextView? = null
    private var boosterText: TextView? = null

    /**
     * Set only by onServiceConnected and cleared on disconnect or stop; null means outgoing
     * messages are queued instead of sent.
     */
    private var messenger: Messenger? = null

    // Messages sent while the service connection is still on its way; sent when it arrives.
    private val pendingMessages = LinkedHashSet<Int>()

    /**
     * Handed to each dial in setUpViews and compared in onBoostChanged to tell which dial moved.
     */
    private val volumeId = 1

    private val boosterId = 2

    private fun bindToService() {
        val intent = Intent(this, SpeakerBoostService::class.java)
        // Flag 0 omits BIND_AUTO_CREATE, so this binding never creates the service;
        // onServiceConnected fires only once the service has been started, as in
        // startBoostService.
        bindService(intent, this, 0)
    }

    private fun initUtils() {
        logError("initUtils", null)
        // Uses the same "app_session" store name as SpeakerBoostService, so both read the same
        // saved settings.
        sessionManager = SessionManager.factory.getSessionManager(this, "app_session")
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        settings = AudioEffects.Companion!!.getInstance()
        systemVol = VolumeController.factory.getOrCreate(audioManager, sessionManager)
        systemBoost = BoostController.Companion!!.getInstance(settings, sessionManager)
    }

    private fun isServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
        // Lists running services with no cap and matches on a substring of the class name, so any
        // class whose name contains SpeakerBoostService counts; a missing activity manager reports
        // not running.
        val runningServices = manager.getRunningServices(Integer.MAX_VALUE)
        for (service in runningServices) {
            if (service.service.className.contains("SpeakerBoostService")) {
                return true
            }
        }
        return false
    }

    /**
     * Used for ordinary tracing too: each call writes at error level to logcat and adds a line to
     * the Crashlytics log; e may be null.
     */
    private fun logError(str: String, e: Throwable?) {
        Log.e("FloatingWidgetActivity", str, e)
        FirebaseCrashlytics.getInstance().log("E/FloatingWidgetActivity: $str")
    }

    private fun startBoostService() {
        // Before O the service is first unbound and stopped, then started again below with a plain
        // startService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stopBoostService()
        }
        logError("starting service", null)
        try {
            val intent = Intent(this, SpeakerBoostService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, a service started from here must go foreground; SpeakerBoostService
                // calls startForeground in its onCreate.
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (e: Exception) {
            // A failed start is only logged; the bind below is still attempted.
            logError("restartService", e)
        }
        // Binding happens after the start request so the messenger is set once onServiceConnected
        // fires; until then sendMessage keeps its messages.
        bindToService()
    }

    /**
     * While messenger is null the message waits in pendingMessages until the connection
     * completes.
     */
    private fun sendMessage(what: Int, volume: Int, boost: Int) {
        logError("message $messenger $what $volume $boost", null)
        // Only the code is kept: queued messages are later sent with volume and boost of 0, and a
        // repeated code is queued once because pendingMessages is a set.
        if (messenger == null) pendingMessages.add(what)
        // With messenger null this send is skipped, so a queued message goes out only once, from
        // onServiceConnected.
        messenger?.send(Message.obtain(null, what, volume, boost))
    }

    private fun showNotification(
        context: Context,
        notificationManager: NotificationManager,
        settings: AudioEffects
    ) {
        val intent = Intent(context, MainActivity::class.java)
        // Tapping the notification opens MainActivity, clearing any activities above an existing
        // instance of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
        val equalizerIcon: Int
        if (settings.isBoosted()) {
            equalizerIcon = R.drawable.ic_equalizer_on
        } else {
            equalizerIcon = R.drawable.ic_equalizer_off
        }
        val builder: Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = Notification.Builder(context, createNotificationChannel(notificationManager))
                .setContentTitle(context.getString(R.string.app_name))
        } else {
            builder = Notification.Builder(context).setContentTitle(context.getString(R.string.app_name))
        }
        // Id 8 is the id SpeakerBoostService passes to startForeground, so this replaces that
        // notification rather than adding a second one.
        notificationManager.notify(
            8,
            builder.setSmallIcon(equalizerIcon).setContentIntent(pendingIntent)
                .setAutoCancel(true).build()
        )
    }


    /**
     * Same channel id and settings as the service's copy; creating a channel that already exists
     * does not add another. The id is returned on every version, but callers below O do not use
     * it.
     */
    private fun createNotificationChannel(notificationManager: NotificationManager): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Volume booster channel"
            val descriptionText = "Volume booster loudness increasing"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel("my_channel_01", name, importance)
            mChannel.description = descriptionText
            mChannel.enableLights(true)
            mChannel.lightColor = ContextCompat.getColor(this, R.color.colorPrimary)
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(
                100L, 200L,
                300L, 400L, 500L, 400L, 300L, 200L, 400L
            )
            notificationManager.createNotificationChannel(mChannel)
        }
        return "my_channel_01"
    }

    private fun setUpViews() {
        logError("setUpViews", null)
        analogVolume = findViewById(R.id.analog_volume)
        analogBooster = findViewById(R.id.analog_booster)
        volumeIcon = findViewById(R.id.iv_analogue_volume)
        boosterIcon = findViewById(R.id.iv_analogue_booster)
        volumeText = findViewById(R.id.tv_volume)
        boosterText = findViewById(R.id.tv_booster)
        // Both dials share one listener; the id passed here is what onBoostChanged receives as
        // controller.
        analogVolume?.setBoostListener(progressListener, volumeId)
        analogBooster?.setBoostListener(progressListener, boosterId)
        analogVolume?.setSelectedColor(ContextCompat.getColor(this, R.color.theme_blue))
        analogBooster?.setSelectedColor(ContextCompat.getColor(this, R.color.pink))
    }

    private fun stopBoostService() {
        try {
            // Unbinds only while a connection is held, and clearing messenger makes later messages
            // queue; failures from unbind or stop are only logged.
            if (messenger != null) {
                unbindService(this)
                messenger = null
            }
            val intent = Intent(this, SpeakerBoostService::class.java)
            stopService(intent)
        } catch (e: Exception) {
            logError("stopService", e)
        }
    }

    private fun updateBoosterView(position: Int) {
        if (boosterIcon != null) {
            // Position maps to rotation at 5.8 degrees per step: 0 gives -150 degrees and 50 gives
            // 140 degrees.
            boosterIcon?.rotation = -150 + position * 5.8f
        }
        var letterText = resources.getString(R.string.analogue_boost) + " "
        // The label is twice the position minus 2: position 25 gives 50 - 2 = 48, and position 1
        // gives 0.
        val booster = (position / 50.0f * 100).toInt()
        letterText += booster - 2
        boosterText?.text = letterText
    }

    private fun updateServiceState(booster: Boolean) {
        var b: Boolean
        if (isServiceRunning()) {
            // Binding is only needed when no connection is held; an already connected messenger is
            // reused.
            if (messenger == null) {
                // Binding is asynchronous, so messages sent straight after this call wait until
                // the connection arrives.
                bindToService()
            }
            // true asks the service to reload and apply band levels (code 3); false asks it to
            // reload settings and reapply loudness (code 2) and then redraws the notification.
            if (booster) {
                sendMessage(3, 0, 0)
            } else {
                sendMessage(2, 0, 0)
                updateNotification()
            }
        } else {
            // With no service running, it is started when the boost is on or an equalizer is set,
            // and stopped otherwise.
            if (!settings.isBoosted()) {
                b = settings.hasEqualizer()
            } else {
                b = true
            }
            setServiceEnabled(b)
        }
    }

    private fun updateNotification() {
        refreshNotification(
            this,
            sessionManager,
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager,
            settings
        )
    }

    private fun refreshNotification(
        context: Context,
        sessionManager: SessionManager,
        notificationManager: NotificationManager,
        settings: AudioEffects
    ) {
        val option = Options.getNotificationMode(sessionManager)
        // Mode 1 with the boost off removes all of this app's notifications; any other mode, or an
        // active boost, shows notification 8.
        if (option == 1 && !settings.isBoosted()) {

            // Removes notification
            notificationManager.cancelAll()
        } else {

            // Create notification
            showNotification(context, notificationManager, settings)
        }
    }

    private fun setServiceEnabled(enable: Boolean) {
        if (enable) {
            startBoostService()
        } else {
            stopBoostService()
        }
        // The notification is redrawn after either branch, so its icon follows the new boost
        // state.
        updateNotification()
    }

    private fun updateVolumeView(position: Int) {
        if (volumeIcon != null) {
            // Same rotation and label mapping as updateBoosterView.
            volumeIcon?.rotation = -150 + position * 5.8f
        }
        var letterText = resources.getString(R.string.analogue_volume) + " "
        val volume = (position / 50.0f * 100).toInt()
        letterText += volume - 2
        volumeText?.text = letterText
    }

    private val progressListener = object : AnalogController.BoostListener {
        // value is the dial position and controller identifies which dial, matching the id passed
        // to setBoostListener.
        override fun onBoostChanged(value: Int, controller: Int) {
            logError("onProgressChanged : id = $controller", null)
            if (controller == volumeId) {
                updateVolumeView(value)
                // Dial positions sit one above the controller value, so position 1 sets volume 0.
                systemVol.setVolume(value - 1)
            } else if (controller == boosterId) {
                // The saved maximumBoost2 string is halved into a dial limit: "40" gives 20.
                val saveMaximum = sessionManager.getString("maximumBoost2").toInt() / 2
                updateBoosterView(value)
                // Past the limit the dial is pushed back to limit + 1 (position 21 for limit 20)
                // and the boost set to the limit, skipped when it already holds it; otherwise
                // boost is position - 1, the same offset as volume.
                if (value > saveMaximum) {
                    getAnalogBooster()?.setProgress(saveMaximum + 1)
                    updateBoosterView(saveMaximum + 1)
                    if (systemBoost.boostValue != saveMaximum) {
                        systemBoost.updateSystemBoost(saveMaximum)
                    }
                } else {
                    systemBoost.updateSystemBoost(value - 1)
                }
                // Every booster move, clamped or not, then reaches the service or starts or stops
                // it.
                updateServiceState(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        logError("onCreate", null)
        super.onCreate(savedInstanceState)
        // The no-title feature must be requested before setContentView; finishing on an outside
        // touch lets the window close like a dialog.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_floating_widget)
        setFinishOnTouchOutside(true)
        initUtils()
        setUpViews()
    }

    /**
     * Public accessor the listener uses to reset the booster dial's position.
     */
    fun getAnalogBooster(): AnalogController? {
        return analogBooster
    }

    override fun onDestroy() {
        // The service connection ends with the widget; the service runs on.
        if (messenger != null) unbindService(this)
        super.onDestroy()
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        logError("connected", null)
        messenger = Messenger(binder)
        // messenger is set first, so sendMessage sends each queued code at once and adds nothing
        // back to the set while it is iterated; the set is cleared afterwards.
        pendingMessages.forEach { sendMessage(it, 0, 0) }
        pendingMessages.clear()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        logError("disconnected", null)
        // Called when the service's process is lost; later messages queue until a reconnect sets
        // messenger again.
        messenger = null
    }
}

package evbetra.app.speakerlouder90.controller

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Message
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.audio.AudioEffects
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.AnalyticsLogger.logEvent
import evbetra.app.speakerlouder90.utils.SessionManager

/**
 * Checks if the Speaker Boost service is currently running
 */
fun MainActivity.isSpeakerServiceRunning(): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    if (manager != null) {
        // Integer.MAX_VALUE asks for every running service. A match is by substring of the class
        // name, so any class whose name contains "SpeakerBoostService" counts.
        val serviceList = manager.getRunningServices(Integer.MAX_VALUE)
        for (serviceInfo in serviceList) {
            val ci = serviceInfo.service
            if (ci.className.contains("SpeakerBoostService")) {
                logEvent(
                    this,
                    getLogTag(),
                    "isMyServiceRunning",
                    "true"
                )
                return true
            }
        }
    }
    logEvent(
        this,
        getLogTag(),
        "isMyServiceRunning",
        "false"
    )
    return false
}

fun MainActivity.bindToService() {
    logEvent(this, getLogTag(), "bind", "")
    bindService(
        Intent(
            this,
            SpeakerBoostService::class.java
        ),
        this,
        0
    )
}

fun MainActivity.reloadSettings() {
    // Message code 2 with zero arguments is sent to the bound service, or once it is bound.
    sendMessage(2, 0, 0)
}

fun MainActivity.restartService() {
    // Before API 26 the running service is stopped first so the restart begins fresh. From API 26
    // on it is started again without stopping.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        logEvent(
            this,
            getLogTag(),
            "restartService",
            "stopService"
        )
        stopService()
    }

    // Start failures are logged and swallowed, so bindToService() below still runs whatever the outcome.
    logError("starting service")
    try {
        val intent = Intent(this, SpeakerBoostService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            logEvent(
                this,
                getLogTag(),
                "restartService",
                "startForegroundService"
            )
            // From API 26 a background start must go through startForegroundService. The service
            // is then expected to enter the foreground promptly.
            startForegroundService(intent)
        } else {
            logEvent(
                this,
                getLogTag(),
                "restartService",
                "startService"
            )
            startService(intent)
        }
    } catch (e: Exception) {
        logError("restartService", e)
    }
    // The flags value 0 means this binding does not create the service; it attaches only if the
    // service was started above.
    bindToService()
}

fun MainActivity.sendMessage(what: Int, arg1: Int, arg2: Int) {
    logError("message ${messenger} $what $arg1 $arg2")
    logEvent(
        this,
        getLogTag(),
        "sendMessage",
        "Messenger ${messenger}"
    )
    // Before the connection arrives the message waits in pendingMessages; onServiceConnected
    // sends it. Message.obtain takes an instance from the shared pool rather than allocating a new
    // one. No reply target is set.
    if (messenger == null) pendingMessages.add(what)
    messenger?.send(
        Message.obtain(
            null,
            what,
            arg1,
            arg2
        )
    )
}

private fun showNotification(
    context: Context?,
    notificationManager: NotificationManager,
    settings: AudioEffects
) {
    val intent = Intent(context, MainActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // Request code 0 and flags 0 mean every call shares the same PendingIntent.
    val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)

    // Choose the icon based on the current state (on/off).
    val notificationIcon =
        if (settings.isBoosted()) R.drawable.ic_equalizer_on else R.drawable.ic_equalizer_off

    val builder: Notification.Builder
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Creating an already existing channel is harmless, so this may run on every notification
        // update.
        val channelId = createNotificationChannel(context, notificationManager)

        // The channel id must match the one registered in createNotificationChannel, or the
        // notification is not posted on API 26+.
        builder = Notification.Builder(context, channelId)
            .setContentTitle(context?.getString(R.string.app_name))
    } else {
        builder = Notification.Builder(context)
            .setContentTitle(context?.getString(R.string.app_name))
    }

    val notification = builder
        .setSmallIcon(notificationIcon)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .build()

    // Display it to the user
    notificationManager.notify(8, notification)
}

private fun createNotificationChannel(context: Context?, notificationManager: NotificationManager): String {
    val channelId = "my_channel_01"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The user-visible name of the channel.
        val channelName = "Volume booster channel"

        // IMPORTANCE_LOW posts without sound. The channel's settings are fixed once created, so
        // later changes here do not reach existing installs.
        val importance = NotificationManager.IMPORTANCE_LOW
        val notificationChannel = NotificationChannel(channelId, channelName, importance)
        notificationChannel.description = "Volume booster loudness increasing"
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = context?.getColor(R.color.colorPrimary) ?: 0
        notificationChannel.enableVibration(true)
        notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        notificationManager.createNotificationChannel(notificationChannel)
    }
    return channelId
}

fun MainActivity.stopService() {
    try {
        // Unbinding happens only while a messenger is held, and it is then cleared so that
        // sendMessage keeps its messages until the next bind.
        if (messenger != null) {
            logEvent(
                this,
                getLogTag(),
                "stopService",
                "unbindService"
            )
            unbindService(this)
            messenger = null
        }

        logEvent(this, getLogTag(), "stopService", "")
        stopService(
            Intent(
                this,
                SpeakerBoostService::class.java
            )
        )
    } catch (e: Exception) {
        logError("stopService", e)
    }
}

/**
 * Cancels all notifications when the notification mode is 1 and the boost is off,
 * otherwise shows the notification.
 */
private fun updateNotificationState(
    context: Context,
    sessionManager: SessionManager,
    notificationManager: NotificationManager,
    settings: AudioEffects
) {
    val option = Options.getNotificationMode(sessionManager)
    // Only mode 1 with the boost off clears the notifications. cancelAll removes every
    // notification from this app, not just id 8.
    if (option == 1 && !settings.isBoosted()) {
        notificationManager.cancelAll()
    } else {
        showNotification(context, notificationManager, settings)
    }
}

/**
 * Updates the current notification based on the system current state
 */
fun MainActivity.updateNotification() {
    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    updateNotificationState(
        this,
        sessionManager,
        notificationManager,
        settings
    )
}

/**
 * Restarts the service when needed, otherwise stops it, then updates the notification
 */
fun MainActivity.updateService(needRestart: Boolean) {
    if (needRestart) {
        logEvent(
            this,
            getLogTag(),
            "updateService",
            "restartService"
        )
        restartService()
    } else {
        logEvent(
            this,
            getLogTag(),
            "updateService",
            "stopService"
        )
        stopService()
    }
    // The notification is refreshed after the service change, so the icon reflects the current
    // boost state.
    updateNotification()
}

/*
 * Connects an AdvanceBoostFragment to the first active media session, using this app's
 * NotificationListener component to identify itself. connectMediaSession first reads the secure
 * setting that lists enabled notification listeners. If this package is in that list, it takes the
 * first active controller, registers the fragment's callback, keeps the controller's transport
 * controls and then calls success. If the package is not listed, it shows a dialog asking for
 * access.
 */
package evbetra.app.speakerlouder90.audio

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.advanceboost.AdvanceBoostFragment
import evbetra.app.speakerlouder90.service.NotificationListener
import evbetra.app.speakerlouder90.utils.CommonFunc

/**
 * Asks the user to grant notification access and opens the
 * notification listener settings when confirmed.
 */
private fun requestNotificationAccess(fragment: AdvanceBoostFragment){
    // Below API 22 no dialog is shown at all, so the user is never prompted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        CommonFunc.instance.showMessageDialog(fragment.context!!, fragment.context?.resources?.getString(R.string.player_permission_msg), "") {
            fragment.activity?.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
        }
    }
}

/**
 * Checks whether this app is among the enabled notification listeners.
 */
private fun isNotificationListenerEnabled(fragment: AdvanceBoostFragment): Boolean {
    val pkgName = fragment.context?.packageName
    // The value lists flattened component names separated by colons, and a null or empty value
    // returns false.
    val flat = Settings.Secure.getString(fragment.context?.contentResolver, "enabled_notification_listeners")
    if (!TextUtils.isEmpty(flat)) {
        val names = flat.split(":")
        for (i in names.indices) {
            // Entries that do not parse become null and are skipped. Only the package is compared,
            // so any listener from this package counts as enabled.
            val cn = ComponentName.unflattenFromString(names[i])
            if (cn != null) {
                if (TextUtils.equals(pkgName, cn.packageName)) {
                    return true
                }
            }
        }
    }
    return false
}

/**
 * Try to connect to the session.
 */
fun connectMediaSession(fragment: AdvanceBoostFragment, success: () -> Unit) {
    // Without a context, nothing happens and success is not called.
    fragment.context?.let {
        // The component is stored before the check because getActiveSessions below needs it to
        // identify the listener.
        fragment.componentName = ComponentName(it, NotificationListener::class.java)
        if (isNotificationListenerEnabled(fragment)) {
            val mediaSessionManager = (fragment.activity as MainActivity).mediaSessionManager
            val mediaControllerList = mediaSessionManager.getActiveSessions(fragment.componentName)
            // With no active sessions, no fields are set and success is not called. Only the
            // controller at index 0 is ever used.
            if (mediaControllerList.count() > 0) {
                fragment.mediaController = mediaControllerList[0]
                fragment.mediaController?.registerCallback(fragment.mediaCallback)
                fragment.transportControls = fragment.mediaController?.transportControls
                success.invoke()
            }
        } else
            requestNotificationAccess(fragment)
    }
}

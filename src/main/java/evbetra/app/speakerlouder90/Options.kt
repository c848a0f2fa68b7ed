package evbetra.app.speakerlouder90

import evbetra.app.speakerlouder90.utils.SessionManager

object Options {

    /**
     * The stored "notification" choice: 0 shows the notification always, 1 only during active
     * mode. SettingActivity stores the dialog index as a string; a missing or non-numeric value
     * counts as 1, the default MainActivity writes.
     */
    fun getNotificationMode(sessionManager: SessionManager): Int =
        sessionManager.getString("notification").toIntOrNull() ?: 1
}

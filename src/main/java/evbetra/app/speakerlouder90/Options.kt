package evbetra.app.speakerlouder90

import evbetra.app.speakerlouder90.utils.SessionManager

object Options {

    /**
     * The stored "notification" choice as an int: SettingActivity stores the dialog index as a
     * string, and mode 1 hides the notification while nothing is boosted. A missing or non-numeric
     * value counts as 1, the default MainActivity writes.
     */
    fun getNotificationMode(sessionManager: SessionManager): Int =
        sessionManager.getString("notification").toIntOrNull() ?: 1
}

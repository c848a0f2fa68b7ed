package evbetra.app.speakerlouder90

import evbetra.app.speakerlouder90.utils.SessionManager

/**
 * Holds the mappings from stored setting strings to the values the rest of the app acts on.
 */
object Options {

    /**
     * The notification mode for the stored "notification" choice: SettingActivity stores the dialog
     * index ("0" during active mode, "1" always), and mode 1 hides the notification while nothing is
     * boosted. "0" gives mode 1; "1", and a missing or unreadable value (the default "1"), give 0.
     */
    fun getNotificationMode(sessionManager: SessionManager): Int =
        if (sessionManager.getString("notification") == "0") 1 else 0
}

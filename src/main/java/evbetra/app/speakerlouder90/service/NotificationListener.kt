package evbetra.app.speakerlouder90.service

import android.service.notification.NotificationListenerService

/**
 * Exists so the user can grant notification access; MediaSessionHelper passes its component to
 * MediaSessionManager.getActiveSessions. No notifications are handled.
 */
class NotificationListener : NotificationListenerService()

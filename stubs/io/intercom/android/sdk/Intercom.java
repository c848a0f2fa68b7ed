// Stand-in for Intercom's Intercom client (support-chat service, no server here): there are
// no conversations, the unread count is always 0, and push messages have nothing to handle.
package io.intercom.android.sdk;

import android.util.Log;

public class Intercom {
    private static final String TAG = "Intercom";
    private static final Intercom INSTANCE = new Intercom();

    private Intercom() {
    }

    public static Intercom client() {
        return INSTANCE;
    }

    public void displayConversationsList() {
        Log.i(TAG, "no conversations (no support-chat server here)");
    }

    public int getUnreadConversationCount() {
        return 0;
    }

    /** Reports the current count at once; with no server it never changes after that. */
    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listener.onCountUpdate(getUnreadConversationCount());
    }

    /**
     * Empty body: the stub keeps no listeners to remove.
     */
    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
    }

    public void handlePushMessage() {
        Log.i(TAG, "handlePushMessage(): no push message to handle (no server here)");
    }
}

// Stand-in for Intercom's Intercom client (support-chat service, no server here): there are
// no conversations, the unread count is always 0, and push messages have nothing to handle.
package io.intercom.android.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Intercom {
    private static final String TAG = "Intercom";
    private static final Intercom INSTANCE = new Intercom();

    private final List<UnreadConversationCountListener> listeners = new ArrayList<>();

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

    /** Keeps the listener and reports the current count to it at once. */
    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        if (listener == null) return;
        if (!listeners.contains(listener)) listeners.add(listener);
        listener.onCountUpdate(getUnreadConversationCount());
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.remove(listener);
    }

    public void handlePushMessage() {
        Log.i(TAG, "handlePushMessage(): no push message to handle (no server here)");
    }
}

// Stand-in for Intercom's UnreadConversationCountListener (support-chat service, no server here).
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int count);
}

/*
 * Wraps one private SharedPreferences file with typed get and put methods and keeps one shared
 * instance through SessionManagerFactory. The first getSessionManager call fixes the file for
 * every later caller, whatever file name they pass. The Default helpers fill in default values by
 * bit.
 */
package evbetra.app.speakerlouder90.utils;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SessionManager {

    public static final SessionManager.SessionManagerFactory factory = new SessionManagerFactory(null);
    /**
     * Holds the shared manager; set by the factory on first use and otherwise only through
     * setInstance.
     */
    private static SessionManager instance = null;
    private final Context context;
    private final SharedPreferences preferences;

    public final Context getContext() {
        return context;
    }

    public SessionManager(Context context, String fileName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app's own user ID.
        this.preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static final SessionManager getInstance() {
        return instance;
    }

    public static final void setInstance(SessionManager sessionManager) {
        instance = sessionManager;
    }

    /**
     * Bit 2 replaces the default with an empty string; other bits and obj are ignored.
     */
    public static String getStringDefault(SessionManager sessionManager, String key, String defaultValue, int mask, Object obj) {
        if ((mask & 2) != 0) {
            defaultValue = "";
        }

        return sessionManager.getString(key, defaultValue);
    }

    public static boolean getBooleanDefault(SessionManager sessionManager, String key, boolean defaultValue, int mask, Object obj) {
        if ((mask & 2) != 0) {
            defaultValue = false;
        }

        return sessionManager.getBoolean(key, defaultValue);
    }

    public static int getIntDefault(SessionManager sessionManager, String key, int defaultValue, int mask, Object obj) {
        if ((mask & 2) != 0) {
            defaultValue = 0;
        }

        return sessionManager.getInt(key, defaultValue);
    }

    /**
     * Passes null with mask 2 so the helper substitutes an empty string; the result is never null.
     */
    public final String getString(String key) {
        return getStringDefault(this, key, null, 2, null);
    }

    /**
     * Defaults to false, so an unstored key reads false here, unlike callers that pass true for
     * premiumpass.
     */
    public final boolean getBoolean(String key) {
        return getBooleanDefault(this, key, false, 2, null);
    }

    /**
     * Defaults to 0 for a key that was never stored.
     */
    public final int getInt(String key) {
        return getIntDefault(this, key, 0, 2, null);
    }

    public final void putBoolean(String key, boolean value) {
        putBoolean2(key, value);
    }

    public final void putInt(String key, int value) {
        putInt2(key, value);
    }

    public final void putString(String key, String value) {
        putString2(key, value);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after sees the new value but a crash before the write can lose it.
     */
    public final void putBoolean2(String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.preferences.edit().putBoolean(key, value).apply();
    }

    public final void putInt2(String key, int value) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.preferences.edit().putInt(key, value).apply();
    }

    /**
     * A null value throws before anything is written.
     */
    public final void putString2(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        this.preferences.edit().putString(key, value).apply();
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.preferences.getBoolean(key, defaultValue);
    }

    public final int getInt(String key, int defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.preferences.getInt(key, defaultValue);
    }

    /**
     * The result is never null: the empty-string fallback covers a null from getString.
     */
    public final String getString(String key, String defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(defaultValue, "defaultValue");
        String value = this.preferences.getString(key, defaultValue);
        if (value == null) {
            value = "";
        }

        return value;
    }

    public static final class SessionManagerFactory {

        private SessionManagerFactory() {}

        public SessionManagerFactory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Bit 2 selects the app_session file name; obj is ignored.
         */
        public static SessionManager getSessionManagerDefault(SessionManager.SessionManagerFactory sessionManagerFactory, Context context, String fileName, int mask, Object obj) {
            if ((mask & 2) != 0) {
                fileName = "app_session";
            }

            return sessionManagerFactory.getSessionManager(context, fileName);
        }

        /**
         * Example: a first call with app_session creates and stores that manager; a later call
         * with another file name still returns the app_session manager.
         */
        public final SessionManager getSessionManager(Context context, String fileName) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(fileName, "fileName");
            if (SessionManager.getInstance() == null) {
                SessionManager.setInstance(new SessionManager(context, fileName));
            }

            SessionManager sm = SessionManager.getInstance();
            return sm == null ? new SessionManager(context, fileName) : sm;
        }
    }
}

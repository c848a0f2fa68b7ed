// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (needs the project's server keys,
// which are not made): log() writes to Logcat (tag "FirebaseCrashlytics") instead.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String msg) {
        Log.i("FirebaseCrashlytics", msg);
    }
}

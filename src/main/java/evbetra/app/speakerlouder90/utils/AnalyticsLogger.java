/*
 * Sends Firebase Analytics events in two ways: logEvent names the event after className and puts
 * key and value in a bundle, while logPurchase logs an event named by key with an empty bundle and
 * also writes it to logcat.
 */
package evbetra.app.speakerlouder90.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.Intrinsics;

public final class AnalyticsLogger {

    public static final AnalyticsLogger instance = new AnalyticsLogger();

    private AnalyticsLogger() {

    }

    /**
     * A null context skips logging without error; a null value is still put into the bundle.
     */
    public static final void logEvent(Context context, String className, String key, String value) {
        Intrinsics.checkNotNullParameter(className, "className");
        Intrinsics.checkNotNullParameter(key, "key");
        if (context != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("item_name", key);
            bundle.putString("value", value);
            mFirebaseAnalytics.logEvent(className, bundle);
        }
    }

    public final void logPurchase(Context context, String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNull(context);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(key, bundle);
        Log.i("iap_purchased", key + "  " + bundle);
    }
}

/*
 * Groups UI helpers: a click counter that triggers the second interstitial through
 * GoogleAdsManager, alert and loading dialogs, and a check that switches the premium pass on or
 * off from a stored timestamp. Session state goes through the SessionManager keys click_count,
 * currentTime, premiumpass, WatchAd and pass_type, while dialogShown and loadingShown are static
 * flags that this class only stores and returns.
 */
package evbetra.app.speakerlouder90.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import evbetra.app.speakerlouder90.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class CommonFunc {

    /**
     * Static and changed only by setDialogShown; showing a dialog here does not set it.
     */
    private static boolean dialogShown;
    private static boolean loadingShown;
    public static final CommonFunc instance = new CommonFunc();

    private CommonFunc() {

    }

    /**
     * Reads click_count, adds one, and saves either that count or 0 after the ad call. Example:
     * stored 4 becomes 5 and 5 is saved; stored 5 becomes 6, triggers the ad and 0 is saved. With
     * a null sessionManager the count starts at 0 each time, so it never reaches 6.
     */
    public static final void countClickAndShowAd(Context context, SessionManager sessionManager, GoogleAdsManager googleAds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(googleAds, "googleAds");

        final int clickCount = sessionManager != null ? sessionManager.getInt("click_count", 0) : 0;
        final int clickCountCal = clickCount+1;
        int newClickCount = 0;

        CommonFunc.instance.logError("clickCountCal : " + clickCountCal, null);
        // Every sixth click shows the second interstitial and resets the counter
        if (clickCountCal >= 6) {
            // Mask 7 runs showSecondInterstitialAd(false, false, null): a loaded ad is shown when
            // no interstitial is on screen, otherwise a load starts.
            GoogleAdsManager.showSecondInterstitialAdDefault(googleAds, false, false, null, 7, null);
        } else {
            newClickCount = clickCountCal;
        }
        if (sessionManager != null) {
            sessionManager.putInt2("click_count", newClickCount);
        }
    }

    /**
     * Writes to logcat under the tag CommonFunc and passes the same text, prefixed with
     * E/CommonFunc, to FirebaseCrashlytics.log.
     */
    private final void logError(String msg, Throwable th) {
        Log.e("CommonFunc", msg, th);
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("E/CommonFunc: " + msg);
    }

    public final void showMessageDialog(Context context, String message, String title, Function0<Unit> success) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(success, "success");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // success runs only from the OK button, after the dialog closes; closing the dialog
        // another way does not invoke it.
        builder.setPositiveButton(context.getResources().getString(android.R.string.ok, Locale.getDefault()), new DismissCallbackListener(success));
        builder.create().show();
    }

    /**
     * Bit 2 empties message and bit 4 empties title; obj is ignored.
     */
    public static void showMessageDialogDefault(CommonFunc commonFunc, Context context, String message, String title, Function0 success, int mask, Object obj) {
        if ((mask & 2) != 0) {
            message = "";
        }
        if ((mask & 4) != 0) {
            title = "";
        }
        commonFunc.showMessageDialog(context, message, title, success);
    }

    public final boolean getDialogShown() {
        return dialogShown;
    }

    /**
     * Builds the dialog but does not show it and does not touch loadingShown. Because it is not
     * cancelable, back and outside taps cannot close it, so the caller must dismiss it.
     */
    public final androidx.appcompat.app.AlertDialog createLoadingDialog(Context context, String msg) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(msg, "msg");
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_data_loading, null);
        ((TextView) view.findViewById(R.id.tv_msg)).setText(msg);
        androidx.appcompat.app.AlertDialog mDialog = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .create();
        return mDialog;
    }

    public final boolean getLoadingShown() {
        return loadingShown;
    }

    public final void setLoadingShown(boolean loadingShown) {
        CommonFunc.loadingShown = loadingShown;
    }

    public final void setDialogShown(boolean dialogShown) {
        CommonFunc.dialogShown = dialogShown;
    }

    public final void showSupportDialog(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setIcon(activity.getDrawable(R.drawable.ic_contact));
        alertDialogBuilder.setTitle(activity.getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage(activity.getResources().getString(R.string.support_msg));

        alertDialogBuilder.setCancelable(true);
        // The shared DismissListener only closes the dialog; no other action follows the tap.
        alertDialogBuilder.setPositiveButton(
                activity.getResources().getString(android.R.string.ok, Locale.getDefault()),
                DismissListener.instance
        );
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Reads currentTime in the format MM/dd/yyyy HH:mm:ss. A missing or unparsable value leaves
     * currentTime null, and the pass is switched off with WatchAd on.
     */
    public final void updatePremiumStatus(SessionManager sessionManager) {
        Date currentTime = null;
        try {
            SimpleDateFormat myFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            currentTime = myFormat.parse(sessionManager != null ? sessionManager.getString("currentTime", "") : "");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (currentTime == null) {
            if (sessionManager != null) {
                sessionManager.putBoolean2("premiumpass", false);
            }
            if (sessionManager != null) {
                sessionManager.putBoolean2("WatchAd", true);
            }
        } else {
            Date date1 = Calendar.getInstance().getTime();
            Date date2 = currentTime;

            // Whole days, hours within the day and minutes within the hour since the stored time.
            // Example: 5 h 30 min ago gives 19,800,000 ms, so days 0, hours 5 and minutes 30, and
            // the pass stays on; 13 h ago gives hours 13 and the pass goes off. A stored time in
            // the future gives values of 0 or below, which also keep the pass on.
            long differenceInTime = date1.getTime() - date2.getTime();
            long differenceInMinutes = (differenceInTime / (1000 * 60) % 60);
            long differenceInHours = differenceInTime / (1000 * 60 * 60) % 24;
            long differenceInDays = differenceInTime / (1000 * 60 * 60 * 24);

            // The premium pass stays active for 12 hours after the stored time
            if (differenceInDays <= 0 && (differenceInHours < 12 || differenceInMinutes < 0)) {
                if (sessionManager != null) {
                    sessionManager.putBoolean2("premiumpass", true);
                }
                if (sessionManager != null) {
                    sessionManager.putBoolean2("WatchAd", false);
                }
            } else {
                // Only this branch writes pass_type; the active branch leaves it unchanged.
                if (sessionManager != null) {
                    sessionManager.putBoolean2("WatchAd", true);
                }
                if (sessionManager != null) {
                    sessionManager.putBoolean2("pass_type", false);
                }
                if (sessionManager != null) {
                    sessionManager.putBoolean2("premiumpass", false);
                }
            }
        }
    }
}

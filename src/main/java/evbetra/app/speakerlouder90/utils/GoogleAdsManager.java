/*
 * Loads and shows two interstitial ads. The InterstitialAd objects and the two on-screen flags are
 * static and shared by every manager, while the load-and-show flags and the close callback belong
 * to one manager. Each show method creates its ad once, attaching a listener then, and either
 * shows an ad that is already loaded or starts a load and leaves showing to the listener's
 * onAdLoaded. The on-screen flags keep the two ads from being shown together, and each onAdClosed
 * clears its flag and loads the next ad. A premiumpass value of true stops both methods from
 * showing anything.
 */
package evbetra.app.speakerlouder90.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class GoogleAdsManager {

    /**
     * Set once by GoogleAdsFactory.create; later create calls return this manager whatever
     * arguments they pass.
     */
    private static GoogleAdsManager instance = null;
    /**
     * Created on the first showInterstitialAd call with that call's context and kept in a static
     * field, so every later call and every manager reuses it.
     */
    private static InterstitialAd interstitialAd = null;
    private static InterstitialAd interstitialAd6 = null;
    /**
     * True from the point where the first ad's show() is called until its onAdClosed; the second
     * ad checks it before showing.
     */
    private static boolean interstitialShowing = false;
    /**
     * True from the second ad's show() until its onAdClosed; the first ad checks it before
     * showing.
     */
    private static boolean interstitialAd6Showing = false;

    private final Activity activity;
    private final SessionManager sessionManager;
    public static final GoogleAdsManager.GoogleAdsFactory factory = new GoogleAdsFactory(null);

    public static final GoogleAdsManager getInstance() {
        return instance;
    }

    public static final InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public static final InterstitialAd getInterstitialAd6() {
        return interstitialAd6;
    }

    /**
     * Lets the anonymous listeners reach the private sessionManager, as onAdClosed does to reset
     * click_count.
     */
    public static final SessionManager getSessionManager(GoogleAdsManager manager) {
        return manager.sessionManager;
    }

    private final int logError(String msg) {
        return Log.e("GoogleAds", msg);
    }

    public GoogleAdsManager(Activity context, SessionManager sessionManager) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sessionManager, "sessionManager");
        this.activity = context;
        this.sessionManager = sessionManager;
    }

    public static final boolean getInterstitialShowing() {
            return interstitialShowing;
        }

    public static final boolean getInterstitialAd6Showing() {
        return interstitialAd6Showing;
    }

    /**
     * Lets the anonymous listeners write through the private logError; returns the result of
     * Log.e.
     */
    public static final int logMessage(GoogleAdsManager manager, String msg) {
        return manager.logError(msg);
    }

    public static final void setInstance(GoogleAdsManager manager) {
        instance = manager;
    }

    public static final void setInterstitialShowing(boolean showing) {
        interstitialShowing = showing;
    }

    public static final void setInterstitialAd6Showing(boolean showing) {
        interstitialAd6Showing = showing;
    }


    public final boolean getShowAfterLoad() {
        return this.showAfterLoad;
    }

    public final void setShowAfterLoad(boolean showAfterLoad) {
        this.showAfterLoad = showAfterLoad;
    }


    public final boolean getOnlyLoad() {
        return this.onlyLoad;
    }

    /**
     * Set by each showInterstitialAd call and read later by the first ad's onAdLoaded. It is
     * cleared once the ad is shown or closed, so a later load does not show the ad unasked.
     */
    private boolean showAfterLoad;
    private boolean onlyLoad;
    // The second interstitial's listener reads the latest call's flags, and on close runs the
    // callback of the call that showed it.
    private boolean showAfterLoad6;
    private boolean onlyLoad6;
    /**
     * Set only in the branch of showSecondInterstitialAd that calls show() directly; the other
     * branches invoke the callback at once instead.
     */
    private Function0<Unit> closedCallback6;

    /**
     * Returns without loading when premiumpass reads true, and true is also the default when the
     * key was never stored. Otherwise it stores the flags, creates the shared ad on first use, and
     * then starts a load, shows a loaded ad, or does nothing now. Example: showAfterLoad true,
     * onlyLoad false, ad neither loaded nor loading: loadAd() runs, and onAdLoaded shows the ad
     * unless the second one is on screen.
     */
    public final void showInterstitialAd(Context context,
                                         boolean showAfterLoad,
                                         boolean onlyLoad) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.logError("interstitialAd : showAfterLoad = " + showAfterLoad + " : onlyLoad = " + onlyLoad);

        // Reads through SessionManager.factory, which returns the shared instance if one exists,
        // not through this manager's sessionManager field.
        if (SessionManager.factory.getSessionManager(context, "app_session").getBoolean("premiumpass", true)) {
            return;
        }


        this.showAfterLoad = showAfterLoad;
        this.onlyLoad = onlyLoad;

        // Built on every call but attached only when the shared ad is first created, so its
        // callbacks read the flags of the manager whose call created the ad.
        final AdListener adListener = new AdListener() {
            @Override
            public void onAdImpression() {
                GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd : onAdImpression");
            }

            @Override
            public void onAdClicked() {
                GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd : onAdClicked");
            }

            @Override
            public void onAdLoaded() {
                GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd : onAdLoaded : showAfterLoadTemp = " + GoogleAdsManager.this.getShowAfterLoad() + " : onlyLoad = " + onlyLoad);

                // Reads the flags live through the getters, so a later call on the same manager
                // that changed showAfterLoad or onlyLoad decides whether this load is shown.
                if (GoogleAdsManager.this.getShowAfterLoad() && !GoogleAdsManager.this.getOnlyLoad() && !GoogleAdsManager.factory.getInterstitialAd6Showing()) {
                    InterstitialAd ad = GoogleAdsManager.getInterstitialAd();
                    if (ad != null) {
                        ad.show();
                    }

                    // From here until onAdClosed the second ad is held back; clearing
                    // showAfterLoad keeps a later load from showing the ad again unasked.
                    GoogleAdsManager.factory.setInterstitialShowing(true);
                    GoogleAdsManager.this.setShowAfterLoad(false);
                }

            }

            @Override
            public void onAdClosed() {
                GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd : onAdClosed");

                // After closing, loadAd() runs again for the next time, both flags are cleared and
                // click_count returns to 0. This is the same counter countClickAndShowAd keeps.
                InterstitialAd ad = GoogleAdsManager.getInterstitialAd();
                if (ad != null) {
                    ad.loadAd((new AdRequest.Builder()).build());
                }

                GoogleAdsManager.this.setShowAfterLoad(false);
                GoogleAdsManager.factory.setInterstitialShowing(false);

                GoogleAdsManager.getSessionManager(GoogleAdsManager.this).putInt2("click_count", 0);
            }

            @Override
            public void onAdOpened() {
                GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd : onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd : onAdLeftApplication");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Intrinsics.checkNotNullParameter(loadAdError, "loadAdError");
                GoogleAdsManager manager = GoogleAdsManager.this;
                String message = "interstitialAd : onAdFailedToLoad : code=" + loadAdError.getCode() + " : message=" + loadAdError.getMessage();
                GoogleAdsManager.logMessage(manager, message);
            }
        };

        // The ad unit ID and the listener are set only here, once, before the first load.
        if (GoogleAdsManager.interstitialAd == null) {
            GoogleAdsManager.interstitialAd = new InterstitialAd(context);
            InterstitialAd newAd = GoogleAdsManager.interstitialAd;
            if (newAd != null) {
                newAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            }

            newAd = GoogleAdsManager.interstitialAd;
            if (newAd != null) {
                newAd.setAdListener(adListener);
            }
        }

        // When isLoaded() and isLoading() are both false, loadAd() is called and the method returns. showAfterLoad
        // stays set, so the callback that logs onAdLoaded can still show the ad.
        InterstitialAd ad = GoogleAdsManager.interstitialAd;
        Intrinsics.checkNotNull(ad);
        if (!ad.isLoaded()) {
            ad = GoogleAdsManager.interstitialAd;
            Intrinsics.checkNotNull(ad);
            if (!ad.isLoading()) {
                this.logError("interstitialAd not Loaded and not in Loading");

                InterstitialAd adToLoad = GoogleAdsManager.interstitialAd;
                if (adToLoad != null) {
                    adToLoad.loadAd((new AdRequest.Builder()).build());
                }

                return;
            }
        }

        // Reached when isLoaded() or isLoading() is true. If isLoaded() is still false here, nothing happens now and the
        // load callback decides.
        if (!this.onlyLoad && this.showAfterLoad) {
            ad = GoogleAdsManager.interstitialAd;
            Intrinsics.checkNotNull(ad);
            if (ad.isLoaded() && !GoogleAdsManager.interstitialAd6Showing) {
                this.logError("interstitialAd Loaded and show");

                InterstitialAd adToShow = GoogleAdsManager.interstitialAd;
                if (adToShow != null) {
                    adToShow.show();
                }

                // Setting the flag holds back the second interstitial. Clearing showAfterLoad
                // keeps the load callback from calling show() a second time.
                GoogleAdsManager.interstitialShowing = true;
                this.showAfterLoad = false;
                return;
            }
        }

    }

    /**
     * Applies defaults by bit: bit 1 sets showAfterLoad false, bit 2 sets onlyLoad false and bit 4
     * sets callback null; obj is ignored. Example: mask 7, as countClickAndShowAd passes, yields
     * (false, false, null).
     */
    public static void showSecondInterstitialAdDefault(final GoogleAdsManager googleAdsManager, boolean showAfterLoad, boolean onlyLoad, Function0 callback, int mask, Object obj) {
        if ((mask & 1) != 0) {
            showAfterLoad = false;
        }

        if ((mask & 2) != 0) {
            onlyLoad = false;
        }

        if ((mask & 4) != 0) {
            callback = null;
        }

        googleAdsManager.showSecondInterstitialAd(showAfterLoad, onlyLoad, callback);
    }

    /**
     * Under premiumpass, with true as the default, only the callback runs. Otherwise it stores the
     * flags, creates the shared second ad on first use, and takes one of three paths. If the ad is
     * not loaded, a load starts and callback runs. If it is loaded, not onlyLoad and no
     * interstitial is on screen, the ad is shown and callback waits for onAdClosed. Anything else
     * runs callback. So each call invokes a non-null callback once, either now or when the shown
     * ad closes.
     */
    public final void showSecondInterstitialAd(boolean showAfterLoad, final boolean onlyLoad, final Function0<Unit> callback) {
        this.logError("interstitialAd6 : showAfterLoad = " + showAfterLoad + " : onlyLoad = " + onlyLoad + " : isInterstitialAdShowing6 = " + interstitialAd6Showing + " : (interstitialAd == null) = " + (interstitialAd == null));
        // Uses this manager's own sessionManager, unlike showInterstitialAd, which goes through
        // the factory.
        if (sessionManager.getBoolean("premiumpass", true)) {
            if (callback != null) {
                callback.invoke();
            }
        } else {
            // Stored even on paths that do not show, so the listener's next onAdLoaded uses this
            // call's values.
            this.showAfterLoad6 = showAfterLoad;
            this.onlyLoad6 = onlyLoad;
            if (interstitialAd6 == null) {
                // Attached only once, when interstitialAd6 is created. On load it shows the ad
                // only if neither interstitial is on screen. On close it runs the showing call's
                // callback, clears showAfterLoad6, calls loadAd() again and clears its flag.
                final AdListener adListener6 = new AdListener() {
                    @Override
                    public void onAdImpression() {
                        GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd6 : onAdImpression");
                    }

                    @Override
                    public void onAdClicked() {
                        GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd6 : onAdClicked");
                    }

                    @Override
                    public void onAdLoaded() {
                        GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd6 : onAdLoaded : showAfterLoad = " + showAfterLoad6 + " : onlyLoad = " + onlyLoad6);

                        // Unlike the first ad's listener, this one also checks
                        // interstitialShowing, so a load that finishes while the first ad is on
                        // screen is not shown.
                        if (showAfterLoad6 && !onlyLoad6 && !GoogleAdsManager.factory.getInterstitialAd6Showing() && !GoogleAdsManager.factory.getInterstitialShowing()) {
                            InterstitialAd ad = GoogleAdsManager.getInterstitialAd6();
                            if (ad != null) {
                                ad.show();
                            }

                            // showAfterLoad6 is left set here; onAdClosed clears it.
                            GoogleAdsManager.factory.setInterstitialAd6Showing(true);
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd6 : onAdClosed");
                        // The callback is read and cleared before it runs, so it is invoked once
                        // and does not carry over to the next close.
                        Function0 onClosed = closedCallback6;
                        closedCallback6 = null;
                        showAfterLoad6 = false;
                        if (onClosed != null) {
                            onClosed.invoke();
                        }

                        InterstitialAd ad = GoogleAdsManager.getInterstitialAd6();
                        if (ad != null) {
                            ad.loadAd((new AdRequest.Builder()).build());
                        }

                        // Cleared last, so while the callback runs, interstitialAd6Showing still
                        // reads true and the first ad stays held back until this line.
                        GoogleAdsManager.factory.setInterstitialAd6Showing(false);
                    }

                    @Override
                    public void onAdOpened() {
                        GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd6 : onAdOpened");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd6 : onAdLeftApplication");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Intrinsics.checkNotNullParameter(loadAdError, "loadAdError");
                        GoogleAdsManager manager = GoogleAdsManager.this;
                        String message = "interstitialAd6 : onAdFailedToLoad : code=" + loadAdError.getCode() + " : message=" + loadAdError.getMessage();
                        GoogleAdsManager.logMessage(manager, message);
                    }
                };
                // Created with the manager's activity, whereas the first ad uses the context
                // passed to showInterstitialAd.
                GoogleAdsManager.interstitialAd6 = new InterstitialAd(this.activity);
                InterstitialAd newAd = GoogleAdsManager.interstitialAd6;
                if (newAd != null) {
                    newAd.setAdUnitId("YOUR_SECOND_INTERSTITIAL_AD_UNIT_ID");
                }

                newAd = GoogleAdsManager.interstitialAd6;
                if (newAd != null) {
                    newAd.setAdListener(adListener6);
                }
            }

            InterstitialAd ad = GoogleAdsManager.interstitialAd6;
            Intrinsics.checkNotNull(ad);
            this.logError("interstitialAd6 : interstitialAd6.isLoaded = " + ad.isLoaded());

            ad = GoogleAdsManager.interstitialAd6;
            Intrinsics.checkNotNull(ad);
            // When isLoaded() is false, loadAd() is called and callback runs right away rather than waiting
            // for an ad.
            if (!ad.isLoaded()) {
                ad = GoogleAdsManager.interstitialAd6;
                if (ad != null) {
                    ad.loadAd((new AdRequest.Builder()).build());
                }

                if (callback != null) {
                    callback.invoke();
                }
            } else if (!onlyLoad && !GoogleAdsManager.interstitialAd6Showing && !GoogleAdsManager.interstitialShowing) {
                // Stored before show() so that onAdClosed can run it once the user closes the ad.
                this.closedCallback6 = callback;
                ad = GoogleAdsManager.interstitialAd6;
                if (ad != null) {
                    ad.show();
                }

                GoogleAdsManager.interstitialAd6Showing = true;
            } else if (callback != null) {
                // Not shown now: the caller goes on at once.
                callback.invoke();
            }
        }
    }

    /**
     * Same effect as setShowAfterLoad; either one changes what the first ad's next onAdLoaded
     * does.
     */
    public final void setShowAfterLoadFlag(boolean showAfterLoad) {
        this.showAfterLoad = showAfterLoad;
    }

    public static final class GoogleAdsFactory {

        private GoogleAdsFactory() {
        }

        public GoogleAdsFactory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Creates the manager only when none exists; later calls return the first one and ignore
         * their context and sessionManager. The null fallback returns a manager that is not
         * shared.
         */
        public final GoogleAdsManager create(Activity context, SessionManager sessionManager) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(sessionManager, "sessionManager");
            Log.e("GoogleAds", "getInstance : (instance == null) = " + (getInstance() == null));
            if (getInstance() == null) {
                GoogleAdsManager.setInstance(new GoogleAdsManager(context, sessionManager));
            }

            GoogleAdsManager manager = getInstance();
            if (manager == null) {
                manager = new GoogleAdsManager(context, sessionManager);
            }

            return manager;
        }

        /**
         * These four forward to the static flags so the listeners can read and write them through
         * factory.
         */
        public final boolean getInterstitialShowing() {
            return GoogleAdsManager.getInterstitialShowing();
        }

        public final boolean getInterstitialAd6Showing() {
            return GoogleAdsManager.getInterstitialAd6Showing();
        }

        public final void setInterstitialShowing(boolean showing) {
            GoogleAdsManager.setInterstitialShowing(showing);
        }

        public final void setInterstitialAd6Showing(boolean showing) {
            GoogleAdsManager.setInterstitialAd6Showing(showing);
        }
    }
}

package evbetra.app.speakerlouder90.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.k_2;
import com.google.android.gms.ads.l_2;

import j.m_2;
import j.s.c.f_2;
import j.s.c.h_2;

/**
 * Both ads and their showing flags are static and shared by every manager. showAfterLoad and
 * onlyLoad belong to each instance.
 */
public final class GoogleAdsManager {

    private static GoogleAdsManager instance = null;
    private static k_2 interstitialAd = null;
    private static k_2 interstitialAd6 = null;
    private static boolean interstitialShowing = false;
    private static boolean interstitialAd6Showing = false;

    private final Activity activity;
    private final SessionManager sessionManager;
    public static final GoogleAdsManager.GoogleAdsFactory factory = new GoogleAdsFactory(null);

    public static final GoogleAdsManager getInstance() {
        return instance;
    }

    public static final k_2 getInterstitialAd() {
        return interstitialAd;
    }

    public static final k_2 getInterstitialAd6() {
        return interstitialAd6;
    }

    public static final SessionManager getSessionManager(GoogleAdsManager manager) {
        return manager.sessionManager;
    }

    private final int logError(String msg) {
        return Log.e("GoogleAds", msg);
    }

    public GoogleAdsManager(Activity context, SessionManager sessionManager) {
        h_2.e(context, "context");
        h_2.e(sessionManager, "sessionManager");
        this.activity = context;
        this.sessionManager = sessionManager;
    }

    public static final boolean getInterstitialShowing() {
            return interstitialShowing;
        }

    public static final boolean getInterstitialAd6Showing() {
        return interstitialAd6Showing;
    }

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

    private boolean showAfterLoad;
    private boolean onlyLoad;

    /**
     * Returns at once while premiumpass is true, and a missing value counts as true. The flag is
     * read through SessionManager.factory, which returns the shared session whatever file name is
     * given.
     */
    public final void showInterstitialAd(Context context,
                                         boolean showAfterLoad,
                                         boolean onlyLoad) {
        h_2.e(context, "context");
        this.logError("interstitialAd : showAfterLoad = " + showAfterLoad + " : onlyLoad = " + onlyLoad);

        if (SessionManager.factory.getSessionManager(context, "app_session").getBoolean("premiumpass", true)) {
            return;
        }


        // Stored on the instance so the load callback can still read them after this method
        // returns.
        this.showAfterLoad = showAfterLoad;
        this.onlyLoad = onlyLoad;

        // Built on every call but attached only when interstitialAd is first created, so later
        // calls keep the first listener, bound to the first manager.
        final c_2 adListener = (c_2)(new c_2() {
            @Override
            public void J() {
                GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd : onAdImpression");
            }

            @Override
            public void z() {
                GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd : onAdClicked");
            }

            @Override
            public void Q() {
                GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd : onAdLoaded : showAfterLoadTemp = " + GoogleAdsManager.this.getShowAfterLoad() + " : onlyLoad = " + onlyLoad);

                // Shows only if still wanted and the second interstitial is not on screen.
                // Clearing showAfterLoad stops a later load from showing it again.
                if (GoogleAdsManager.this.getShowAfterLoad() && !GoogleAdsManager.this.getOnlyLoad() && !GoogleAdsManager.factory.getInterstitialAd6Showing()) {
                    k_2 ad = GoogleAdsManager.getInterstitialAd();
                    if (ad != null) {
                        ad.j();
                    }

                    GoogleAdsManager.factory.setInterstitialShowing(true);
                    GoogleAdsManager.this.setShowAfterLoad(false);
                }

            }

            @Override
            public void A() {
                GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd : onAdClosed");

                // After closing, d() runs again for the next time, both flags are cleared and
                // click_count returns to 0. This is the same counter countClickAndShowAd keeps.
                k_2 ad = GoogleAdsManager.getInterstitialAd();
                if (ad != null) {
                    ad.d((new com.google.android.gms.ads.e_2.a()).d());
                }

                GoogleAdsManager.this.setShowAfterLoad(false);
                GoogleAdsManager.factory.setInterstitialShowing(false);

                GoogleAdsManager.getSessionManager(GoogleAdsManager.this).putInt2("click_count", 0);
            }

            @Override
            public void T() {
                GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd : onAdOpened");
            }

            @Override
            public void O() {
                GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd : onAdLeftApplication");
            }

            @Override
            public void H(l_2 loadAdError) {
                h_2.e(loadAdError, "loadAdError");
                GoogleAdsManager manager = GoogleAdsManager.this;
                String message = "interstitialAd : onAdFailedToLoad : code=" + loadAdError.a() + " : message=" + loadAdError.c();
                int unused = 2 & 1;
                GoogleAdsManager.logMessage(manager, message);
            }
        });

        if (GoogleAdsManager.interstitialAd == null) {
            GoogleAdsManager.interstitialAd = new k_2(context);
            k_2 newAd = GoogleAdsManager.interstitialAd;
            if (newAd != null) {
                newAd.g("YOUR_INTERSTITIAL_AD_UNIT_ID");
            }

            newAd = GoogleAdsManager.interstitialAd;
            if (newAd != null) {
                newAd.e(adListener);
            }
        }

        // When b() and c() are both false, d() is called and the method returns. showAfterLoad
        // stays set, so the callback that logs onAdLoaded can still show the ad.
        k_2 ad = GoogleAdsManager.interstitialAd;
        h_2.c(ad);
        if (!ad.b()) {
            ad = GoogleAdsManager.interstitialAd;
            h_2.c(ad);
            if (!ad.c()) {
                this.logError("interstitialAd not Loaded and not in Loading");

                k_2 adToLoad = GoogleAdsManager.interstitialAd;
                if (adToLoad != null) {
                    adToLoad.d((new com.google.android.gms.ads.e_2.a()).d());
                }

                return;
            }
        }

        // Reached when b() or c() is true. If b() is still false here, nothing happens now and the
        // load callback decides.
        if (!this.onlyLoad && this.showAfterLoad) {
            ad = GoogleAdsManager.interstitialAd;
            h_2.c(ad);
            if (ad.b() && !GoogleAdsManager.interstitialAd6Showing) {
                this.logError("interstitialAd Loaded and show");

                k_2 adToShow = GoogleAdsManager.interstitialAd;
                if (adToShow != null) {
                    adToShow.j();
                }

                // Setting the flag holds back the second interstitial. Clearing showAfterLoad
                // keeps the load callback from calling j() a second time.
                GoogleAdsManager.interstitialShowing = true;
                this.showAfterLoad = false;
                return;
            }
        }

    }

    /**
     * Bit 1 clears showAfterLoad, bit 2 clears onlyLoad and bit 4 drops callback; obj is ignored.
     */
    public static void showSecondInterstitialAdDefault(final GoogleAdsManager googleAdsManager, boolean showAfterLoad, boolean onlyLoad, j.s.b.a callback, int mask, Object obj) {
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
     * With premiumpass true or missing, no ad is involved and callback runs at once so the caller
     * can go on.
     */
    public final void showSecondInterstitialAd(boolean showAfterLoad, final boolean onlyLoad, final j.s.b.a<m_2> callback) {
        this.logError("interstitialAd6 : showAfterLoad = " + showAfterLoad + " : onlyLoad = " + onlyLoad + " : isInterstitialAdShowing6 = " + interstitialAd6Showing + " : (interstitialAd == null) = " + (interstitialAd == null));
        if (sessionManager.getBoolean("premiumpass", true)) {
            if (callback != null) {
                m_2 result = (m_2)callback.b();
            }
        } else {
            if (interstitialAd6 == null) {
                // Attached only once, when interstitialAd6 is created. On load it shows the ad
                // only if neither interstitial is on screen. On close it runs callback, calls d()
                // again and clears its flag.
                final c_2 adListener6 = (c_2)(new c_2() {
                    @Override
                    public void J() {
                        GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd6 : onAdImpression");
                    }

                    @Override
                    public void z() {
                        GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd6 : onAdClicked");
                    }

                    @Override
                    public void Q() {
                        GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd6 : onAdLoaded : showAfterLoad = " + showAfterLoad + " : onlyLoad = " + onlyLoad);

                        // Unlike the first interstitial, this one also waits while the other one
                        // is showing.
                        if (showAfterLoad && !onlyLoad && !GoogleAdsManager.factory.getInterstitialAd6Showing() && !GoogleAdsManager.factory.getInterstitialShowing()) {
                            k_2 ad = GoogleAdsManager.getInterstitialAd6();
                            if (ad != null) {
                                ad.j();
                            }

                            GoogleAdsManager.factory.setInterstitialAd6Showing(true);
                        }
                    }

                    @Override
                    public void A() {
                        GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd6 : onAdClosed");
                        j.s.b.a onClosed = callback;
                        if (onClosed != null) {
                            m_2 result = (m_2)onClosed.b();
                        }

                        k_2 ad = GoogleAdsManager.getInterstitialAd6();
                        if (ad != null) {
                            ad.d((new com.google.android.gms.ads.e_2.a()).d());
                        }

                        GoogleAdsManager.factory.setInterstitialAd6Showing(false);
                    }

                    @Override
                    public void T() {
                        GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd6 : onAdOpened");
                    }

                    @Override
                    public void O() {
                        GoogleAdsManager.logMessage(GoogleAdsManager.this, "interstitialAd6 : onAdLeftApplication");
                    }

                    @Override
                    public void H(l_2 loadAdError) {
                        h_2.e(loadAdError, "loadAdError");
                        GoogleAdsManager manager = GoogleAdsManager.this;
                        String message = "interstitialAd6 : onAdFailedToLoad : code=" + loadAdError.a() + " : message=" + loadAdError.c();
                        int unused = 2 & 4;
                        GoogleAdsManager.logMessage(manager, message);
                    }
                });
                GoogleAdsManager.interstitialAd6 = new k_2(this.activity);
                k_2 newAd = GoogleAdsManager.interstitialAd6;
                if (newAd != null) {
                    newAd.g("YOUR_SECOND_INTERSTITIAL_AD_UNIT_ID");
                }

                newAd = GoogleAdsManager.interstitialAd6;
                if (newAd != null) {
                    newAd.e(adListener6);
                }
            }

            k_2 ad = GoogleAdsManager.interstitialAd6;
            h_2.c(ad);
            this.logError("interstitialAd6 : interstitialAd6.isLoaded = " + ad.b());

            ad = GoogleAdsManager.interstitialAd6;
            h_2.c(ad);
            // When b() is false, d() is called and callback runs right away rather than waiting
            // for an ad.
            if (!ad.b()) {
                ad = GoogleAdsManager.interstitialAd6;
                if (ad != null) {
                    ad.d((new com.google.android.gms.ads.e_2.a()).d());
                }

                if (callback != null) {
                    m_2 result = (m_2)callback.b();
                }
            } else if (!onlyLoad && !GoogleAdsManager.interstitialAd6Showing && !GoogleAdsManager.interstitialShowing) {
                // Shown only when neither interstitial is on screen. showAfterLoad is not checked
                // on this path.
                ad = GoogleAdsManager.interstitialAd6;
                if (ad != null) {
                    ad.j();
                }

                GoogleAdsManager.interstitialAd6Showing = true;
            }
        }
    }

    public final void setShowAfterLoadFlag(boolean showAfterLoad) {
        this.showAfterLoad = showAfterLoad;
    }

    public static final class GoogleAdsFactory {

        private GoogleAdsFactory() {
        }

        /**
         * The argument is ignored.
         */
        public GoogleAdsFactory(f_2 marker) {
            this();
        }

        /**
         * The first call fixes the shared manager. Later calls return it and ignore their activity
         * and sessionManager.
         */
        public final GoogleAdsManager create(Activity context, SessionManager sessionManager) {
            h_2.e(context, "context");
            h_2.e(sessionManager, "sessionManager");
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

// Stand-in for Facebook Audience Network's AudienceNetworkAds (no ad server here):
// initialize() only logs.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        Log.i("AudienceNetworkAds", "initialize(): no ad server here, nothing to set up");
    }
}

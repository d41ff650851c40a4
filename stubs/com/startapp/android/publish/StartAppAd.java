/*
 * Stand-in for the StartApp interstitial ad (an ad service is not rebuilt here):
 * the activity's life-cycle calls reach it and it shows no ad.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public void onBackPressed() {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}

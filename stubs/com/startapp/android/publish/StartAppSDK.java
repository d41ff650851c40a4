/*
 * Stand-in for the StartApp SDK entry point (an ad service is not rebuilt here):
 * init accepts the ids and starts nothing.
 */
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {

    public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
    }
}

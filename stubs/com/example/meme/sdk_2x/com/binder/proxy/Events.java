// Stand-in for the Events ad SDK (not served): no ad ever fills, so nothing is shown.
package com.example.meme.sdk_2x.com.binder.proxy;

import android.app.Activity;

public class Events {

    public static void init(Activity activity) {
    }

    public static void loadAndShowAds(String event, Activity activity) {
    }
}

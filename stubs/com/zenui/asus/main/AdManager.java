// Stands in for the ad SDK (com.zenui.asus.main), which is not on Maven Central. Shows no ad.
package com.zenui.asus.main;

import android.app.Activity;

public class AdManager {

    public static void init(Activity activity) {
    }

    public static void showAdsAffter(Activity activity, String event, int count) {
    }

    public static void onEvent(Activity activity, String event) {
    }
}

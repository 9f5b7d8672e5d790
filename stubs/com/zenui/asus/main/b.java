// Stands in for the ad SDK (com.zenui.asus.main), which is not on Maven Central. Shows no ad.
package com.zenui.asus.main;

import android.app.Activity;

public class b {

    public static void b(Activity activity, String screen) {
    }
}

// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics, Play services):
// hands out trackers that keep hits in memory and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class AnalyticsFactory {

    private static AnalyticsFactory instance;

    /**
     * The context goes unused here, unlike GoogleAnalytics.getInstance, which builds on it.
     */
    public static synchronized AnalyticsFactory getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsFactory();
        }
        return instance;
    }

    /** The configuration resource (an xml resource id) is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

/*
 * Tracks how many activities are started and moves ownership of the playback notification between
 * the app and MusicService. A count of zero gives the notification to the service, and the first
 * start takes it back. A broadcast receiver stamps the time of each Bluetooth ACL connection, and
 * isBluetoothJustConnected compares it with the current time. The service registers itself through
 * setMusicService so ownership is right from the moment it exists.
 */
package com.free.music;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import com.free.music.music.MusicService;

import unnamed.AnalyticsTracker;
import unnamed.RatingPrompt;

/**
 * Counts the visible activities and hands the playback notification to the service while none is
 * visible. It also remembers when a Bluetooth device last connected, so the service can ignore the
 * play command some devices send right after connecting.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * A play command within this time after a Bluetooth connection counts as sent by the device.
     */
    private static final long BLUETOOTH_CONNECT_WINDOW = 5000;

    /**
     * Started but not yet stopped activities; zero means nothing is visible.
     */
    private int activityCount;
    /**
     * Elapsed-realtime of the last Bluetooth connection; -1 until one happens.
     */
    private long bluetoothConnectedTime = -1;
    private MusicService musicService;

    /**
     * Any ACL-connected broadcast just records the time; the device itself is not examined.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
            // window check stays correct.
            bluetoothConnectedTime = SystemClock.elapsedRealtime();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        AnalyticsTracker.initTracker(this);
        RatingPrompt.trackLaunch(this);

        registerActivityLifecycleCallbacks(this);
        // Registered for the life of the application, so connections are seen even while no
        // activity is shown.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
    }

    public int getActivityCount() {
        return activityCount;
    }

    public boolean isBluetoothJustConnected() {
        // Example: a connection stamped at 10000 ms and a check at 14000 ms gives 4000 < 5000, so
        // true; at 15000 ms the difference equals the window and the result is false.
        return bluetoothConnectedTime != -1 && SystemClock.elapsedRealtime() - bluetoothConnectedTime < BLUETOOTH_CONNECT_WINDOW;
    }

    /**
     * Called by the service when it is created (with itself) and destroyed (with null).
     */
    public void setMusicService(MusicService musicService) {
        this.musicService = musicService;
        if (musicService != null) {
            // A service created while no activity is started owns the notification at once, since
            // no onActivityStopped will come to hand it over.
            musicService.setNotificationOwned(activityCount == 0);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityCount++;
        // The app is in front again: the service gives up its notification.
        if (activityCount == 1 && musicService != null) {
            musicService.setNotificationOwned(false);
            musicService.removeNotification();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Guarded so the count never goes negative, for example for a stop whose start was not
        // counted.
        if (activityCount > 0) {
            activityCount--;
        }
        // The last activity left: the service shows the notification.
        if (activityCount == 0 && musicService != null) {
            musicService.setNotificationOwned(true);
            musicService.loadNotificationArtwork(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

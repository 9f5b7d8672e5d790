// Stand-in for the Cast companion library's session handling (com.google.android.libraries.cast.companionlibrary) with one pretend receiver device; connect() and disconnect() do what picking the device in the cast dialog does.
package com.googles.android.gms.cast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastSession {

    public static final String DEVICE_NAME = "Living Room TV";
    private static final String SESSION_ID = "pretend-session";

    private static CastSession instance;

    private final List<CastListener> listeners = new CopyOnWriteArrayList<>();
    private boolean connected;

    public static synchronized CastSession getInstance() {
        if (instance == null) {
            instance = new CastSession();
        }
        return instance;
    }

    public void addCastListener(CastListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCastListener(CastListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The name of the connected device, null when none is.
     */
    public String getDeviceName() {
        return connected ? DEVICE_NAME : null;
    }

    public void connect() {
        if (connected) {
            return;
        }
        // Connects at once, with no device search or app launch.
        connected = true;
        ApplicationMetadata metadata = new ApplicationMetadata();
        for (CastListener listener : listeners) {
            listener.onApplicationConnected(metadata, SESSION_ID, true);
        }
        CastManager.getInstance().onConnected(metadata, SESSION_ID);
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        // Listeners first, so the app can read the remote position before the media stops.
        for (CastListener listener : listeners) {
            listener.onApplicationDisconnected();
        }
        CastManager.getInstance().onDisconnected();
    }

    /**
     * The app is done with casting: the device is let go.
     */
    public void release() {
        disconnect();
    }
}

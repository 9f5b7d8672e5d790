// Stand-in for the Cast companion library's VideoCastConsumerImpl (com.google.android.libraries.cast.companionlibrary): the events of CastManager, each doing nothing unless overridden.
package com.googles.android.gms.cast;

public class CastConsumer {

    public void onApplicationConnected(ApplicationMetadata applicationMetadata, String sessionId, boolean wasLaunched) {
    }

    public void onDisconnected() {
    }

    /**
     * The media loaded on the device played to its end.
     */
    public void onMediaCompleted() {
    }
}

// Stand-in for the Cast companion library's session listener (com.google.android.libraries.cast.companionlibrary): told when the pretend device connects and disconnects.
package com.googles.android.gms.cast;

public interface CastListener {

    void onApplicationConnected(ApplicationMetadata applicationMetadata, String sessionId, boolean wasLaunched);

    void onApplicationDisconnected();
}

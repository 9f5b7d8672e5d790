/*
 * Replaces Android's media scanner under Robolectric when a test config names this shadow. Every
 * path given to scanFile is re-read into MediaStoreProvider, and the listener hears once per path.
 */
package com.free.music;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.free.music.stub.MediaStoreProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The host's media scanner: each path is handed to the media-store stand-in, which re-reads the
 * file, and the callback hears of it as Android's scanner reports it.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = MediaStoreProvider.scanFile(context, new File(path));
            // The mime types are ignored. A null listener still lets every path be scanned, in
            // array order.
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}

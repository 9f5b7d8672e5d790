/*
 * Deletes a file on a granted SD-card tree by walking the document tree from the volume root down
 * to the file, one name at a time. removeFile first makes sure a tree uri is stored, if needed by
 * asking a StorageAccessRequester and blocking on lock until woken. It then reads the uri again
 * and deletes through DocumentFile.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

/**
 * Removes files on a secondary volume (SD card) that File.delete cannot, through the document tree
 * the user granted (its uri is saved as the "extSdUri" preference).
 */
public final class StorageAccess {

    /**
     * A background thread waits on this while the user is asked for access; the answer notifies it.
     */
    public static final Object lock = new Object();

    private StorageAccess() {
    }

    /**
     * Runs off the main thread. Without a granted tree, asks for one first when askAccess is set and
     * waits for the answer.
     */
    public static void removeFile(Context context, String path, boolean askAccess) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getString("extSdUri", null) == null && askAccess
                && context instanceof StorageAccessRequester) {
            // The request is made while holding lock. A notifier on another thread must take the
            // lock, which wait releases, so its notify cannot come before the wait starts.
            synchronized (lock) {
                ((StorageAccessRequester) context).requestStorageAccess(StorageAccessRequester.Reason.DELETE);
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt gives up without deleting anything.
                    return;
                }
            }
        }

        // Read again, since the answer may have stored a tree while this thread waited; with still
        // no tree, nothing is deleted.
        String treeUri = prefs.getString("extSdUri", null);
        if (treeUri != null) {
            DocumentFile file = findFile(context, Uri.parse(treeUri), path);
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * The granted tree is the root of a volume "/storage/XXXX-XXXX" (tree id "XXXX-XXXX:"): walks
     * the path below it.
     */
    private static DocumentFile findFile(Context context, Uri treeUri, String path) {
        // For example, tree id XXXX-XXXX: gives /storage/XXXX-XXXX/; a path on any other volume
        // returns null.
        String volume = "/storage/" + DocumentsContract.getTreeDocumentId(treeUri).split(":")[0] + "/";
        if (!path.startsWith(volume)) {
            return null;
        }

        DocumentFile file = DocumentFile.fromTreeUri(context, treeUri);
        // For /storage/XXXX-XXXX/Music/a.mp3, the names Music and then a.mp3 are looked up in
        // turn; a missing name ends the walk with null.
        for (String name : path.substring(volume.length()).split("/")) {
            if (file == null) {
                return null;
            }
            file = file.findFile(name);
        }
        return file;
    }

}

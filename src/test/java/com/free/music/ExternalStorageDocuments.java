/*
 * Every request goes through file(), which resolves a document id against the folder that mount
 * stored for its volume in this instance's map. query answers with a MatrixCursor in the caller's
 * projection, filling only the id and display-name columns and leaving the rest null. call deletes
 * a whole file tree, while the other ContentProvider methods do nothing.
 */
package com.free.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Android's external-storage documents provider: document ids "<volume>:<relative path>"
 * name files below the folder a volume is mounted on; answers child and name queries and deleteDocument.
 */
public class ExternalStorageDocuments extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private final Map<String, File> volumes = new HashMap<>();

    /** Registers the provider with volume "XXXX-XXXX" (the card at /storage/XXXX-XXXX) on folder. */
    public static void mount(String volume, File folder) {
        // setupContentProvider creates the provider, registers it under AUTHORITY and returns that
        // instance, so the volume goes into the map the registered provider reads.
        Robolectric.setupContentProvider(ExternalStorageDocuments.class, AUTHORITY).volumes.put(volume, folder);
    }

    private File file(String documentId) {
        // The limit of 2 means only the first colon splits: "XXXX-XXXX:Music/a.mp3" gives volume
        // XXXX-XXXX and path Music/a.mp3, and the root id "XXXX-XXXX:" gives an empty path, the
        // volume folder itself.
        String[] parts = documentId.split(":", 2);
        return new File(volumes.get(parts[0]), parts[1]);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    // content://AUTHORITY/tree/<tree id>/document/<document id>[/children]
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The segments are tree, tree id, document, document id and an optional children, so index
        // 3 is the document id and five segments mean a children query.
        List<String> segments = uri.getPathSegments();
        String id = segments.get(3);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (segments.size() == 5) {
            String[] names = file(id).list();
            for (int i = 0; names != null && i < names.length; i++) {
                // Child ids join with "/" except under a root id that already ends in a colon:
                // "XXXX-XXXX:" plus Music gives "XXXX-XXXX:Music", then "XXXX-XXXX:Music/a.mp3".
                // list() is null for a plain file or missing path, giving no rows.
                addRow(cursor, projection, (id.endsWith(":") ? id : id + "/") + names[i]);
            }
        } else if (file(id).exists()) {
            addRow(cursor, projection, id);
        }
        return cursor;
    }

    private void addRow(MatrixCursor cursor, String[] projection, String id) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (DocumentsContract.Document.COLUMN_DOCUMENT_ID.equals(projection[i])) {
                row[i] = id;
            } else if (DocumentsContract.Document.COLUMN_DISPLAY_NAME.equals(projection[i])) {
                row[i] = file(id).getName();
            }
        }
        cursor.addRow(row);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("android:deleteDocument".equals(method)) {
            Uri uri = extras.getParcelable("uri");
            // Only deleteDocument acts, on the URI passed in the extras; every call returns null.
            remove(file(DocumentsContract.getDocumentId(uri)));
        }
        return null;
    }

    private static void remove(File file) {
        // Contents go depth first, because a folder must be empty before delete succeeds. Any
        // failed delete throws, possibly after part of the tree is already gone.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            remove(children[i]);
        }
        if (!file.delete()) {
            throw new IllegalStateException("Failed to delete " + file);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

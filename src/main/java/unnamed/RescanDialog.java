/*
 * Gathers file paths on a background executor, then starts the media scanner with them from the
 * main looper and counts the per-file callbacks to drive a progress message. When the count
 * reaches the number of paths, or at once when there are none, the dialog closes and the
 * listener's onRescan runs. Every UI change goes through handler, so it happens on the main thread
 * whatever thread the scanner reports on.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rescans the music folders (the Music folder and every folder the media store has songs in) with
 * the media scanner, showing the progress. Once every file is scanned the listener reloads.
 */
public class RescanDialog extends AlertDialog {

    /**
     * Runs on the main thread once every path has been reported, unless the owning activity is
     * finishing.
     */
    public interface OnRescanListener {

        void onRescan();

    }

    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".aac", ".ogg", ".oga", ".flac",
            ".wav", ".wma", ".opus", ".amr", ".mid", ".midi", ".3gp", ".mka"};

    /**
     * Bound to the main looper so the background result and the scanner callbacks are handled
     * where views can be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRescanListener listener;
    /**
     * Set on the first onStart, so showing the dialog again after Hide does not start a second
     * scan.
     */
    private boolean started;

    public RescanDialog(Context context) {
        super(context);
        setTitle(R.string.rescan);
        setMessage(context.getString(R.string.scanning));
        // Hiding the dialog leaves the scan running; the reload still follows.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.hide), (OnClickListener) null);
    }

    public void setOnRescanListener(OnRescanListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (started) {
            return;
        }
        started = true;
        // The application context stays valid after the dialog is dismissed, which the file walk
        // and the scan may outlast.
        final Context appContext = getContext().getApplicationContext();
        ThreadPools.newThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String[] paths = collectPaths(appContext);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scan(appContext, paths);
                    }
                });
            }
        });
    }

    private void scan(Context context, final String[] paths) {
        // With nothing to scan no callback would ever come, so finishing at once still lets the
        // listener reload.
        if (paths.length == 0) {
            onFinished();
            return;
        }
        final AtomicInteger scanned = new AtomicInteger();
        // The scanner reports each file on its own thread.
        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // Counted on the scanner's thread so each callback gets its own number. For
                // example, with 3 paths the callbacks get 1, 2 and 3: the first two update the
                // message and the third finishes.
                final int count = scanned.incrementAndGet();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (count >= paths.length) {
                            onFinished();
                        } else if (isShowing()) {
                            setMessage(getContext().getString(R.string.scanning_progress, count, paths.length));
                        }
                    }
                });
            }
        });
    }

    private void onFinished() {
        if (isShowing()) {
            dismiss();
        }
        Activity owner = getOwnerActivity();
        // owner is null when the dialog was made without an owner activity; the reload then still
        // runs.
        if (listener != null && (owner == null || !owner.isFinishing())) {
            listener.onRescan();
        }
    }

    // The songs the media store knows (gone files drop out when scanned) and the audio files in
    // their folders and in the Music folder.
    private static String[] collectPaths(Context context) {
        // The LinkedHashSet drops a path found both by the query and by the folder walk, and keeps
        // the order in which paths were first seen.
        Set<String> paths = new LinkedHashSet<>();
        Set<File> folders = new LinkedHashSet<>();
        // A failing query is logged and skipped, so the Music folder walk still runs.
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(0);
                        if (path != null) {
                            paths.add(path);
                            File parent = new File(path).getParentFile();
                            if (parent != null) {
                                folders.add(parent);
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            AppLog.logException(e);
        }
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        List<File> found = new ArrayList<>();
        if (music != null) {
            // Music is walked with its subfolders, while each song folder is walked one level
            // only.
            listAudioFiles(music, found, true);
        }
        for (File folder : folders) {
            listAudioFiles(folder, found, false);
        }
        for (File file : found) {
            paths.add(file.getAbsolutePath());
        }
        return paths.toArray(new String[paths.size()]);
    }

    private static void listAudioFiles(File folder, List<File> out, boolean recursive) {
        File[] files = folder.listFiles();
        // listFiles returns null for a missing or unreadable folder, which then adds nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Hidden folders, whose names start with a dot, are not entered.
                if (recursive && !file.getName().startsWith(".")) {
                    listAudioFiles(file, out, true);
                }
            } else if (isAudioFile(file.getName())) {
                out.add(file);
            }
        }
    }

    private static boolean isAudioFile(String name) {
        // Locale.US keeps the lower-casing the same whatever the device language; for example,
        // SONG.MP3 matches .mp3.
        String lower = name.toLowerCase(Locale.US);
        for (String extension : AUDIO_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}

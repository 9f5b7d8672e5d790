/*
 * Base for tag-editing screens: it sets the title, removes the window background after the
 * fullscreen layout, turns off casting and closes on Up. Subclasses save by calling applyTag for
 * each field, then scanFiles off the main thread so the media store rereads the files, then
 * finishSaved, which reloads the playback queue and returns RESULT_OK.
 */
package com.free.music;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;
import android.view.Window;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.util.concurrent.CountDownLatch;

import unnamed.PlayerControls;
import unnamed.R;

public abstract class TagActivity extends MusicActivity {

    protected FloatingActionButton fab;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(R.string.edit_tags);
    }

    @Override
    protected final void applyFullscreenLayout() {
        super.applyFullscreenLayout();
        Window window = getWindow();
        if (window != null) window.setBackgroundDrawable(null);
    }

    @Override
    protected boolean isCastAvailable() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so no menu item reaches the superclass handler.
        return true;
    }

    protected final void showSaveButton() {
        if (fab != null) fab.show();
    }

    protected final void hideSaveButton() {
        if (fab != null) fab.hide();
    }

    /**
     * Has the media store re-read the files and waits until it has (called off the main thread).
     */
    protected final void scanFiles(String... paths) throws InterruptedException {
        // One count per path; each scan-completed callback counts down once, so await returns
        // after every path has been reported. With no paths the latch starts at zero and await
        // returns at once.
        final CountDownLatch scanned = new CountDownLatch(paths.length);
        MediaScannerConnection.scanFile(getApplicationContext(), paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                scanned.countDown();
            }
        });
        scanned.await();
    }

    /**
     * After the files are written and re-read by the media store: the queue picks up the new tags
     * and the list that opened this screen reloads.
     */
    protected final void finishSaved() {
        PlayerControls musicService = getMusicService();
        if (musicService != null) {
            musicService.reloadQueueSongs();
        }
        setResult(RESULT_OK);
        finish();
    }

    protected final void applyTag(Tag tags, FieldKey key, String newValue) throws FieldDataInvalidException {
        // Existing fields are overwritten; missing ones are added.
        if (tags.hasField(key)) {
            tags.setField(key, newValue);
        } else {
            tags.addField(key, newValue);
        }
    }
}

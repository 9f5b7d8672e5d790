/*
 * Reads one song's tags on a worker thread to fill the title, artist and album fields, then writes
 * edited values back to the file. Watchers are attached only after the fields are filled, so
 * loading does not reveal the save button. save reads the trimmed fields, applies all three to the
 * tag, commits, passes the path to scanFiles and calls finishSaved. A failure while reading or
 * saving ends in an error toast, and a failed save shows the button again.
 */
package com.free.music;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.free.music.model.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.IOException;

import unnamed.DeviceUtils;
import unnamed.R;
import unnamed.ThreadPools;

/**
 * Edits the title, artist and album stored in one song's file (extra "song").
 */
public class TagSongActivity extends TagActivity {

    private Song song;
    private EditText titleEdit, artistEdit, albumEdit;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        setContentView(R.layout.tag_song);
        song = (Song) DeviceUtils.getParcelableFromBundle(getIntent(), "song");

        titleEdit = (EditText) findViewById(R.id.edit_title);
        artistEdit = (EditText) findViewById(R.id.edit_artist);
        albumEdit = (EditText) findViewById(R.id.edit_album);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // The save button shows once a field is edited.
        hideSaveButton();

        new AsyncTask<Void, Void, Tag>() {
            // Holds the failure from doInBackground for onPostExecute, since the task's result
            // type is the Tag itself.
            private Throwable error;

            @Override
            protected Tag doInBackground(Void... params) {
                try {
                    // getTagOrCreateDefault returns a new tag when the file has none, without
                    // attaching it to the file; here the tag is only read to fill the form.
                    return AudioFileIO.read(new File(song.path)).getTagOrCreateDefault();
                } catch (Throwable e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Tag tag) {
                // A null tag means reading failed. The fields stay empty and, with no watchers
                // attached, the save button stays hidden.
                if (tag == null) {
                    DeviceUtils.showErrorToast(TagSongActivity.this, R.string.operation_failed, error, true);
                    return;
                }
                titleEdit.setText(tag.getFirst(FieldKey.TITLE));
                artistEdit.setText(tag.getFirst(FieldKey.ARTIST));
                albumEdit.setText(tag.getFirst(FieldKey.ALBUM));

                // One watcher serves all three fields; any change to any of them shows the save
                // button.
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        showSaveButton();
                    }
                };
                // Attached after setText, so filling the fields does not count as an edit.
                titleEdit.addTextChangedListener(watcher);
                artistEdit.addTextChangedListener(watcher);
                albumEdit.addTextChangedListener(watcher);
            }
        }.executeOnExecutor(ThreadPools.newThreadExecutor);
    }

    private void save() {
        // Hidden while saving, so a second tap cannot start a second save.
        hideSaveButton();
        // Read on the main thread before the task starts, because views must not be touched from
        // the worker.
        final String title = titleEdit.getText().toString().trim();
        final String artist = artistEdit.getText().toString().trim();
        final String album = albumEdit.getText().toString().trim();

        new AsyncTask<Void, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(Void... params) {
                try {
                    File file = new File(song.path);
                    // Checked before reading, so an unwritable file fails with a message naming
                    // its path before any tag work is done.
                    if (!file.canWrite()) {
                        throw new IOException("Cannot write " + song.path);
                    }
                    AudioFile audioFile = AudioFileIO.read(file);
                    // Unlike the read in initContent, this variant attaches a new tag to the file
                    // when it has none, so commit has a tag to write.
                    Tag tag = audioFile.getTagOrCreateAndSetDefault();
                    // All three fields go to applyTag, edited or not.
                    applyTag(tag, FieldKey.TITLE, title);
                    applyTag(tag, FieldKey.ARTIST, artist);
                    applyTag(tag, FieldKey.ALBUM, album);
                    audioFile.commit();
                    // Called after commit, so scanFiles sees the written tags.
                    scanFiles(file.getAbsolutePath());
                    return null;
                } catch (Throwable e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Throwable error) {
                // Shows the error and restores the save button for another try.
                if (error != null) {
                    DeviceUtils.showErrorToast(TagSongActivity.this, R.string.operation_failed, error, true);
                    showSaveButton();
                    return;
                }
                finishSaved();
            }
        }.executeOnExecutor(ThreadPools.newThreadExecutor);
    }
}

/*
 * Rewrites artist tags in the audio files of one artist. initContent reads the artist from the
 * intent, fills the edit box and keeps the save button hidden until the text changes. save runs on
 * a worker thread: it sets ARTIST in every song's tag, changes ALBUM_ARTIST only where it equalled
 * the old name, commits the files and passes their paths to scanFiles. A failure shows an error
 * toast and brings the save button back; success calls finishSaved.
 */
package com.free.music;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.free.music.model.Artist;
import com.free.music.model.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AlbumResolver;
import unnamed.DeviceUtils;
import unnamed.R;
import unnamed.ThreadPools;

/**
 * Renames an artist (extra "artist") in every file of that artist.
 */
public class TagArtistActivity extends TagActivity {

    private Artist artist;
    private EditText artistEdit;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        setContentView(R.layout.tag_artist);
        artist = (Artist) DeviceUtils.getParcelableFromBundle(getIntent(), "artist");

        artistEdit = (EditText) findViewById(R.id.edit_artist);
        // The placeholder "<unknown>" appears as an empty field, not as literal text.
        artistEdit.setText("<unknown>".equals(artist.name) ? "" : artist.name);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // The save button shows once the name is edited.
        hideSaveButton();
        // Added after setText, so filling the field does not reveal the save button; any later
        // edit does, even one back to the old name.
        artistEdit.addTextChangedListener(new TextWatcher() {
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
        });
    }

    private void save() {
        // Hidden while saving, so a second tap cannot start a second save.
        hideSaveButton();
        // Read and trimmed on the main thread before the task starts, because views must not be
        // touched from the worker.
        final String name = artistEdit.getText().toString().trim();

        new AsyncTask<Void, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(Void... params) {
                try {
                    // Every file is read and checked first, so one that fails leaves all unchanged.
                    List<AudioFile> files = new ArrayList<>();
                    for (Song song : AlbumResolver.getArtistSongs(TagArtistActivity.this, artist)) {
                        File file = new File(song.path);
                        // An unwritable file aborts the whole save before any file is committed.
                        if (!file.canWrite()) {
                            throw new IOException("Cannot write " + song.path);
                        }
                        AudioFile audioFile = AudioFileIO.read(file);
                        Tag tag = audioFile.getTagOrCreateAndSetDefault();
                        // Only an exact match with the old name is replaced, so albums credited to
                        // a different album artist keep that credit.
                        if (TextUtils.equals(tag.getFirst(FieldKey.ALBUM_ARTIST), artist.name)) {
                            applyTag(tag, FieldKey.ALBUM_ARTIST, name);
                        }
                        applyTag(tag, FieldKey.ARTIST, name);
                        files.add(audioFile);
                    }
                    // Files are written back in the order they were read.
                    for (AudioFile audioFile : files) {
                        audioFile.commit();
                    }
                    // Collects absolute paths so scanFiles covers exactly the files that were
                    // committed.
                    String[] paths = new String[files.size()];
                    for (int i = 0; i < paths.length; i++) {
                        paths[i] = files.get(i).getFile().getAbsolutePath();
                    }
                    scanFiles(paths);
                    return null;
                } catch (Throwable e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Throwable error) {
                // Shows the error and restores the save button so the user can retry.
                if (error != null) {
                    DeviceUtils.showErrorToast(TagArtistActivity.this, R.string.operation_failed, error, true);
                    showSaveButton();
                    return;
                }
                finishSaved();
            }
        }.executeOnExecutor(ThreadPools.newThreadExecutor);
    }
}

/*
 * Shows one album on top of DetailActivity. onCreateContent reads the album from the intent and
 * closes the screen when there is none. bindHeader fills the shared header and starts the art
 * load. loadSongs, which DetailActivity calls on every start, runs a background album-songs task
 * and passes its list to setSongs.
 */
package com.free.music;

import android.os.Bundle;

import com.free.music.model.Album;
import com.free.music.model.Song;

import java.util.List;

import unnamed.DeviceUtils;
import unnamed.MediaLoaders;
import unnamed.R;
import unnamed.ThreadPools;

/**
 * One album (extra "album"): its art, name, artist and songs, in the stored album sort.
 */
public class AlbumActivity extends DetailActivity {

    private Album album;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        album = (Album) DeviceUtils.getParcelableFromBundle(getIntent(), "album");
        // Every later step reads album, so a missing extra closes the screen; DetailActivity
        // checks isFinishing before it titles, binds or loads.
        if (album == null) {
            finish();
        } else {
            setupSongList();
        }
    }

    @Override
    protected boolean bindHeader() {
        titleView.setText(album.name);
        // The "<unknown>" artist marker is shown as the localized unknown-artist text instead of
        // the raw marker.
        subtitleView.setText("<unknown>".equals(album.artist) ? getString(R.string.unknown_artist) : album.artist);
        countView.setText("");
        infoView.setText("");
        artworkLoader.loadAlbum(album, null, artworkView, R.drawable.img_album, false, false);
        // True tells DetailActivity that the art arrives later, so the shared-element enter
        // transition waits until onFirstLoad after the first song load.
        return true;
    }

    @Override
    protected String getPlaylistName() {
        return album == null ? "" : album.name;
    }

    @Override
    protected String getTransitionName() {
        // Built from the album id, so each album has its own transition name; it is only called
        // after album was found non-null.
        return "shared_album_image_" + album.id;
    }

    @Override
    protected int getHeaderLayoutRes() {
        return R.layout.content_header;
    }

    @Override
    public void loadSongs() {
        new MediaLoaders.AlbumSongsTask(this, album, 9) {
            @Override
            public void onSongsLoaded(List<Song> songs) {
                setSongs(songs);
            }
        }.executeOnExecutor(ThreadPools.newThreadExecutor);
    }
}

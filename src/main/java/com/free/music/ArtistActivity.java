/*
 * Shows one artist on top of DetailActivity. onCreateContent reads the artist from the intent and
 * finishes without one. bindHeader fills the header with the name, album count and picture.
 * loadSongs runs a background artist-songs task on each start and passes the result to setSongs,
 * which refreshes the list and count.
 */
package com.free.music;

import android.os.Bundle;

import com.free.music.model.Artist;
import com.free.music.model.Song;

import java.util.List;

import unnamed.DeviceUtils;
import unnamed.MediaLoaders;
import unnamed.R;
import unnamed.SongCountFormatter;
import unnamed.ThreadPools;

/**
 * One artist (extra "artist"): the artist's picture, name, album count and songs.
 */
public class ArtistActivity extends DetailActivity {

    private Artist artist;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        artist = (Artist) DeviceUtils.getParcelableFromBundle(getIntent(), "artist");
        // Without an artist every header and load step would dereference null, so the screen
        // closes; DetailActivity skips its remaining setup once isFinishing() is true.
        if (artist == null) {
            finish();
        } else {
            setupSongList();
        }
    }

    @Override
    protected boolean bindHeader() {
        // An artist stored as "<unknown>" is titled with the localized unknown-artist string
        // instead.
        titleView.setText("<unknown>".equals(artist.name) ? getString(R.string.unknown_artist) : artist.name);
        // The subtitle holds the artist's album count, formatted from resources.
        subtitleView.setText(SongCountFormatter.formatAlbumCount(getResources(), artist.albumCount));
        countView.setText("");
        infoView.setText("");
        artworkLoader.loadArtist(artist, null, artworkView, R.drawable.img_artist, false, false);
        // Returning true makes DetailActivity postpone the enter transition until the first load,
        // because the picture is loaded asynchronously into artworkView.
        return true;
    }

    @Override
    protected String getPlaylistName() {
        return artist == null ? "" : artist.name;
    }

    @Override
    protected String getTransitionName() {
        return "shared_artist_image_" + artist.id;
    }

    @Override
    protected int getHeaderLayoutRes() {
        return R.layout.content_header;
    }

    @Override
    public void loadSongs() {
        new MediaLoaders.ArtistSongsTask(this, artist, 9) {
            @Override
            public void onSongsLoaded(List<Song> songs) {
                setSongs(songs);
            }
        }.executeOnExecutor(ThreadPools.newThreadExecutor);
    }
}

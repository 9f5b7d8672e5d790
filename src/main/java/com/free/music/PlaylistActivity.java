/*
 * Fills DetailActivity's header and song list for the playlist passed in the intent, and finishes
 * at once when that extra is missing. The header shows a tinted playlist icon, the name and the
 * song count. loadSongs fetches the playlist's songs on a worker thread and hands them to
 * setSongs.
 */
package com.free.music;

import android.os.Bundle;

import com.free.music.model.Playlist;
import com.free.music.model.Song;

import java.util.List;

import unnamed.DeviceUtils;
import unnamed.MediaLoaders;
import unnamed.R;
import unnamed.SongCountFormatter;
import unnamed.ThreadPools;

/**
 * One user playlist (extra "playlist"): its name, song count and songs.
 */
public class PlaylistActivity extends DetailActivity {

    private Playlist playlist;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        playlist = (Playlist) DeviceUtils.getParcelableFromBundle(getIntent(), "playlist");
        // Finishing without calling setupSongList means no song list is set up for a missing
        // playlist.
        if (playlist == null) {
            finish();
        } else {
            setupSongList();
        }
    }

    @Override
    protected boolean bindHeader() {
        // A tinted playlist icon stands in for artwork, coloured with the theme's secondary light
        // text color.
        artworkView.setImageDrawable(DeviceUtils.getTintedDrawable(this, R.drawable.ve_playlist, DeviceUtils.getThemeAttrValue(this, R.attr.lightTextSecondary)));
        titleView.setText(playlist.name);
        subtitleView.setText(getString(R.string.tracks));
        countView.setText(SongCountFormatter.formatSongCount(getResources(), playlist.songCount));
        infoView.setText("");
        return false;
    }

    @Override
    protected String getPlaylistName() {
        // Returns an empty name when the playlist extra was missing.
        return playlist == null ? "" : playlist.name;
    }

    @Override
    protected String getTransitionName() {
        return "shared_playlist_image_" + playlist.id;
    }

    @Override
    protected int getHeaderLayoutRes() {
        return R.layout.content_header_mini;
    }

    @Override
    public void loadSongs() {
        // The loader's onSongsLoaded passes its result straight to setSongs; the task runs on the
        // shared new-thread executor.
        new MediaLoaders.PlaylistSongsTask(this, playlist, 9) {
            @Override
            public void onSongsLoaded(List<Song> songs) {
                setSongs(songs);
            }
        }.executeOnExecutor(ThreadPools.newThreadExecutor);
    }
}

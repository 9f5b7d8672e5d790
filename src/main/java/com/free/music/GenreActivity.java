/*
 * Shows one genre on top of DetailActivity. onCreateContent reads the genre extra and finishes
 * without one. bindHeader sets a tinted genre icon along with the name, album count and total
 * duration, using the smaller header layout. loadSongs runs a background genre-songs task on each
 * start and hands the list to setSongs.
 */
package com.free.music;

import android.os.Bundle;

import com.free.music.model.Genre;
import com.free.music.model.Song;

import java.util.List;

import unnamed.DeviceUtils;
import unnamed.MediaLoaders;
import unnamed.R;
import unnamed.SongCountFormatter;
import unnamed.ThreadPools;

/**
 * One genre (extra "genre"): its name, album count, total duration and songs.
 */
public class GenreActivity extends DetailActivity {

    private Genre genre;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        genre = (Genre) DeviceUtils.getParcelableFromBundle(getIntent(), "genre");
        // Without the extra the screen closes, and DetailActivity skips binding and loading once
        // isFinishing() is true.
        if (genre == null) {
            finish();
        } else {
            setupSongList();
        }
    }

    @Override
    protected boolean bindHeader() {
        // The genre gets a tinted built-in icon instead of loaded art, so it is ready at once.
        artworkView.setImageDrawable(DeviceUtils.getTintedDrawable(this, R.drawable.ve_genre_mini, DeviceUtils.getThemeAttrValue(this, R.attr.lightTextSecondary)));
        titleView.setText(genre.name);
        subtitleView.setText(SongCountFormatter.formatAlbumCount(getResources(), genre.albumCount));
        countView.setText("");
        // The info line shows the genre's total duration formatted by DeviceUtils.
        infoView.setText(DeviceUtils.formatDuration(genre.duration));
        // False because the icon is already set, so the enter transition is not postponed.
        return false;
    }

    @Override
    protected String getPlaylistName() {
        return genre == null ? "" : genre.name;
    }

    @Override
    protected String getTransitionName() {
        return "shared_genre_image_" + genre.id;
    }

    @Override
    protected int getHeaderLayoutRes() {
        // Genres use the smaller header layout, whose views must still carry the ids
        // DetailActivity looks up.
        return R.layout.content_header_mini;
    }

    @Override
    public void loadSongs() {
        new MediaLoaders.GenreSongsTask(this, genre, 9) {
            @Override
            public void onSongsLoaded(List<Song> songs) {
                // Each start replaces the list and recounts the songs.
                setSongs(songs);
            }
        }.executeOnExecutor(ThreadPools.newThreadExecutor);
    }
}

/*
 * Lists every song from AlbumResolver.getSongs and lets AbsSongFragment show letter sections only
 * when the "songSort" preference is 0. Loading and display come from the parent.
 */
package com.free.music.fragment;

import android.preference.PreferenceManager;

import com.free.music.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlbumResolver;

/**
 * All songs, in the order of the "songSort" preference.
 */
public class SongFragment extends AbsSongFragment {

    @Override
    protected List<Song> loadSongs() {
        // Returns an empty list when detached, so the parent never receives null.
        return getActivity() != null ? AlbumResolver.getSongs(getActivity()) : new ArrayList<Song>();
    }

    /**
     * A missing preference reads as 0, so a new install gets true; a detached fragment gets false.
     */
    @Override
    protected boolean hasSortOption() {
        // Letters in the fast scroller only make sense for the title order (songSort 0).
        return getActivity() != null
                && PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("songSort", 0) == 0;
    }
}

/*
 * Lists recently added songs from the content resolver through SongQuery, giving an empty list
 * when detached and its own empty-list text.
 */
package com.free.music.fragment;

import com.free.music.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.R;
import unnamed.SongQuery;

public class NewlyAddedFragment extends AbsSongFragment {

    @Override
    protected List<Song> loadSongs() {
        if (getActivity() != null)
            return SongQuery.getRecentlyAdded(getActivity().getContentResolver());

        return new ArrayList<>();
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.no_newly_added;
    }
}

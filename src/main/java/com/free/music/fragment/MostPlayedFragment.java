/*
 * Lists the most-played songs by handing the content resolver and a play-history database helper
 * to SongQuery.getTopTracks, returning an empty list when detached.
 */
package com.free.music.fragment;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.free.music.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.DatabaseHelper;
import unnamed.R;
import unnamed.SongQuery;

public class MostPlayedFragment extends AbsSongFragment {

    private SQLiteOpenHelper historyDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is opened here and closed in onDestroy; loadSongs uses it in between.
        historyDb = new DatabaseHelper(getActivity());
    }

    @Override
    public void onDestroy() {
        if (historyDb != null)
            historyDb.close();

        super.onDestroy();
    }

    @Override
    protected List<Song> loadSongs() {
        if (getActivity() != null)
            return SongQuery.getTopTracks(getActivity().getContentResolver(), historyDb);

        return new ArrayList<>();
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.no_history;
    }
}

/*
 * Lists the play history by passing SongQuery.getPlayHistory a database helper that is opened in
 * onCreate and closed in onDestroy. The helper therefore stays open for the fragment's whole life,
 * across view rebuilds. Loading and display come from AbsSongFragment.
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

/**
 * The play history, most recent first.
 */
public class RecentPlayedFragment extends AbsSongFragment {

    private SQLiteOpenHelper historyDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        historyDb = new DatabaseHelper(getActivity());
    }

    @Override
    public void onDestroy() {
        // Null when onCreate did not run to the end; closing is skipped in that case.
        if (historyDb != null)
            historyDb.close();

        super.onDestroy();
    }

    @Override
    protected List<Song> loadSongs() {
        // Returns an empty list rather than null when detached, so callers can always use the
        // result.
        if (getActivity() != null)
            return SongQuery.getPlayHistory(getActivity().getContentResolver(), historyDb);

        return new ArrayList<>();
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.no_history;
    }
}

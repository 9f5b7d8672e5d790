/*
 * Builds a detail screen: initContent sets the layout, lets the subclass create its views and read
 * its extra, then sets the title and transition name and binds the header. onStart calls loadSongs
 * each time, and the subclass passes the result to setSongs, which fills the adapter and updates
 * the count. On the first load the postponed enter transition is released. Playback callbacks from
 * MusicActivity update playingSongId and playbackState, which the adapter reads to mark the
 * playing row. Removal or deletion from the list goes through removeSongs, and every change in
 * list size shows or hides the shuffle button.
 */
package com.free.music;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.music.model.Song;
import com.free.music.view.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.DeviceUtils;
import unnamed.PlaybackHelper;
import unnamed.PlaybackModeUtils;
import unnamed.PlayerControls;
import unnamed.QueueChange;
import unnamed.R;
import unnamed.RatingPrompt;
import unnamed.SongCountFormatter;
import unnamed.SongListAdapter;
import unnamed.SongListChange;
import unnamed.SongSelectionCallback;

/**
 * A screen with a header (art, title, subtitle, count, info), a song list and a shuffle button.
 * Subclasses bind the header and load the songs; the album, artist and genre screens show them
 * through {@link #setupSongList()}.
 */
public abstract class DetailActivity extends MusicActivity {

    protected RecyclerView recyclerView;
    protected ImageView artworkView;
    protected TextView titleView;
    protected TextView subtitleView;
    protected TextView countView;
    protected TextView infoView;

    // The header view, inflated from getHeaderLayoutRes().
    protected View headerView;
    // Inflates the list rows.
    protected LayoutInflater inflater;
    // Id of the playing song, -1 for none.
    protected long playingSongId = -1;
    // Playback state of the service.
    protected PlaybackModeUtils playbackState = PlaybackModeUtils.STATE_NONE;

    /**
     * Created in setupSongList; null before that, which hasSongs and refreshAdapter allow for.
     */
    protected SongListAdapter songAdapter;
    private FloatingActionButton shuffleButton;
    /**
     * False until the first setSongs, which then calls onFirstLoad instead of onSongsChanged.
     */
    private boolean loaded;

    @Override
    protected final void initContent(Bundle savedInstanceState) {
        // The order matters: the views must exist before onCreateContent finds them, and the
        // subclass must have read its extra before the title, transition name and header are used.
        setContentView(R.layout.detail);
        onCreateContent(savedInstanceState);
        // A subclass finishes in onCreateContent when its extra is missing.
        if (!isFinishing()) {
            setTitle(getPlaylistName());
            ViewCompat.setTransitionName(artworkView, getTransitionName());
            // Art that arrives later holds the shared-element transition until the first load.
            if (bindHeader()) {
                supportPostponeEnterTransition();
            }
        }
    }

    /**
     * Subclasses call this first and read their extra afterwards, because bindHeader and
     * setupSongList use the views found here.
     */
    protected void onCreateContent(Bundle savedInstanceState) {
        inflater = LayoutInflater.from(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The header is inflated against its container for layout params but not attached;
        // setupSongList attaches it.
        headerView = inflater.inflate(getHeaderLayoutRes(), (ViewGroup) findViewById(R.id.header), false);
        artworkView = (ImageView) headerView.findViewById(R.id.image);
        titleView = (TextView) headerView.findViewById(R.id.title);
        subtitleView = (TextView) headerView.findViewById(R.id.subtitle);
        countView = (TextView) headerView.findViewById(R.id.count);
        infoView = (TextView) headerView.findViewById(R.id.info);

        shuffleButton = (FloatingActionButton) findViewById(R.id.fab);
        shuffleButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ve_shuffle, getTheme()));
        shuffleButton.setContentDescription(getText(R.string.shuffle));
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shuffle works on whatever the adapter currently holds.
                playShuffled();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloaded on every start, so edits and deletions made elsewhere show up.
        if (!isFinishing()) {
            loadSongs();
        }
    }

    protected void setupRecyclerView(RecyclerView recyclerView) {
        // Every call installs a new linear layout manager and attaches the fast scroller to this
        // list.
        recyclerView.setLayoutManager(DeviceUtils.createLinearLayoutManager(this));
        FastScroller fastScroller = (FastScroller) findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
    }

    /**
     * Header above the list and plain song rows; removed or deleted songs leave the list.
     */
    protected void setupSongList() {
        ((ViewGroup) findViewById(R.id.header)).addView(headerView);
        // The adapter starts empty; setSongs fills it after loadSongs returns.
        songAdapter = new SongListAdapter(this, new ArrayList<Song>(), new SongSelectionCallback(this) {
            @Override
            protected void onSelectionChanged() {
                refreshAdapter();
            }

            @Override
            protected void onSelectionDeleted(List<Song> songs) {
                removeSongs(songs);
            }
        }) {
            @Override
            public boolean isSongPlaying(Song song) {
                // A paused song still counts as playing, because only the stopped state is
                // excluded.
                return playingSongId == song.id && playbackState != PlaybackModeUtils.STATE_STOPPED;
            }

            @Override
            public void onSongRemoved(Song song) {
                // A single-row removal goes through the same path as deleting a selection.
                removeSongs(Collections.singletonList(song));
            }

            @Override
            public boolean isPlaybackActive() {
                return PlaybackModeUtils.isPlayingState(playbackState);
            }
        };
        setupRecyclerView(recyclerView);
        recyclerView.setAdapter(songAdapter);
    }

    /**
     * Shows songs loaded for the list made by setupSongList().
     */
    @SuppressWarnings("unchecked")
    protected void setSongs(List<Song> songs) {
        // The adapter gets its own copy, so removeSongs can change the adapter's list in place
        // without touching the loader's list.
        songAdapter.setItems(new ArrayList<>(songs));
        countView.setText(SongCountFormatter.formatSongCount(getResources(), songs.size()));
        songAdapter.notifyDataSetChanged();
        // Example: the first load releases the postponed transition; later loads from onStart only
        // update the shuffle button.
        if (!loaded) {
            loaded = true;
            onFirstLoad();
        } else {
            onSongsChanged();
        }
    }

    @SuppressWarnings("unchecked")
    private void removeSongs(List<Song> songs) {
        List<Song> items = songAdapter.getItems();
        // removeAll matches by Song.equals and drops every equal entry, so duplicates go too.
        items.removeAll(songs);
        countView.setText(SongCountFormatter.formatSongCount(getResources(), items.size()));
        songAdapter.notifyDataSetChanged();
        onSongsChanged();
    }

    @SuppressWarnings("unchecked")
    protected boolean hasSongs() {
        return songAdapter != null && songAdapter.getItemCount() > 0;
    }

    @SuppressWarnings("unchecked")
    protected void playShuffled() {
        // A copy, so shuffling does not reorder the rows on screen.
        List<Song> songList = new ArrayList<>(songAdapter.getItems());
        PlayerControls musicService = getMusicService();
        // Does nothing for an empty list or when no service is connected.
        if (songList.size() > 0 && musicService != null) {
            // The original order is kept as ids, so turning shuffle off restores it.
            musicService.setShuffleOrder(PlaybackHelper.toIds(songList));
            Collections.shuffle(songList);
            // The service receives the shuffled copy as its new queue.
            musicService.setQueueAt(songList, 0, true);
            RatingPrompt.showRatePromptIfNeeded(this);
        }
    }

    protected void refreshAdapter() {
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the header views; true when its art arrives later.
     */
    protected abstract boolean bindHeader();

    protected abstract String getPlaylistName();

    protected abstract String getTransitionName();

    protected abstract int getHeaderLayoutRes();

    public abstract void loadSongs();

    /**
     * The database that holds favorites and play history.
     */
    protected SQLiteOpenHelper buildSelection() {
        // Returns the activity's getDatabase() unchanged.
        return getDatabase();
    }

    protected void onFirstLoad() {
        // Releases the transition postponed in initContent; the call is harmless when nothing was
        // postponed.
        supportStartPostponedEnterTransition();
        onSongsChanged();
    }

    protected void onSongsChanged() {
        // The button is shown only while the adapter has rows.
        if (hasSongs()) {
            shuffleButton.show();
        } else {
            shuffleButton.hide();
        }
    }

    @Override
    public void onSongListChanged(SongListChange change) {
        super.onSongListChanged(change);
        // A change with no song sets -1, so no row matches a real song id.
        playingSongId = change.song != null ? change.song.id : -1;
        refreshAdapter();
    }

    @Override
    public void onQueueChanged(QueueChange change) {
        super.onQueueChanged(change);
        // Progress ticks repeat the state; only a new state redraws the rows.
        if (!PlaybackModeUtils.isSame(playbackState, change.state)) {
            playbackState = change.state;
            refreshAdapter();
        }
    }
}

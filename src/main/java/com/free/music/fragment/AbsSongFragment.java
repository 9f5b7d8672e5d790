/*
 * Base for song-list pages. onCreateView builds the list and adapter and, if the service is
 * already bound, takes the playing song and state from it. onResume and onPageVisible call reload,
 * which runs the subclass's loadSongs on a worker thread, cancels any earlier load still running,
 * and applies the result on the main thread. onSongListChanged and onQueueChanged keep
 * playingSongId and playbackState, which the adapter reads to mark the playing row. Deletions from
 * the selection callback or from a row's menu shrink the list through removeSongs and removeSong.
 */
package com.free.music.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.free.music.MusicActivity;
import com.free.music.model.Song;
import com.free.music.view.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.DeviceUtils;
import unnamed.MediaComparators;
import unnamed.PlaybackHelper;
import unnamed.PlaybackModeUtils;
import unnamed.PlayerControls;
import unnamed.QueueChange;
import unnamed.R;
import unnamed.RatingPrompt;
import unnamed.Reloadable;
import unnamed.SectionProvider;
import unnamed.SongListAdapter;
import unnamed.SongListChange;
import unnamed.SongSelectionCallback;
import unnamed.ThreadPools;

/**
 * A page that lists songs: loads them in the background, marks the playing one, plays them
 * shuffled and lets the user select several. Subclasses say which songs through loadSongs().
 */
public abstract class AbsSongFragment extends Fragment implements Reloadable {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private SongAdapter adapter;
    private SongSelectionCallback selectionCallback;
    /**
     * The load in flight, if any; reload cancels it before starting another, and onDestroyView
     * cancels it along with the view.
     */
    private AsyncTask<Void, Void, List<Song>> loadTask;

    // The playing song and the playback state, as last told by the service.
    private long playingSongId = -1;
    private PlaybackModeUtils playbackState = PlaybackModeUtils.STATE_STOPPED;

    /**
     * Runs on a background thread. Never returns null.
     */
    protected abstract List<Song> loadSongs();

    /**
     * Subclasses override this to give their own empty-list text.
     */
    protected int getEmptyTextId() {
        return R.string.no_songs;
    }

    /**
     * Whether the list is sorted by title, so the fast scroller can show each row's letter.
     */
    protected boolean hasSortOption() {
        return true;
    }

    /**
     * Hook for adding items to each song's menu; the default adds none.
     */
    protected void onCreateSongMenu(Menu menu) {
    }

    /**
     * Receives clicks on the items added in onCreateSongMenu; the default ignores them.
     */
    protected void onSongMenuItemClick(MenuItem menuItem, Song song) {
    }

    protected SongSelectionCallback createSelectionCallback() {
        return new BaseSelectionCallback(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(DeviceUtils.createLinearLayoutManager(getActivity()));

        emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(getEmptyTextId());

        // Created before the adapter because the SongAdapter constructor hands selectionCallback
        // to its base class.
        selectionCallback = createSelectionCallback();
        // Starts empty; reload, called from onResume, fills it.
        adapter = new SongAdapter(new ArrayList<Song>());
        recyclerView.setAdapter(adapter);

        FastScroller fastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        // Take the current song and state from the service, when it is already bound.
        if (getActivity() instanceof MusicActivity) {
            PlayerControls service = ((MusicActivity) getActivity()).getMusicService();
            if (service != null) {
                List<Song> queue = service.getQueue();
                int position = service.getQueuePosition();
                // Guards against a null queue and an out-of-range position, so no row is marked
                // when nothing is current.
                if (queue != null && position >= 0 && position < queue.size()) {
                    playingSongId = queue.get(position).id;
                }
                playbackState = service.getState();
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made on other screens show when the user returns.
        reload();
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so no result reaches views that
            // are being destroyed.
            loadTask.cancel(true);
        }
        if (selectionCallback != null) {
            // Ends any open selection mode, so it does not outlive the list it refers to.
            selectionCallback.finishActionMode();
        }
        super.onDestroyView();
    }

    /**
     * Loads the songs again; the shown items change only when the result differs.
     */
    @Override
    public void reload() {
        // Before onCreateView there is no list to fill.
        if (recyclerView == null) {
            return;
        }

        // A previous load still running is cancelled, so only the latest result is applied.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        loadTask = new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... params) {
                return loadSongs();
            }

            @Override
            protected void onPostExecute(List<Song> songs) {
                // Drops a result that arrives after the fragment has left its activity.
                if (songs == null || adapter == null || getActivity() == null || !isAdded()) {
                    return;
                }
                if (!MediaComparators.songListsEqual(songs, adapter.getItems())) {
                    adapter.setItems(songs);
                }
                // Rebound either way: the queue shares the shown Song objects and updates their
                // tags in place (reloadQueueSongs), so an equal list may still show old tags.
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }
        };
        loadTask.executeOnExecutor(ThreadPools.newThreadExecutor);
    }

    /**
     * The page is no longer the one shown (its pager started moving): hide the shuffle button.
     */
    public void onPageHidden() {
        FloatingActionButton fab = findShuffleButton(getActivity());
        if (fab != null) {
            fab.hide();
        }
    }

    /**
     * The page came to rest as the shown one: show the shuffle button and refresh the list.
     */
    public void onPageVisible() {
        FloatingActionButton fab = findShuffleButton(getActivity());
        if (fab != null) {
            fab.show();
        }
        reload();
    }

    /** The screen's shuffle button, shared with FolderFragment's page hooks. */
    static FloatingActionButton findShuffleButton(Activity activity) {
        // Returns null when there is no activity or the fab view is not a FloatingActionButton, so
        // callers need only a null check.
        if (activity != null) {
            View view = activity.findViewById(R.id.fab);
            if (view instanceof FloatingActionButton) {
                return (FloatingActionButton) view;
            }
        }
        return null;
    }

    /**
     * Plays the shown songs in random order; the list order is kept for turning shuffle off.
     */
    public void shuffle() {
        if (adapter == null || !(getActivity() instanceof MusicActivity)) {
            return;
        }
        PlayerControls service = ((MusicActivity) getActivity()).getMusicService();
        // Copied so that shuffling leaves the shown list in its order.
        List<Song> songs = new ArrayList<>(adapter.getItems());
        if (service != null && songs.size() > 0) {
            // The service receives the ids in display order before the copy is shuffled.
            service.setShuffleOrder(PlaybackHelper.toIds(songs));
            Collections.shuffle(songs);
            // Replaces the queue with the shuffled copy, starting from its first song.
            service.setQueueAt(songs, 0, true);
            RatingPrompt.showRatePromptIfNeeded(getActivity());
        }
    }

    public void onSongListChanged(SongListChange change) {
        // -1 stands for no song and matches playingSongId's initial value, so a change from a song
        // to nothing also redraws.
        long songId = change.song != null ? change.song.id : -1;
        if (songId != playingSongId) {
            playingSongId = songId;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void onQueueChanged(QueueChange change) {
        // Progress ticks repeat the same state: redraw only when the state changes.
        if (change.state != playbackState) {
            playbackState = change.state;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    protected void removeSong(Song song) {
        if (adapter == null) {
            return;
        }
        // indexOf matches by equals; a song that is not shown is ignored.
        int position = adapter.getItems().indexOf(song);
        if (position != -1) {
            adapter.getItems().remove(position);
            // Animates removal of just that row, unlike the full redraw in removeSongs.
            adapter.notifyItemRemoved(position);
            updateEmptyView();
        }
    }

    protected void removeSongs(List<Song> songs) {
        if (adapter == null) {
            return;
        }
        // removeAll returns false when none of the songs were shown, and then nothing is redrawn.
        if (adapter.getItems().removeAll(songs)) {
            adapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    private void updateEmptyView() {
        if (emptyView != null && adapter != null) {
            // INVISIBLE rather than GONE keeps the empty view's space in the layout.
            emptyView.setVisibility(adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Selection of this page's songs: redraws the rows on each change, drops deleted songs.
     */
    protected class BaseSelectionCallback extends SongSelectionCallback {

        public BaseSelectionCallback(Activity activity) {
            super(activity);
        }

        @Override
        protected void onSelectionChanged() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onSelectionDeleted(List<Song> songs) {
            removeSongs(songs);
        }
    }

    private class SongAdapter extends SongListAdapter implements SectionProvider {

        SongAdapter(List<Song> songs) {
            super(getActivity(), songs, selectionCallback);
        }

        @Override
        public boolean isSongPlaying(Song song) {
            // When stopped, no row is marked, even if the id still matches the last song.
            return song.id == playingSongId && playbackState != PlaybackModeUtils.STATE_STOPPED;
        }

        @Override
        public boolean isPlaybackActive() {
            // Kept separate from isSongPlaying, so the current row can be marked while playback is
            // paused.
            return PlaybackModeUtils.isPlayingState(playbackState);
        }

        @Override
        public void onSongRemoved(Song song) {
            // The binder calls this once the song's file has been deleted.
            removeSong(song);
        }

        @Override
        public void onPrepareMenu(Menu menu) {
            onCreateSongMenu(menu);
        }

        @Override
        public void onSongMenuItemClick(MenuItem item, Song song) {
            AbsSongFragment.this.onSongMenuItemClick(item, song);
        }

        @Override
        public String getSectionName(int position) {
            Object item = getItem(position);
            // No section letter when the list is not title-sorted or the title is empty; the fast
            // scroller then gets null.
            if (hasSortOption() && item instanceof Song && !TextUtils.isEmpty(((Song) item).title)) {
                // The first character, upper-cased: for example, a title starting "abba" gives
                // "A".
                return Character.toString(((Song) item).title.charAt(0)).toUpperCase();
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public List<Song> getItems() {
            // The base list holds only Songs because the constructor passes a List<Song>, which
            // makes this unchecked cast hold.
            return (List<Song>) super.getItems();
        }
    }
}

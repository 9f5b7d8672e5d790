/*
 * Shows one smart playlist's songs under a header row, loading them off the main thread by
 * querying according to the playlist's type code. loadSongs replaces the shared songs list only
 * when the new result is empty or differs from the current one, then updates the count and calls
 * onFirstLoad once and onSongsChanged on later changes. The inner adapter reads and mutates that
 * same list: position 0 is the header, later positions map to songs offset by one, and an
 * empty-message row takes position 1 when there are no songs. Removing songs through a row menu or
 * selection mode also removes them from favorites (type 0) or play history (types 1 and 2).
 */
package com.free.music;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.free.music.model.SmartPlaylist;
import com.free.music.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.MediaComparators;
import unnamed.TypedViewHolder;
import unnamed.ThreadPools;
import unnamed.SongCountFormatter;
import unnamed.RatingPrompt;
import unnamed.SongSelectionCallback;
import unnamed.SongViewHolder;
import unnamed.SongViewBinder;
import unnamed.DeviceUtils;
import unnamed.FavoritesHelper;
import unnamed.SongQuery;
import unnamed.R;
import unnamed.PlayerControls;
import unnamed.PlaybackHelper;
import unnamed.PlaybackModeUtils;
import unnamed.SectionProvider;

public class SmartPlaylistActivity extends DetailActivity {

    /**
     * Read from the intent's "playlist" extra; when it is absent the activity finishes without
     * setting up the list.
     */
    private SmartPlaylist playlist;
    /**
     * The single list shared by the loader, adapter, binder and selection callbacks; removals edit
     * it in place.
     */
    private List<Song> songs;
    private PlaylistAdapter adapter;
    /**
     * Set on the first non-null load result; until then refreshAdapter does nothing and the
     * empty-message row stays invisible.
     */
    private boolean loaded;
    /**
     * The latest load; a new loadSongs call cancels it if it has not finished.
     */
    private AsyncTask<Void, Void, List<Song>> loadTask;

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        playlist = (SmartPlaylist) DeviceUtils.getParcelableFromBundle(getIntent(), "playlist");
        if (playlist == null) {
            finish();
        }
        else {
            // Must be set before the adapter is attached, because getItemCount and getItemViewType
            // call songs.size() without a null check.
            songs = Collections.emptyList();
            setupRecyclerView(recyclerView);
            adapter = new PlaylistAdapter();
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected boolean hasSongs() {
        return songs != null && songs.size() > 0;
    }

    @Override
    protected void playShuffled() {
        // A copy, so shuffling it does not reorder the list the adapter is showing.
        List<Song> songList = new ArrayList<>(adapter.getSongs());
        PlayerControls musicService = getMusicService();
        if (songList.size() > 0 && musicService != null) {
            // The original order is saved as ids before the shuffle, and only then is the
            // shuffled copy placed at index 0.
            musicService.setShuffleOrder(PlaybackHelper.toIds(songList));
            Collections.shuffle(songList);
            musicService.setQueueAt(songList,0, true);
            RatingPrompt.showRatePromptIfNeeded(this);
        }
    }

    @Override
    protected boolean bindHeader() {
        Drawable d = DeviceUtils.getTintedDrawable(this, R.drawable.ve_playlist, DeviceUtils.getThemeAttrValue(this, R.attr.lightTextSecondary));
        artworkView.setImageDrawable(d);
        subtitleView.setText(getString(R.string.tracks));
        titleView.setText(getPlaylistName());
        countView.setText(SongCountFormatter.formatSongCount(getResources(), playlist.songCount));
        infoView.setText("");
        return false;
    }

    @Override
    protected String getPlaylistName() {
        return playlist == null ? "" : playlist.name;
    }

    @Override
    protected void refreshAdapter() {
        // Before the first load there is nothing to redraw.
        if (adapter != null && loaded) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String getTransitionName() {
        return "shared_playlist_image_smart_" + playlist.name;
    }

    @Override
    protected int getHeaderLayoutRes() {
        return R.layout.content_header_mini;
    }

    @Override
    public void loadSongs() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older, slower
        // query cannot overwrite a newer result.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) loadTask.cancel(true);
        loadTask = new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... params) {
                List<Song> list = new ArrayList<>();
                // Type 3 ignores the selection; any type outside 0 to 3 yields an empty list.
                switch (playlist.type) {
                    case 0: // favorites
                        list.addAll(FavoritesHelper.getFavorites(getContentResolver(), buildSelection()));
                        break;
                    case 1: // history
                        list.addAll(SongQuery.getPlayHistory(getContentResolver(), buildSelection()));
                        break;
                    case 2: // most played
                        list.addAll(SongQuery.getTopTracks(getContentResolver(), buildSelection()));
                        break;
                    case 3: // newly added
                        list.addAll(SongQuery.getRecentlyAdded(getContentResolver()));
                        break;
                }
                // Null means unchanged: if the current list holds five songs and songListsEqual
                // finds the same five, onPostExecute does nothing; an empty result is always
                // returned, so a playlist that has become empty is shown as empty.
                return list.isEmpty() || !MediaComparators.songListsEqual(list, songs) ? list : null;
            }

            @Override
            protected void onPostExecute(List<Song> songList) {
                if (songList != null) {
                    songs = songList;
                    if (countView != null) {
                        countView.setText(SongCountFormatter.formatSongCount(getResources(), songs.size()));
                    }
                    // Only the first accepted result counts as the first load; every later change
                    // goes through onSongsChanged.
                    if (!loaded) {
                        loaded = true;
                        onFirstLoad();
                    }
                    else {
                        onSongsChanged();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        loadTask.executeOnExecutor(ThreadPools.newThreadExecutor);
    }

    /**
     * Row 0 is the header; every later row is a song, or a single empty-message row when there are
     * no songs.
     */
    class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionProvider {

        /**
         * The binder draws each song row and routes row menus and multi-select actions back to
         * this activity's playlist and songs list.
         */
        private final SongViewBinder binder = new SongViewBinder(SmartPlaylistActivity.this, new SongSelectionCallback(SmartPlaylistActivity.this) {
            @Override
            protected void onSelectionChanged() {
                PlaylistAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected void onSelectionDeleted(List<Song> deleted) {
                // Type 0 removes favorites and types 1 and 2 remove history entries; for type 3
                // only the in-memory list changes.
                for (Song s : deleted) {
                    if (playlist != null && s != null && !TextUtils.isEmpty(s.path)) {
                        if (playlist.type == 0) {
                            FavoritesHelper.removeFavorite(buildSelection(), s.path);
                        }
                        else if (playlist.type == 2 || playlist.type == 1) {
                            SongQuery.removeFromHistory(buildSelection(),s);
                        }
                    }
                }
                if (songs != null) {
                    // Matches songs by Song.equals, so the selection must hold elements equal to
                    // those in the list.
                    songs.removeAll(deleted);
                    countView.setText(SongCountFormatter.formatSongCount(getResources(), songs.size()));
                    PlaylistAdapter.this.notifyDataSetChanged();
                    onSongsChanged();
                }
            }

            @Override
            protected void populateSelectionMenu(Menu menu) {
                // Favorites get a fixed four-item menu ending with remove-from-favorites; other
                // types keep the default selection menu.
                if (playlist != null && playlist.type == 0) {
                    MenuItemCompat.setShowAsAction(menu.add(0, R.id.selection_play, 0, R.string.play), MenuItem.SHOW_AS_ACTION_NEVER);
                    MenuItemCompat.setShowAsAction(menu.add(0, R.id.selection_add_playlist, 0, R.string.add_to_playlist), MenuItem.SHOW_AS_ACTION_NEVER);
                    MenuItemCompat.setShowAsAction(menu.add(0, R.id.selection_add_queue, 0, R.string.add_to_queue), MenuItem.SHOW_AS_ACTION_NEVER);
                    MenuItemCompat.setShowAsAction(menu.add(0, R.id.selection_remove_favorite, 0, R.string.remove_from_favorites), MenuItem.SHOW_AS_ACTION_NEVER);
                }
                else {
                    super.populateSelectionMenu(menu);
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.selection_remove_favorite) {
                    // Reuses the delete path, which for favorites removes each selected song from
                    // favorites and from the list, then closes the action mode.
                    onSelectionDeleted(getSelectedSongs());
                    finishActionMode();
                    return true;
                }
                else {
                    return super.onActionItemClicked(mode, item);
                }
            }
        }) {
            @Override
            protected List<Song> getSongList() {
                return songs;
            }

            @Override
            protected boolean isPlaybackActive() {
                return PlaybackModeUtils.isPlayingState(playbackState);
            }

            @Override
            protected boolean isSongPlaying(Song song) {
                // Only the song whose id matches the playing id is marked, and only while playback
                // is not stopped.
                return playingSongId == song.id && playbackState != PlaybackModeUtils.STATE_STOPPED;
            }

            @Override
            protected void onSongRemoved(Song song) {
                if (playlist != null && song != null && !TextUtils.isEmpty(song.path)) {
                    if (playlist.type == 0) {
                        FavoritesHelper.removeFavorite(buildSelection(), song.path);
                    }
                    else if (playlist.type == 2 || playlist.type == 1) {
                        SongQuery.removeFromHistory(buildSelection(),song);
                    }
                }
                if (songs != null) {
                    // A song not in the list gives -1, and then the count, rows and listeners are
                    // left untouched.
                    int index = songs.indexOf(song);
                    if (index != -1) {
                        songs.remove(index);
                        countView.setText(SongCountFormatter.formatSongCount(getResources(), songs.size()));
                        if (songs.size() > 0) {
                            // offset by one for the header row
                            PlaylistAdapter.this.notifyItemRemoved(index + 1);
                        }
                        else {
                            // Removing the last song swaps its row for the empty-message row, so
                            // the row count stays at 2 (header plus one row); notifyItemRemoved
                            // would report a count of 1, so the whole set is refreshed instead.
                            PlaylistAdapter.this.notifyDataSetChanged();
                        }
                        onSongsChanged();
                    }
                }
            }

            @Override
            protected void customizeMenu(Menu menu) {
                if (playlist != null && playlist.type == 0)  {
                    menu.add(0, R.id.menu_remove_favorite, 0, R.string.remove_from_favorites);
                }
            }

            @Override
            protected void onSongMenuItemClick(MenuItem menuItem, Song song) {
                if (menuItem.getItemId() == R.id.menu_remove_favorite) {
                    onSongRemoved(song);
                }
            }

            @Override
            protected boolean canDelete() {
                // Favorites never offer delete; removal there goes through the
                // remove-from-favorites item instead.
                return playlist != null && playlist.type == 0 ? false : super.canDelete();
            }
        };

        public PlaylistAdapter() {}

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the header, type 3 is the empty message at position 1 when songs is empty,
            // and type 2 is every song row.
            return position == 0 ? 1 : position == 1 && songs.size() == 0 ? 3 : 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 1:
                    // The header row reuses the activity's existing headerView.
                    holder = new TypedViewHolder(headerView, 1);
                    break;
                case 2:
                    holder = new SongViewHolder(inflater.inflate(R.layout.song, parent, false));
                    break;
                case 3:
                    TextView textView = (TextView) inflater.inflate(R.layout.empty_view, parent, false);
                    textView.setText(getEmptyMessageRes());
                    holder = new TypedViewHolder(textView, 3);
                    break;
            }
            return holder;
        }

        /**
         * History and most-played share one message; an unknown type falls back to the generic
         * playlist message.
         */
        private int getEmptyMessageRes() {
            int emptyStringRes;
            switch (playlist.type) {
                case 0:
                    emptyStringRes = R.string.no_songs_favorites;
                    break;
                case 1:
                case 2:
                    emptyStringRes = R.string.no_history;
                    break;
                case 3:
                    emptyStringRes = R.string.no_newly_added;
                    break;
                default:
                    emptyStringRes = R.string.no_songs_playlist;
                    break;
            }
            return emptyStringRes;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SongViewHolder) {
                bindSong((SongViewHolder) holder, getSongAt(position));
            }
            else if (holder instanceof TypedViewHolder) {
                TypedViewHolder r = (TypedViewHolder) holder;
                // The empty message stays invisible until the first load finishes, so it does not
                // appear while the first query is still running.
                if (r.type == 3) r.itemView.setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
            }
        }

        private void bindSong(final SongViewHolder holder, Song song) {
            binder.bindView(holder, song);
        }

        Song getSongAt(int position) {
            // Converts an adapter position to a list index: position 3 gives songs.get(2), while
            // position 0 (header) or a position past the end gives null.
            position--;
            return songs != null && position < songs.size() && position >= 0 ? songs.get(position) : null;
        }

        public List<Song> getSongs() {
            return songs;
        }

        @Override
        public int getItemCount() {
            return songs.size() == 0 ? 2 : songs.size() + 1; // 2 for header and empty view
        }

        @Override
        public String getSectionName(int position) {
            Song song = getSongAt(position);
            // The fast-scroll label is the title's first character; a null song or empty title
            // gives null.
            return song != null && !TextUtils.isEmpty(song.title) ? Character.toString(song.title.charAt(0)) : null;
        }
    }
}

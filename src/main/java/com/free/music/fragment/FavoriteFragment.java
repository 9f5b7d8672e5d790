/*
 * Lists the songs marked as favourites, read through FavoritesHelper from the content resolver and
 * a database helper that the fragment owns for its lifetime. Favourites can be removed one at a
 * time from a song's menu or in bulk from the selection action mode. In both cases each song's
 * favourite entry is removed by path before the song leaves the list. Sorting is turned off for
 * this list.
 */
package com.free.music.fragment;

import android.app.Activity;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.free.music.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.R;
import unnamed.DatabaseHelper;
import unnamed.FavoritesHelper;
import unnamed.SongSelectionCallback;

public class FavoriteFragment extends AbsSongFragment {

    /**
     * Made in onCreate and closed in onDestroy; loading and both removal paths use it.
     */
    private SQLiteOpenHelper database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new DatabaseHelper(getActivity());
    }

    @Override
    public void onDestroy() {
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    @Override
    protected List<Song> loadSongs() {
        // With no activity attached, an empty list is returned instead of running a query.
        return getActivity() != null ? FavoritesHelper.getFavorites(getActivity().getContentResolver(), database) : new ArrayList<Song>();
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.no_songs_favorites;
    }

    @Override
    protected boolean hasSortOption() {
        return false;
    }

    @Override
    protected void onCreateSongMenu(Menu menu) {
        menu.add(0, R.id.menu_remove_favorite, 0, R.string.remove_from_favorites);
    }

    @Override
    protected void onSongMenuItemClick(MenuItem menuItem, Song song) {
        // A null song or any other menu item is ignored. The database entry goes first, then the
        // row in the list.
        if (menuItem.getItemId() == R.id.menu_remove_favorite && song != null) {
            FavoritesHelper.removeFavorite(database, song.path);
            removeSong(song);
        }
    }

    @Override
    protected SongSelectionCallback createSelectionCallback() {
        return new SelectionCallback(getActivity());
    }

    class SelectionCallback extends BaseSelectionCallback {
        public SelectionCallback(Activity app) {
            super(app);
        }

        @Override
        protected void populateSelectionMenu(Menu menu) {
            // All four actions go to the overflow menu instead of the action bar.
            MenuItem playItem = menu.add(0, R.id.selection_play, 0, R.string.play);
            MenuItemCompat.setShowAsAction(playItem, MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem playlistItem = menu.add(0, R.id.selection_add_playlist, 0, R.string.add_to_playlist);
            MenuItemCompat.setShowAsAction(playlistItem, MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem queueItem = menu.add(0, R.id.selection_add_queue, 0, R.string.add_to_queue);
            MenuItemCompat.setShowAsAction(queueItem, MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem removeItem = menu.add(0, R.id.selection_remove_favorite, 0, R.string.remove_from_favorites);
            MenuItemCompat.setShowAsAction(removeItem, MenuItem.SHOW_AS_ACTION_NEVER);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Removal covers every selected song, takes them out of the list and ends selection
            // mode; every other action is passed to the base callback.
            if (item.getItemId() == R.id.selection_remove_favorite) {
                List<Song> songs = getSelectedSongs();
                for (Song song : songs) {
                    FavoritesHelper.removeFavorite(database, song.path);
                }
                removeSongs(songs);
                finishActionMode();
                return true;
            }

            return super.onActionItemClicked(mode, item);
        }
    }
}

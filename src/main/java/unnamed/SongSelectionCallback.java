package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.free.music.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the multi-selection of songs and answers the ActionMode.Callback callbacks. The selection
 * never holds duplicates, and every change goes through updateSelectionState so subclasses hear
 * about it.
 */
public abstract class SongSelectionCallback implements ActionMode.Callback {

    protected final Activity activity;

    private final List<Song> selectedSongs = new ArrayList<>();

    private ActionMode actionMode = null;

    public SongSelectionCallback(Activity activity) {
        this.activity = activity;
    }

    public final void addSelected(Song song) {
        boolean added = false;

        // The contains check keeps the list duplicate-free. A repeated add changes nothing and
        // fires no update.
        if (!selectedSongs.contains(song)) {
            added = selectedSongs.add(song);
        }

        if (added) {
            // startSupportActionMode(this) is only called when no mode is held yet and the activity
            // is an AppCompatActivity. Otherwise the song is still added and subclasses are still
            // notified.
            if (!selectedSongs.isEmpty() && actionMode == null
                    && activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).startSupportActionMode(this);
            }

            updateSelectionState();
        }
    }

    public final void removeSelected(Song song) {
        if (selectedSongs.remove(song)) {
            updateSelectionState();
        }
    }

    public final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public final boolean isActionModeActive() {
        return actionMode != null;
    }

    public final boolean isSelected(Song song) {
        return selectedSongs.contains(song);
    }

    /**
     * Returns the live list, not a copy. Changes made through it skip updateSelectionState and the
     * mode title.
     */
    public final List<Song> getSelectedSongs() {
        return selectedSongs;
    }

    /*
     * Action mode callback
     */

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Storing the mode here is what makes isActionModeActive true and lets the title and
        // finish() calls below reach it.
        actionMode = mode;
        populateSelectionMenu(menu);
        return true;
    }

    /**
     * Populates menu for the handler
     *
     * @param menu
     */
    protected void populateSelectionMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(0, R.id.selection_play, 0, R.string.play), MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(0, R.id.selection_add_playlist, 0, R.string.add_to_playlist), MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(0, R.id.selection_add_queue, 0, R.string.add_to_queue), MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(0, R.id.selection_add_favorite, 0, R.string.add_to_favorites), MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(0, R.id.selection_delete, 0, R.string.delete), MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem favorite = menu.findItem(R.id.selection_add_favorite);
        if (favorite != null) {
            // The favourites item only stays visible when the activity can supply the database
            // used by the favourite branch.
            favorite.setVisible(activity instanceof ArtworkStoreProvider);
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        // The actions get a copy: the selection is cleared when the mode ends.
        final List<Song> selection = new ArrayList<>(selectedSongs);

        if (id == R.id.selection_play) {
            PlaybackHelper.play(activity, selection, null);
            finishActionMode();
            handled = true;
        } else if (id == R.id.selection_add_playlist) {
            new AddToPlaylistDialog(activity, selection, null).show();
            finishActionMode();
            handled = true;
        } else if (id == R.id.selection_add_queue) {
            // The size is read before addToQueue and is used only for the toast text.
            int count = selection.size();
            if (PlaybackHelper.addToQueue(activity, selection)) {
                Toast.makeText(activity, SongCountFormatter.formatQueuedCount(activity.getResources(),
                        count), Toast.LENGTH_LONG).show();
            }
            finishActionMode();

            handled = true;
        } else if (id == R.id.selection_delete) {
            new DeleteConfirmDialog(activity, selection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new SongFileDeleteTask(activity, ((DeleteConfirmDialog) dialog).getSongs()) {
                        @Override
                        protected void onResolverReady(ContentResolver resolver) {
                            try {
                                // Iterates over the dialog's songs. The catch is outside the
                                // loop, so the first throw skips the remaining songs and is only
                                // logged.
                                for (Song s : songs) {
                                    AlbumResolver.deleteSong(resolver, s);
                                }
                            } catch (Throwable e) {
                                AppLog.logException(e);
                            }
                        }

                        @Override
                        protected void onTaskFinished(Void result) {
                            // Subclasses are handed the deleted songs before
                            // finishActionMode runs.
                            onSelectionDeleted(songs);
                            finishActionMode();
                        }
                    }.executeOnExecutor(ThreadPools.newThreadExecutor);
                }
            }).show();
            handled = true;
        } else if (id == R.id.selection_add_favorite) {
            if (activity instanceof ArtworkStoreProvider) {
                SQLiteOpenHelper helper = ((ArtworkStoreProvider) activity).getDatabase();
                for (Song song : selection) {
                    if (!FavoritesHelper.isFavorite(helper, song.path)) {
                        FavoritesHelper.addFavorite(helper, song.path);
                    }
                }

                Toast.makeText(activity, R.string.added_to_favorites,
                        Toast.LENGTH_LONG).show();
            }
            finishActionMode();

            handled = true;
        }

        return handled;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        // Clears the selection before dropping the mode. Because actionMode is null by then,
        // updateSelectionState only notifies and does not call finish() again.
        selectedSongs.clear();
        actionMode = null;
        updateSelectionState();
    }

    protected final void updateSelectionState() {
        if (actionMode != null) {
            int size = selectedSongs.size();
            // An emptied selection calls finish() on the mode. Any other size sets the plural
            // title, e.g. size 3 passes quantity 3 and the format argument 3.
            if (size == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(activity.getResources().getQuantityString(
                        R.plurals.selected_count, size, size));
            }
        }

        onSelectionChanged();
    }

    /**
     * Override to receive selection modify events
     */
    protected abstract void onSelectionChanged();

    /**
     * Override to receive notifications when songs from {@link #getSelectedSongs()} have been
     * deleted.
     *
     * @param songs
     */
    protected abstract void onSelectionDeleted(List<Song> songs);

}

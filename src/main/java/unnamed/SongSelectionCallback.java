package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.free.music.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the multi-selection of songs and answers the om.a callbacks. The selection never holds
 * duplicates, and every change goes through updateSelectionState so subclasses hear about it.
 */
public abstract class SongSelectionCallback implements om.a {

    protected final Activity activity;

    private final List<Song> selectedSongs = new ArrayList<>();

    private om actionMode = null;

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
            // b(this) is only called when no mode is held yet and the activity is an
            // AppCompatActivity. Otherwise the song is still added and subclasses are still
            // notified.
            if (!selectedSongs.isEmpty() && actionMode == null
                    && activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).b(this);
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
            actionMode.c();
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
    public final boolean a(om mode, Menu menu) {
        // Storing the mode here is what makes isActionModeActive true and lets the title and c()
        // calls below reach it.
        actionMode = mode;
        populateSelectionMenu(menu);
        return true;
    }

    /**
     * Populates menu for the handler
     *
     * @param menu
     */
    public void populateSelectionMenu(Menu menu) {
        in.a(menu.add(0, R.id.selection_play, 0, R.string.play), 0);
        in.a(menu.add(0, R.id.selection_add_playlist, 0, R.string.add_to_playlist), 0);
        in.a(menu.add(0, R.id.selection_add_queue, 0, R.string.add_to_queue), 0);
        in.a(menu.add(0, R.id.selection_add_favorite, 0, R.string.add_to_favorites), 0);
        in.a(menu.add(0, R.id.selection_delete, 0, R.string.delete), 0);
    }

    @Override
    public boolean b(om mode, Menu menu) {
        MenuItem favorite = menu.findItem(R.id.selection_add_favorite);
        if (favorite != null) {
            // The favourites item only stays visible when the activity can supply the database
            // used by the favourite branch.
            favorite.setVisible(activity instanceof ArtworkStoreProvider);
        }

        return true;
    }

    @Override
    public boolean a(om mode, MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();

        if (id == R.id.selection_play) {
            PlaybackHelper.play(activity, selectedSongs, null);
            handled = true;
        } else if (id == R.id.selection_add_playlist) {
            new AddToPlaylistDialog(activity, selectedSongs, null).show();
            handled = true;
        } else if (id == R.id.selection_add_queue) {
            // The size is read before addToQueue and is used only for the toast text.
            int count = selectedSongs.size();
            if (PlaybackHelper.addToQueue(activity, selectedSongs)) {
                Toast.makeText(activity, SongCountFormatter.format(activity.getResources(),
                        count), Toast.LENGTH_LONG).show();
            }

            handled = true;
        } else if (id == R.id.selection_delete) {
            new DeleteConfirmDialog(activity, selectedSongs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new SongFileDeleteTask(activity, ((DeleteConfirmDialog) dialog).getSongs()) {
                        @Override
                        protected void onResolverReady(ContentResolver resolver) {
                            try {
                                // Iterates over a copy of the selection. The catch is outside the
                                // loop, so the first throw skips the remaining songs and is only
                                // logged.
                                List<Song> list = new ArrayList<>(selectedSongs);
                                for (Song s : list) {
                                    AlbumResolver.deleteSong(resolver, s);
                                }
                            } catch (Throwable e) {
                                AppLog.logException(e);
                            }
                        }

                        @Override
                        protected void onTaskFinished(Void result) {
                            // Subclasses are handed the still-populated selection before
                            // finishActionMode runs.
                            onSelectionDeleted(selectedSongs);
                            finishActionMode();
                        }
                    }.executeOnExecutor(ThreadPools.newThreadExecutor);
                }
            }).show();
            handled = true;
        } else if (id == R.id.selection_add_favorite) {
            if (activity instanceof ArtworkStoreProvider) {
                SQLiteOpenHelper helper = ((ArtworkStoreProvider) activity).getDatabase();
                for (Song song : selectedSongs) {
                    if (!FavoritesHelper.isFavorite(helper, song.path)) {
                        FavoritesHelper.addFavorite(helper, song.path);
                    }
                }

                Toast.makeText(activity, R.string.added_to_favorites,
                        Toast.LENGTH_LONG).show();
            }

            handled = true;
        }

        return handled;
    }

    @Override
    public final void a(om mode) {
        // Clears the selection before dropping the mode. Because actionMode is null by then,
        // updateSelectionState only notifies and does not call c() again.
        selectedSongs.clear();
        actionMode = null;
        updateSelectionState();
    }

    protected final void updateSelectionState() {
        if (actionMode != null) {
            int size = selectedSongs.size();
            // An emptied selection calls c() on the mode. Any other size sets the plural title,
            // e.g. size 3 passes quantity 3 and the format argument 3.
            if (size == 0) {
                actionMode.c();
            } else {
                actionMode.b(activity.getResources().getQuantityString(
                        R.plurals.selected_count, size, size));
            }
        }

        onSelectionChanged();
    }

    /**
     * Override to receive selection modify events
     */
    public abstract void onSelectionChanged();

    /**
     * Override to receive notifications when songs from {@link #getSelectedSongs()} have been
     * deleted.
     *
     * @param songs
     */
    public abstract void onSelectionDeleted(List<Song> songs);

}

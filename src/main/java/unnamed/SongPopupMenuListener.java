/*
 * Shows the per-song overflow menu and carries out the chosen action for one song. onClick
 * inflates the menu, hides entries according to the abstract hooks and the song's own fields, then
 * lets customizeMenu adjust it before showing. onLongClick opens the same menu. onMenuItemClick
 * sends built-in ids to playback, playlist, queue, navigation, tag editing, deletion and sharing,
 * and passes other ids to onOtherMenuItemClick. Subclasses supply every policy decision and
 * receive the delete notifications.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.free.music.AlbumActivity;
import com.free.music.ArtistActivity;
import com.free.music.MusicActivity;
import com.free.music.TagSongActivity;
import com.free.music.model.Album;
import com.free.music.model.Artist;
import com.free.music.model.Song;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the clicks in popup menus.
 */
public abstract class SongPopupMenuListener implements View.OnClickListener, View.OnLongClickListener,
        PopupMenu.OnMenuItemClickListener {

    protected final Song song;

    private final Context context;
    /**
     * The anchor is held weakly so the listener does not keep a row view alive. onClick falls back
     * to the clicked view once the anchor is gone.
     */
    private final WeakReference<View> anchorRef;

    public SongPopupMenuListener(Context context, Song song, View anchor) {
        this.context = context;
        this.song = song;
        this.anchorRef = new WeakReference<>(anchor);
    }

    @Override
    public void onClick(View view) {
        final View anchor = anchorRef.get() != null ? anchorRef.get() : view;
        final PopupMenu popup = new PopupMenu(context, anchor);
        popup.inflate(R.menu.song_menu);
        popup.setOnMenuItemClickListener(this);

        Menu menu = popup.getMenu();
        if (menu != null) {
            if (!canPlayNext()) {
                MenuItem item = menu.findItem(R.id.play_next);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            // The album entry needs both the hook's permission and a real album name; an empty
            // name or MediaStore's unknown placeholder hides it. The artist check below only
            // rejects empty names.
            if (!isAlbumAvailable() || TextUtils.isEmpty(song.album)
                    || MediaStore.UNKNOWN_STRING.equals(song.album)) {
                MenuItem item = menu.findItem(R.id.album);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            if (!isArtistAvailable() || TextUtils.isEmpty(song.artist)) {
                MenuItem item = menu.findItem(R.id.artist);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            if (!canAddToQueue()) {
                MenuItem item = menu.findItem(R.id.add2queue);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            if (!canAddToPlaylist()) {
                MenuItem item = menu.findItem(R.id.add2playlist);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            if (!canEditTag()) {
                MenuItem item = menu.findItem(R.id.edit_tag);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            if (!canDelete()) {
                MenuItem item = menu.findItem(R.id.delete);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            // Sharing builds a file URI from the path, so a song with no path gets no share entry.
            if (TextUtils.isEmpty(song.path)) {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        }

        // Runs after the built-in hiding, so a subclass can show items again or add new ones. It
        // is called even when getMenu returned null.
        customizeMenu(menu);

        // A failure while showing the popup is logged rather than thrown out of the click handler.
        try {
            popup.show();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Long click opens the same menu and returns true so that no regular click follows.
        onClick(view);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.play) {
            // If the subclass does not handle playback in place, a new one-song list is played
            // with no start song given.
            if (!tryPlayInPlace(song)) {
                List<Song> list = new ArrayList<>();
                list.add(song);
                PlaybackHelper.play(context, list, null);
            }
        } else if (id == R.id.play_next) {
            // Only a MusicActivity exposes the playback service. From any other context, or while
            // the service is null, this item does nothing.
            if (context instanceof MusicActivity) {
                PlayerControls service = ((MusicActivity) context).getMusicService();
                if (service != null) {
                    service.playNext(song);
                }
            }
        } else if (id == R.id.add2playlist) {
            List<Song> list = new ArrayList<>(1);
            list.add(song);
            new AddToPlaylistDialog(context, list, song.title).show();
        } else if (id == R.id.add2queue) {
            List<Song> list = new ArrayList<>(1);
            list.add(song);
            // The toast is shown only when addToQueue reports success, and it always reports a
            // count of one.
            if (PlaybackHelper.addToQueue(context, list)) {
                Toast.makeText(context, SongCountFormatter.formatQueuedCount(context.getResources(),
                        1), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.artist) {
            if (context != null) {
                // The artist is loaded off the main thread. The artist screen opens only when a
                // non-null artist comes back; otherwise nothing happens.
                new MediaLoaders.ArtistLoadTask(context, song.artistId, 9) {
                    @Override
                    protected void onArtistLoaded(Artist artist) {
                        if (artist != null) {
                            Intent intent = new Intent(context, ArtistActivity.class);
                            DeviceUtils.putParcelableInBundle(intent, "artist", artist);
                            context.startActivity(intent);
                        }
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            }
        } else if (id == R.id.album) {
            if (context != null) {
                // Same pattern as the artist branch: the album is resolved from the song
                // asynchronously, and the album screen opens only on a non-null result.
                new MediaLoaders.SongAlbumTask(context, song, new MediaLoaders.AlbumCallback() {
                    @Override
                    public void onAlbumResolved(Album album, Song song) {
                        if (album != null) {
                            Intent intent = new Intent(context, AlbumActivity.class);
                            DeviceUtils.putParcelableInBundle(intent, "album", album);
                            context.startActivity(intent);
                        }
                    }
                }, 9)
                        .executeOnExecutor(ThreadPools.newThreadExecutor);
            }
        } else if (id == R.id.edit_tag) {
            Intent intent = new Intent(context, TagSongActivity.class);
            DeviceUtils.putParcelableInBundle(intent, "song", song);
            // From an Activity the editor is started for a result with request code 105, so the
            // caller can react when it returns. Other contexts start it without a result.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 105);
            } else {
                context.startActivity(intent);
            }
        } else if (id == R.id.delete) {
            List<Song> list = new ArrayList<>(1);
            list.add(song);
            // Nothing is deleted until the user confirms. The task then works on the songs held by
            // the dialog.
            new DeleteConfirmDialog(context, list, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new SongFileDeleteTask(context, ((DeleteConfirmDialog) dialog).getSongs()) {
                        @Override
                        protected void onPreExecute() {
                            // Subclasses are told of the start before the task's own pre-execute
                            // step runs.
                            onDeleteStarted();
                            super.onPreExecute();
                        }

                        @Override
                        protected void onTaskFinished(Void result) {
                            // Reports this listener's own song, not the dialog's list.
                            onSongDeleted(song);
                        }

                        @Override
                        protected void onResolverReady(ContentResolver resolver) {
                            if (resolver != null) {
                                // The database entry is removed only when a resolver is available;
                                // a null resolver skips the step without error.
                                AlbumResolver.deleteSong(resolver, song);
                            }
                        }
                    }.executeOnExecutor(ThreadPools.newThreadExecutor);
                }
            }).show();

        } else if (id == R.id.share) {
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(song.path)));
                intent.setType("audio/*");
                context.startActivity(Intent.createChooser(intent,
                        context.getText(R.string.share_via)));
            } catch (Throwable e) {
                // Any failure while building the file URI or launching the share chooser ends in
                // an error toast.
                DeviceUtils.showErrorToast(context, R.string.operation_failed, e, true);
            }
        } else {
            onOtherMenuItemClick(item);
        }

        // Every item, including those passed to onOtherMenuItemClick, is reported as handled.
        return true;
    }

    /**
     * Called to customize the menu before attach.
     *
     * @param menu
     */
    protected abstract void customizeMenu(Menu menu);

    /**
     * @param item The selected item.
     */
    protected abstract void onOtherMenuItemClick(MenuItem item);

    protected abstract boolean isAlbumAvailable();

    protected abstract boolean isArtistAvailable();

    protected abstract boolean canAddToQueue();

    protected abstract boolean canPlayNext();

    protected abstract boolean canAddToPlaylist();

    protected abstract boolean canEditTag();

    protected abstract boolean canDelete();

    /**
     * Called when file / database delete operation has started.
     */
    protected abstract void onDeleteStarted();

    /**
     * Called when song and all it's file has been deleted.
     */
    protected abstract void onSongDeleted(Song song);

    /**
     * @return <code>true</code> if the song is already being displayed as a list somewhere
     * so play button should only just refresh this instead of opening the list as play
     * queue.
     */
    protected abstract boolean tryPlayInPlace(Song song);

}

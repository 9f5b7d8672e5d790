/*
 * Adds a fixed list of songs to a playlist. show() loads the playlists once and lists them after a
 * leading new-playlist entry. Choosing an existing playlist calls addToPlaylist directly; the
 * first entry opens an InputDialog whose OK button creates the playlist through AlbumResolver and
 * then adds the songs to it. Every path ends in a toast with the outcome.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.free.music.model.Playlist;
import com.free.music.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a playlist for the songs: an existing one, or a new one named in an InputDialog (prefilled
 * with the given name). A toast tells how many songs were added.
 */
public class AddToPlaylistDialog {

    private final Context context;
    private final List<Song> songs;
    private final String name;

    public AddToPlaylistDialog(Context context, List<Song> songs, String name) {
        this.context = context;
        this.songs = songs;
        this.name = name;
    }

    public void show() {
        // Loaded once when shown. The click handler indexes this same list, so positions match
        // what the user saw.
        final List<Playlist> playlists = AlbumResolver.getPlaylists(context.getContentResolver());
        List<String> names = new ArrayList<>();
        names.add(context.getString(R.string.new_playlist));
        for (Playlist playlist : playlists) {
            names.add(playlist.name);
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.add_to_playlist)
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Entry 0 is the new-playlist item, so list position n maps to
                        // playlists.get(n - 1). For example, the third entry is the second
                        // playlist.
                        if (which == 0) {
                            showNewPlaylistDialog();
                        } else {
                            Playlist playlist = playlists.get(which - 1);
                            addToPlaylist(playlist.id, playlist.name);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showNewPlaylistDialog() {
        InputDialog dialog = new InputDialog(context, R.string.new_playlist,
                context.getString(R.string.playlist_message), name != null ? name : "");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String playlistName = ((InputDialog) dialog).getInputText();
                long id = AlbumResolver.createPlaylist(context.getContentResolver(), playlistName);
                // createPlaylist returns -1 on any failure; in that case nothing is added and an
                // error toast is shown instead.
                if (id != -1) {
                    addToPlaylist(id, playlistName);
                } else {
                    Toast.makeText(context, R.string.playlist_create_error, Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    private void addToPlaylist(long id, String playlistName) {
        ContentResolver resolver = context.getContentResolver();
        int added = AlbumResolver.addToPlaylist(resolver, songs, id);
        // The count is what bulkInsert reports. Zero, which includes an empty song list, shows the
        // generic failure message.
        if (added > 0) {
            Toast.makeText(context, SongCountFormatter.getAddedMessage(context.getResources(), added, playlistName),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_LONG).show();
        }
    }

}

/*
 * Builds a confirmation alert whose message is a heading followed by one song title per line, and
 * keeps the list so the Delete listener can read it back.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.free.music.model.Song;

import java.util.List;

/**
 * Lists the songs about to be deleted; Delete calls the listener with this dialog, whose
 * getSongs() are the songs to delete.
 */
public class DeleteConfirmDialog extends AlertDialog {

    /**
     * Kept as given rather than copied, so changes the caller makes to the list later show up in
     * getSongs.
     */
    private final List<Song> songs;

    public DeleteConfirmDialog(Context context, List<Song> songs, OnClickListener listener) {
        super(context);
        this.songs = songs;
        // Each title goes on its own line after the heading; an empty list leaves only the
        // heading.
        StringBuilder message = new StringBuilder(context.getString(R.string.delete_message));
        for (Song song : songs) {
            message.append('\n').append(song.title);
        }
        setTitle(R.string.delete);
        setMessage(message);
        setButton(BUTTON_POSITIVE, context.getString(R.string.delete), listener);
        // A null listener here means Cancel only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }

    public List<Song> getSongs() {
        return songs;
    }

}

/*
 * Base adapter for song rows that inflates R.layout.song and hands every bind to a SongViewBinder
 * built in the constructor. The binder's hooks call back into this adapter. Subclasses therefore
 * control row state, menu contents and removal through the abstract and overridable methods here
 * instead of touching the binder.
 */
package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.free.music.model.Song;

import java.util.List;

public abstract class SongListAdapter extends BaseSongListAdapter {

    private final SongViewBinder binder;

    public SongListAdapter(Context context, List<Song> data, SongSelectionCallback callback) {
        super(R.layout.song, data);
        binder = new SongViewBinder(context, callback) {
            @Override
            public List<Song> getSongList() {
                // Read when each row is bound, so that row's click listener gets the adapter's
                // item list as it is at that point.
                return SongListAdapter.this.getItems();
            }

            @Override
            public boolean isPlaybackActive() {
                return SongListAdapter.this.isPlaybackActive();
            }

            @Override
            public boolean isSongPlaying(Song s) {
                return SongListAdapter.this.isSongPlaying(s);
            }

            @Override
            public boolean canEditTag() {
                // Tag editing follows isSelectionEnabled, like deleting, so it is on by default.
                return SongListAdapter.this.isSelectionEnabled();
            }

            @Override
            public void onSongRemoved(Song song) {
                SongListAdapter.this.onSongRemoved(song);
            }

            @Override
            public boolean canDelete() {
                // Deleting shares the isSelectionEnabled switch with tag editing, so turning
                // selection off hides both menu items.
                return SongListAdapter.this.isSelectionEnabled();
            }

            @Override
            public void customizeMenu(Menu menu) {
                onPrepareMenu(menu);
            }

            @Override
            public void onSongMenuItemClick(MenuItem item, Song song) {
                SongListAdapter.this.onSongMenuItemClick(item, song);
            }
        };
    }

    @Override
    protected void bindViewHolder(BaseViewHolder holder, Object item) {
        // The casts hold because createViewHolder only makes SongViewHolder instances and the
        // adapter is built from a list of songs.
        bindSongViewHolder((SongViewHolder) holder, (Song) item);
    }

    @Override
    protected SongViewHolder createViewHolder(View view) {
        return new SongViewHolder(view);
    }

    protected void bindSongViewHolder(SongViewHolder holder, Song song) {
        binder.bindView(holder, song);
    }

    public boolean isReorderEnabled() {
        return false;
    }

    public boolean isSelectionEnabled() {
        return true;
    }

    public abstract boolean isSongPlaying(Song song);

    public abstract void onSongRemoved(Song song);

    public abstract boolean isPlaybackActive();

    public void onPrepareMenu(Menu menu) {
    }

    public void onSongMenuItemClick(MenuItem item, Song song) {
    }

}

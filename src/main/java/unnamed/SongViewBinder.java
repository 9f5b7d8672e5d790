/*
 * Fills one song row and wires its touch handling, while subclasses answer questions about
 * playback state, the song list and which menu actions apply. Theme colors, tinted play and pause
 * icons and the selection highlight are resolved once in the constructor and reused for every row.
 * bindView creates a SongPopupMenuListener whose hooks forward to this binder. It then picks the
 * row's click and long-click listeners: selection-aware ones when a SongSelectionCallback is
 * present, otherwise plain playback and the popup menu.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.free.music.model.Song;

import java.util.List;

public abstract class SongViewBinder {

    private final Context context;
    private final int selectedBackground;
    private final int secondaryColor;
    private final int accentColor;
    private final Drawable pauseIcon;
    private final Drawable playIcon;

    /**
     * May be null. In that case rows show no selection highlight and the default listener
     * factories return null.
     */
    protected final SongSelectionCallback selection;

    public SongViewBinder(Context context, SongSelectionCallback selection) {
        this.context = context;
        this.selection = selection;
        this.accentColor = DeviceUtils.getThemeAttrValue(context,
                R.attr.colorAccent);
        this.secondaryColor = DeviceUtils.getThemeAttrValue(context,
                android.R.attr.textColorSecondary);
        this.pauseIcon = DeviceUtils.getTintedDrawable(context,
                R.drawable.ve_pause, accentColor);
        this.playIcon = DeviceUtils.getTintedDrawable(context,
                R.drawable.ve_play, secondaryColor);
        // A dark theme picks the selected_light drawable; any other theme picks selected_dark.
        this.selectedBackground = ThemeUtils.isDarkTheme(context) ?
                R.drawable.selected_light : R.drawable.selected_dark;
    }

    public void bindView(SongViewHolder holder, final Song song) {
        // A new listener is made on each bind, so the popup always acts on the song currently
        // shown in this reused holder.
        SongPopupMenuListener listener = new SongPopupMenuListener(context, song, holder.menuButton) {
            @Override
            protected boolean tryPlayInPlace(Song song) {
                return playInPlace(song);
            }

            @Override
            protected boolean isAlbumAvailable() {
                return SongViewBinder.this.isAlbumAvailable();
            }

            @Override
            protected boolean isArtistAvailable() {
                return SongViewBinder.this.isArtistAvailable();
            }

            @Override
            protected boolean canAddToQueue() {
                return SongViewBinder.this.canAddToQueue();
            }

            @Override
            protected boolean canPlayNext() {
                return SongViewBinder.this.canPlayNext();
            }

            @Override
            protected boolean canDelete() {
                return SongViewBinder.this.canDelete();
            }

            @Override
            protected boolean canAddToPlaylist() {
                return SongViewBinder.this.canAddToPlaylist();
            }

            @Override
            protected boolean canEditTag() {
                return SongViewBinder.this.canEditTag();
            }

            @Override
            protected void onDeleteStarted() {
                SongViewBinder.this.onDeleteStarted();
            }

            @Override
            protected void onSongDeleted(Song song) {
                onSongRemoved(song);
            }

            @Override
            protected void customizeMenu(Menu menu) {
                SongViewBinder.this.customizeMenu(menu);
            }

            @Override
            protected void onOtherMenuItemClick(MenuItem item) {
                SongViewBinder.this.onSongMenuItemClick(item, song);
            }
        };

        // frame is optional. A layout without it, or a binder without a selection, skips the
        // highlight step.
        if (holder.frame != null && selection != null) {
            if (selection.isSelected(song)) {
                holder.frame.setForeground(DeviceUtils.getDrawable(context, selectedBackground));
            } else {
                // Cleared explicitly because the holder may still carry the highlight from a song
                // bound to it earlier.
                holder.frame.setForeground(null);
            }
        }

        boolean isPlaying = isSongPlaying(song);
        // The pause icon needs both this song playing and playback being active. A current but
        // paused song shows the play icon.
        if (isPlaybackActive() && isPlaying) {
            holder.icon.setImageDrawable(pauseIcon);
        } else {
            holder.icon.setImageDrawable(playIcon);
        }

        // The active-row background depends only on isSongPlaying, so a paused current song keeps
        // it while showing the play icon.
        if (isPlaying) {
            holder.ripple.setBackgroundResource(R.drawable.selected_active);
        } else {
            holder.ripple.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.title.setText(song.title);
        // MediaStore's unknown-artist placeholder is replaced by the localized label; other names
        // are shown as stored.
        holder.artist.setText(MediaStore.UNKNOWN_STRING.equals(song.artist) ?
                context.getString(R.string.unknown_artist) : song.artist);
        holder.duration.setText(DeviceUtils.formatDuration(song.duration));
        holder.menuButton.setImageDrawable(new TintedIconDrawable(DeviceUtils.getDrawable(context,
                R.drawable.ic_more_24dp), secondaryColor, accentColor));
        holder.menuButton.setOnLongClickListener(listener);
        holder.menuButton.setOnClickListener(listener);

        View.OnLongClickListener longClickListener = createLongClickListener(song);
        // With the default factory and a selection present, long click toggles selection. Without
        // a selection it opens the same popup as the menu button.
        holder.ripple.setOnLongClickListener(longClickListener == null ? listener :
                longClickListener);

        View.OnClickListener clickListener = createClickListener(song);
        // The fallback reads getSongList at bind time and hands it to SongClickListener. That
        // listener plays the list from this song, or pauses if this song is already current and
        // playing.
        holder.ripple.setOnClickListener(clickListener == null ? new SongClickListener(song, getSongList())
                : clickListener);
    }

    protected abstract List<Song> getSongList();

    protected abstract boolean isSongPlaying(Song song);

    protected abstract boolean isPlaybackActive();

    protected abstract void onSongRemoved(Song song);

    /**
     * Creates listener for the click event. If null is returned {@link SongClickListener}
     * will be used
     *
     * @param song
     * @return click listener for the song item
     */
    protected View.OnClickListener createClickListener(final Song song) {
        // Because this returns a selection-aware listener, bindView falls back to
        // SongClickListener only when selection is null or an override returns null.
        return selection != null ? new SelectionClickListener(song, getSongList(), selection) : null;
    }

    /**
     * Creates listener for the long click event. If null is returned the popup menu listener
     * will be applied
     *
     * @param song
     * @return long click listener for the song item
     */
    protected View.OnLongClickListener createLongClickListener(final Song song) {
        return selection != null ? new SelectionLongClickListener(song, selection) : null;
    }

    protected void onDeleteStarted() {
    }

    protected boolean isAlbumAvailable() {
        return true;
    }

    protected boolean isArtistAvailable() {
        return true;
    }

    protected boolean canAddToQueue() {
        return true;
    }

    /**
     * The default of false makes the popup's play item always start a one-song list.
     */
    protected boolean playInPlace(Song song) {
        return false;
    }

    protected boolean canPlayNext() {
        return true;
    }

    protected boolean canDelete() {
        return true;
    }

    protected boolean canAddToPlaylist() {
        return true;
    }

    protected boolean canEditTag() {
        // Off by default here; the binder built by SongListAdapter overrides it to follow
        // isSelectionEnabled.
        return false;
    }

    protected void customizeMenu(Menu menu) {
    }

    protected void onSongMenuItemClick(MenuItem item, Song song) {
    }

    static class SelectionClickListener extends SongClickListener {

        private final SongSelectionCallback selection;

        public SelectionClickListener(Song song, List<Song> songs, SongSelectionCallback selection) {
            super(song, songs);
            this.selection = selection;
        }

        @Override
        public void onClick(View view) {
            // Outside action mode the row behaves like a plain song click. Inside it, taps only
            // toggle selection.
            if (selection.isActionModeActive()) {
                if (selection.isSelected(song)) {
                    selection.removeSelected(song);
                } else {
                    selection.addSelected(song);
                }
            } else {
                super.onClick(view);
            }
        }

    }

    static class SelectionLongClickListener implements View.OnLongClickListener {

        private final SongSelectionCallback selection;
        private final Song song;

        /**
         * Private, so only this binder's default long-click factory creates it.
         */
        private SelectionLongClickListener(Song song, SongSelectionCallback selection) {
            this.song = song;
            this.selection = selection;
        }

        @Override
        public boolean onLongClick(View view) {
            // Toggles even when no mode is active. Adding the first song is what makes addSelected
            // call startSupportActionMode.
            if (selection.isSelected(song)) {
                selection.removeSelected(song);
            } else {
                selection.addSelected(song);
            }

            return true;
        }

    }

}

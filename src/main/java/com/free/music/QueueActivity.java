/*
 * Shows the playback queue and lets the user reorder it, remove songs, clear it or save it as a
 * playlist. On the first service connection the activity copies the service's queue into a
 * QueueAdapter and attaches an ItemTouchHelper for dragging rows. Later connections only replace
 * the adapter's items. Every edit is first sent to the service and then mirrored in the local
 * list. playingPosition and playbackState, refreshed from the service or from queue and song-list
 * events through updatePlaybackState, decide which row the binder shows as playing.
 */
package com.free.music;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.free.music.model.Song;
import com.free.music.view.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AlbumResolver;
import unnamed.R;
import unnamed.BaseSongListAdapter;
import unnamed.BaseViewHolder;
import unnamed.DeviceUtils;
import unnamed.Highlightable;
import unnamed.InputDialog;
import unnamed.PlaybackModeUtils;
import unnamed.PlayerControls;
import unnamed.QueueChange;
import unnamed.SectionProvider;
import unnamed.SongCountFormatter;
import unnamed.SongListChange;
import unnamed.SongSelectionCallback;
import unnamed.SongViewBinder;
import unnamed.SongViewHolder;
import unnamed.ThemeUtils;
import unnamed.TouchCallback;

public class QueueActivity extends MusicActivity {
    private RecyclerView recyclerView;
    private TextView emptyView;
    private QueueAdapter queueAdapter;
    private ItemTouchHelper touchHelper;

    /**
     * Starts at STATE_NONE until a queue event or a removal supplies a real state.
     */
    private PlaybackModeUtils playbackState = PlaybackModeUtils.STATE_NONE;
    /**
     * -1 until the service connects, so no row matches it as playing before then.
     */
    private int playingPosition = -1;
    private Drawable dragHandle;
    private int highlightColor;
    /**
     * While true, updatePlaybackState still stores the new position and state but skips notifying
     * the adapter.
     */
    private boolean suppressRefresh = false;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.recycler_page);
        setTitle(R.string.playing_queue);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(DeviceUtils.createLinearLayoutManager(this));
        emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_songs_queue);

        FastScroller fastScroller = (FastScroller) findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        // A single tinted drawable in the secondary text colour, set on every row's drag anchor in
        // QueueViewHolder.findViews.
        dragHandle = DeviceUtils.getTintedDrawable(this, R.drawable.ve_drag, DeviceUtils.getThemeAttrValue(this, android.R.attr.textColorSecondary));
        // A translucent overlay, dark on light themes and light on dark ones, painted behind a row
        // while it is highlighted.
        highlightColor = ThemeUtils.isLightTheme(this) ? Color.parseColor("#24000000") : Color.parseColor("#24FFFFFF");
    }

    @Override
    protected int getCurrentNavItemId() {
        return R.id.queue;
    }

    private void updateEmptyView() {
        // Shows the empty view unless the adapter exists and getItemCount() is above zero.
        if (queueAdapter != null && queueAdapter.getItemCount() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);

        PlayerControls musicService = getMusicService();
        if (musicService != null) {
            List<Song> playingQueue = musicService.getQueue();
            playingPosition = musicService.getQueuePosition();
            if (queueAdapter == null) {
                queueAdapter = new QueueAdapter(new ArrayList<>(playingQueue));
                recyclerView.setAdapter(queueAdapter);

                touchHelper = new ItemTouchHelper(new TouchCallback(queueAdapter));
                touchHelper.attachToRecyclerView(recyclerView);
            } else {
                queueAdapter.setItems(new ArrayList<>(playingQueue));
                queueAdapter.notifyDataSetChanged();
            }
            // Scrolls to the row just before the playing one, so for example a playing position of
            // 5 scrolls to 4. A position of 0, or one outside the queue, leaves the list where it
            // is.
            if (playingPosition > 0 && playingPosition < playingQueue.size()) {
                recyclerView.scrollToPosition(playingPosition - 1);
            }
            updateEmptyView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Both entries go to the overflow menu, never the action bar.
        MenuItem item = menu.add(0, R.id.menu_clear_queue, 0, R.string.clear_queue);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item = menu.add(0, R.id.menu_save_as_playlist, 0, R.string.save_as_playlist);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_save_as_playlist) {
            // The dialog only opens when there is something to save.
            if (queueAdapter != null && queueAdapter.getItemCount() > 0) {
                InputDialog dialog = new InputDialog(this, R.string.new_playlist, getString(R.string.playlist_message), "");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked again on OK, because the queue may have changed while the dialog
                        // was open. The songs are copied at the moment of the click.
                        if (queueAdapter != null && queueAdapter.getItemCount() > 0) {
                            List<Song> playingQueue = new ArrayList<>(queueAdapter.getItems());
                            InputDialog inputDialog = (InputDialog) dialog;
                            String playlistName = inputDialog.getInputText();
                            ContentResolver contentResolver = getContentResolver();
                            long id = AlbumResolver.createPlaylist(contentResolver, playlistName);
                            // A playlist id of -1 means the playlist could not be created.
                            // Otherwise the count of added songs picks between the added message
                            // and the failure message.
                            if (id != -1) {
                                int success = AlbumResolver.addToPlaylist(contentResolver, playingQueue, id);

                                if (success > 0) {
                                    String message = SongCountFormatter.getAddedMessage(getResources(), success, playlistName);
                                    Toast.makeText(QueueActivity.this, message, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(QueueActivity.this, R.string.operation_failed, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(QueueActivity.this, R.string.playlist_create_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
                dialog.show();
            }
        } else if (id == R.id.menu_clear_queue) {
            PlayerControls musicService = getMusicService();
            if (musicService != null) {
                // After clearing, the list and position are read back from the service instead of
                // being emptied locally, so the screen shows whatever the service now holds.
                musicService.clearQueue();
                if (queueAdapter != null) {
                    queueAdapter.setItems(new ArrayList<>(musicService.getQueue()));
                    playingPosition = musicService.getQueuePosition();
                    queueAdapter.notifyDataSetChanged();
                    updateEmptyView();
                }
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter and animator from the view and drops the references. Callbacks that
        // arrive later see a null queueAdapter and skip their refresh.
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        queueAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onSongListChanged(SongListChange change) {
        super.onSongListChanged(change);

        // The fresh position comes from the service and falls back to the last known one when
        // there is no service. The stored playback state is passed on unchanged.
        int position = playingPosition;
        PlayerControls musicService = getMusicService();
        if (musicService != null) {
            position = musicService.getQueuePosition();
        }
        updatePlaybackState(position, playbackState);
    }

    @Override
    public void onQueueChanged(QueueChange change) {
        super.onQueueChanged(change);

        // Takes its state from the event but keeps the stored position.
        updatePlaybackState(playingPosition, change.state);
    }

    /**
     * Refreshes only when the position or the state differs. Example: with playingPosition 2, a
     * call with position 2 and the same state does nothing, while position 3 stores 3 and redraws,
     * unless suppressRefresh is set.
     */
    private void updatePlaybackState(int position, PlaybackModeUtils state) {
        if (position != playingPosition || !PlaybackModeUtils.isSame(playbackState, state)) {
            playingPosition = position;
            playbackState = state;
            if (queueAdapter != null && !suppressRefresh) {
                queueAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Acts as SectionProvider, giving the fast scroller a letter per row, and as
     * TouchCallback.ItemMoveListener, handling drag moves.
     */
    class QueueAdapter extends BaseSongListAdapter implements SectionProvider, TouchCallback.ItemMoveListener {

        public QueueAdapter(List<Song> queueItems) {
            super(R.layout.queue_item, queueItems);
        }

        @Override
        protected void bindViewHolder(BaseViewHolder viewHolder, Object o) {
            bindSongRow((QueueViewHolder) viewHolder, (Song) o);
        }

        private SongSelectionCallback selectionCallback = new SongSelectionCallback(QueueActivity.this) {
            @Override
            protected void populateSelectionMenu(Menu menu) {
                MenuItemCompat.setShowAsAction(menu.add(0, R.id.selection_add_playlist, 0, R.string.add_to_playlist), MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setShowAsAction(menu.add(0, R.id.selection_add_favorite, 0, R.string.add_to_favorites), MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setShowAsAction(menu.add(0, R.id.selection_remove_queue, 0, R.string.remove_from_queue), MenuItem.SHOW_AS_ACTION_NEVER);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean success = false;

                // getSelectedSongs is read twice before finishActionMode, so both calls still see
                // the same selection. The item counts as handled even when no service is
                // connected.
                if (item.getItemId() == R.id.selection_remove_queue) {
                    PlayerControls musicService = getMusicService();
                    if (musicService != null) {
                        musicService.removeFromQueue(getSelectedSongs());
                        onSelectionDeleted(getSelectedSongs());
                        finishActionMode();
                    }
                    success = true;
                } else {
                    success = super.onActionItemClicked(mode, item);
                }

                return success;
            }

            @Override
            protected void onSelectionChanged() {
                if (queueAdapter != null) {
                    queueAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onSelectionDeleted(List<Song> songs) {
                if (getItems() != null) {
                    getItems().removeAll(songs);
                    PlayerControls musicService = getMusicService();
                    if (musicService != null) {
                        playingPosition = musicService.getQueuePosition();
                        playbackState = musicService.getState();
                    }
                    if (queueAdapter != null) {
                        queueAdapter.notifyDataSetChanged();
                    }
                    updateEmptyView();
                }
            }
        };

        /**
         * Binds each queue row and answers the binder's questions about playback, using the local
         * list and the stored position and state.
         */
        private SongViewBinder selectionHelper = new SongViewBinder(QueueActivity.this, selectionCallback) {
            @Override
            protected List<Song> getSongList() {
                return getItems();
            }

            @Override
            protected boolean isPlaybackActive() {
                return PlaybackModeUtils.isPlayingState(playbackState);
            }

            @Override
            protected boolean isSongPlaying(Song song) {
                // Matches the song by its first index in the local list, and a stopped state never
                // counts as playing.
                return playingPosition == getItems().indexOf(song) && playbackState != PlaybackModeUtils.STATE_STOPPED;
            }

            @Override
            protected void onDeleteStarted() {
                super.onDeleteStarted();
                // Stays set until onSongRemoved runs, so queue events do not refresh the list
                // during that time.
                suppressRefresh = true;
            }

            @Override
            protected void onSongRemoved(Song song) {
                if (getItems() != null && getItems().remove(song)) {
                    PlayerControls musicService = getMusicService();
                    if (musicService != null) {
                        playingPosition = musicService.getQueuePosition();
                        playbackState = musicService.getState();
                    }
                    if (queueAdapter != null) {
                        queueAdapter.notifyDataSetChanged();
                    }
                    updateEmptyView();
                }
                suppressRefresh = false;
            }

            @Override
            protected boolean canDelete() {
                return false;
            }

            @Override
            protected boolean playInPlace(Song song) {
                if (song != null) {
                    PlayerControls musicService = getMusicService();
                    if (musicService != null) {
                        List<Song> songs = musicService.getQueue();
                        int currentPosition = musicService.getQueuePosition();
                        int position = songs.indexOf(song);

                        // tapping the current song toggles play/pause
                        if (position == currentPosition) {
                            if (PlaybackModeUtils.isPlayingState(musicService.getState())) {
                                musicService.pause();
                            } else {
                                musicService.play();
                            }
                        } else {
                            if (position >= 0 && position < songs.size()) {
                                musicService.setQueueAt(songs, position, musicService.isShuffle());
                            }
                        }
                    }
                }
                return true;
            }

            @Override
            protected boolean canPlayNext() {
                return false;
            }

            @Override
            protected boolean canAddToQueue() {
                return false;
            }

            @Override
            protected void customizeMenu(Menu menu) {
                menu.add(0, R.id.menu_remove_queue, 0, R.string.remove_from_queue);
            }

            @Override
            protected void onSongMenuItemClick(MenuItem item, Song song) {
                if (item.getItemId() == R.id.menu_remove_queue) {
                    PlayerControls musicService = getMusicService();
                    if (musicService != null &&
                            song != null) {
                        List<Song> songs = new ArrayList<>();
                        songs.add(song);
                        musicService.removeFromQueue(songs);
                        // The service removes the song first, and then onSongRemoved drops it from
                        // the local list and clears suppressRefresh.
                        onSongRemoved(song);
                    }
                }
            }

            @Override
            protected View.OnClickListener createClickListener(final Song song) {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // During action mode a tap toggles the row's selection, and otherwise it
                        // plays the song.
                        if (selection != null && selection.isActionModeActive()) {
                            if (selection.isSelected(song)) {
                                selection.removeSelected(song);
                            } else {
                                selection.addSelected(song);
                            }
                        } else {
                            playInPlace(song);
                        }
                    }
                };
            }

        };

        protected QueueViewHolder createViewHolder(View view) {
            return new QueueViewHolder(view);
        }

        protected void bindSongRow(final QueueViewHolder holder, Song song) {
            // The anchor listener is set again on each bind, so it always drags the holder being
            // bound. Returning false leaves the touch event unconsumed.
            selectionHelper.bindView(holder, song);
            holder.dragAnchor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        if (touchHelper != null) {
                            touchHelper.startDrag(holder);
                        }
                    }
                    return false;
                }
            });
        }

        @Override
        public String getSectionName(int i) {
            Song song = (Song) getItem(i);
            String sectionName = null;
            if (song != null && !TextUtils.isEmpty(song.title)) {
                sectionName = Character.toString(song.title.charAt(0));
            }
            return sectionName;
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            boolean success = false;

            List<Song> songs = getItems();
            if (songs != null) {
                int size = songs.size();
                if (fromPosition >= 0 && toPosition >= 0 &&
                        fromPosition < size && toPosition < size) {

                    Song currentSong = null;
                    if (playingPosition >= 0 && playingPosition < songs.size()) {
                        currentSong = songs.get(playingPosition);
                    }

                    Collections.swap(songs, fromPosition, toPosition);
                    notifyItemMoved(fromPosition, toPosition);

                    // keep tracking the playing song after the swap
                    if (currentSong != null) {
                        playingPosition = songs.indexOf(currentSong);
                    }

                    PlayerControls musicService = getMusicService();
                    if (musicService != null) {
                        musicService.replaceQueue(songs, playingPosition, musicService.isShuffle());
                    }
                    success = true;
                }
            }

            return success;
        }

    }

    /**
     * Highlightable hooks paint the row's content view with highlightColor, then set it back to
     * transparent.
     */
    class QueueViewHolder extends SongViewHolder implements Highlightable {
        private View contentView;
        private ImageView dragAnchor;

        public QueueViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void findViews(View itemView) {
            super.findViews(itemView);

            this.contentView = itemView.findViewById(R.id.content);
            this.dragAnchor = (ImageView) itemView.findViewById(R.id.anchor);
            this.dragAnchor.setImageDrawable(dragHandle);
        }

        @Override
        public void onItemSelected() {
            this.contentView.setBackgroundColor(highlightColor);
        }

        @Override
        public void onItemClear() {
            this.contentView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}

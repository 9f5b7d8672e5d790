/*
 * Shows the device's albums as cards or list rows, loading them off the main thread whenever the
 * fragment resumes or its tab becomes visible. reload() starts a BaseLoaderTask that calls
 * AlbumResolver.getAlbums, and its onPostExecute either builds a new adapter and layout (first
 * load or changed "albumShow") or swaps the new items into the existing adapter. Both adapters
 * attach an AlbumClickListener that opens AlbumActivity and an AlbumMenuListener whose popup loads
 * the album's songs before acting on them. Artwork loading through the one shared ArtworkLoader
 * pauses while the list is dragged or fast-scrolled and is cancelled when the tab is hidden.
 */
package com.free.music.fragment;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.free.music.AlbumActivity;
import com.free.music.model.Album;
import com.free.music.model.Song;
import com.free.music.view.FastScroller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AddToPlaylistDialog;
import unnamed.AlbumResolver;
import unnamed.AppLog;
import unnamed.ArtworkLoader;
import unnamed.BaseLoaderTask;
import unnamed.BaseSongListAdapter;
import unnamed.DeleteConfirmDialog;
import unnamed.DeviceUtils;
import unnamed.GridSpacingDecoration;
import unnamed.ListSpacingDecoration;
import unnamed.MediaComparators;
import unnamed.MediaLoaders;
import unnamed.PaletteCardListener;
import unnamed.PlaybackHelper;
import unnamed.R;
import unnamed.RatingPrompt;
import unnamed.Reloadable;
import unnamed.SectionProvider;
import unnamed.SongCountFormatter;
import unnamed.SongFileDeleteTask;
import unnamed.ThreadPools;

/**
 * Lists albums, in the order of "albumMSort". "albumShow" picks the layout: 0 a grid of cards,
 * 1 a list.
 */
public class AlbumFragment extends CardFragment implements Reloadable {

    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Null until the first load finishes. It is kept across view rebuilds and replaced whenever
     * the stored view type no longer matches the layout manager.
     */
    private BaseSongListAdapter<Album, ?> adapter;
    /**
     * The decoration currently added, remembered so updateLayout can remove it before adding the
     * next one; otherwise spacing would pile up with each layout switch.
     */
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Made in onCreate, so it exists before any view and outlives view rebuilds; both adapters and
     * all the scroll listeners share it.
     */
    private ArtworkLoader artworkLoader;
    // Set while the list is dragged; menu clicks are ignored then.
    private boolean scrolling = false;
    /**
     * The running or last load. A new reload cancels it if it has not finished, so only the newest
     * result is applied.
     */
    private AsyncTask<Void, Void, List<Album>> loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        artworkLoader = new ArtworkLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Layout manager and decoration come from the preference before the adapter is set. On the
        // very first creation the adapter is still null, and the first load sets it.
        updateLayout(getViewType());
        // A view made again (the tab hidden and shown) gets the adapter the fragment kept.
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Dragging sets scrolling and pauses artwork, and only the idle state clears both.
                // A fling that follows a drag (settling) therefore keeps both in place until the
                // list stops.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolling = true;
                    artworkLoader.pause();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                    artworkLoader.resume();
                }
            }
        });

        emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_albums);

        FastScroller fastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // Fast scrolling pauses artwork too but leaves scrolling unchanged, so menu clicks are not
        // blocked by it.
        fastScroller.setOnFastScrollListener(new FastScroller.OnFastScrollListener() {
            @Override
            public void onFastScrollStart() {
                artworkLoader.pause();
            }

            @Override
            public void onFastScrollStop() {
                artworkLoader.resume();
            }
        });
        return view;
    }

    private int getViewType() {
        // Read on every call rather than cached, so a changed "albumShow" takes effect at the next
        // load. Any value other than 0 gives the list layout.
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("albumShow", 0);
    }

    private void updateLayout(int viewType) {
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }

        // The grid gets card_padding both as left padding and as decoration spacing, with the
        // column count taken from the current configuration. The list drops the padding and spaces
        // rows by list_padding.
        if (viewType == 0) {
            recyclerView.setLayoutManager(DeviceUtils.createGridLayoutManager(getActivity(), DeviceUtils.getGridColumnCount(getResources().getConfiguration())));
            int padding = getResources().getDimensionPixelSize(R.dimen.card_padding);
            recyclerView.setPadding(padding, 0, 0, 0);
            itemDecoration = new GridSpacingDecoration(padding);
        } else {
            recyclerView.setLayoutManager(DeviceUtils.createLinearLayoutManager(getActivity()));
            recyclerView.setPadding(0, 0, 0, 0);
            itemDecoration = new ListSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.list_padding));
        }
        recyclerView.addItemDecoration(itemDecoration);
    }

    private void updateEmptyView() {
        // While there is no adapter the message stays invisible. It shows only once a load has
        // produced zero albums or the last album was deleted.
        emptyView.setVisibility(adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads, and this is also how the first load starts.
        reload();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible reloads only after a first load has built the adapter. Before that,
        // onResume starts the load.
        if (isVisibleToUser) {
            if (adapter != null) {
                reload();
            }
        } else if (artworkLoader != null) {
            artworkLoader.cancelAll();
        }
    }

    /**
     * Loads the albums again; the adapter is rebuilt when the view preference changed.
     */
    @Override
    public void reload() {
        // Nothing can be filled before onCreateView has run.
        if (recyclerView == null) {
            return;
        }
        // AsyncTask then calls onCancelled instead of onPostExecute, so the older list is never
        // applied over this one.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        loadTask = new BaseLoaderTask<Void, Void, List<Album>>(adapter == null ? 10 : 11) {
            @Override
            protected List<Album> runInBackground(Void... params) {
                // Returns null once the fragment has lost its activity, and onPostExecute treats
                // that as nothing to show.
                return getActivity() != null ? AlbumResolver.getAlbums(getActivity()) : null;
            }

            @Override
            protected void onPostExecute(List<Album> albums) {
                // Results that arrive after the fragment was detached, or after the activity began
                // finishing, are dropped.
                if (albums == null || getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                try {
                    int viewType = getViewType();
                    // The current layout manager reflects the view type last applied. For example,
                    // if the grid is shown but "albumShow" is now 1, isGrid is true while viewType
                    // == 0 is false, so the adapter and the layout are both replaced.
                    boolean isGrid = recyclerView.getLayoutManager() instanceof GridLayoutManager;
                    if (adapter == null || isGrid != (viewType == 0)) {
                        adapter = viewType == 0 ? new AlbumGridAdapter(albums) : new AlbumListAdapter(albums);
                        updateLayout(viewType);
                        recyclerView.setAdapter(adapter);
                    } else if (!MediaComparators.albumListsEqual(albums, adapter.getItems())) {
                        adapter.setItems(albums);
                        adapter.notifyDataSetChanged();
                    }
                    updateEmptyView();
                } catch (Throwable e) {
                    AppLog.logException(e);
                }
            }
        };
        loadTask.executeOnExecutor(ThreadPools.newThreadExecutor);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the grid depends on the configuration. Its span count is recomputed from the new
        // configuration and laid out again without a reload.
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanCount(DeviceUtils.getGridColumnCount(newConfig));
            manager.requestLayout();
        }
    }

    /**
     * Fast-scroll section label: the name's first character upper-cased, e.g. "abbey" gives "A".
     * It is null for a missing album or an empty name.
     */
    private String getSection(Album album) {
        if (album != null && !TextUtils.isEmpty(album.name)) {
            return Character.toString(album.name.charAt(0)).toUpperCase();
        }
        return null;
    }

    private String getArtistName(Album album) {
        // Albums whose artist is stored as "<unknown>" show the localized unknown-artist text
        // instead.
        return "<unknown>".equals(album.artist) ? getString(R.string.unknown_artist) : album.artist;
    }

    /**
     * Card items, for view type 0.
     */
    class AlbumGridAdapter extends BaseGridAdapter<Album> implements SectionProvider {
        AlbumGridAdapter(List<Album> data) {
            super(data);
        }

        @Override
        protected void bindViewHolder(CardViewHolder holder, Album album) {
            super.bindViewHolder(holder, album);

            // One listener serves the menu button's click and long-click and the card's
            // long-click, so a long press anywhere opens the same popup. A plain tap on the card
            // opens the album.
            AlbumMenuListener listener = new AlbumMenuListener(album, holder.menuButton);
            holder.menuButton.setOnClickListener(listener);
            holder.menuButton.setOnLongClickListener(listener);
            holder.ripple.setOnLongClickListener(listener);
            holder.ripple.setOnClickListener(new AlbumClickListener(album, holder.artwork));

            holder.title.setText(album.name);
            holder.subtitle.setText(getArtistName(album));
            holder.detail.setText(SongCountFormatter.formatSongCount(getResources(), album.songCount));

            // Unlike list rows, cards pass a PaletteCardListener built from the card and the
            // album, and use the img_album resource as the placeholder.
            artworkLoader.loadAlbum(album, new PaletteCardListener(holder.card, album), holder.artwork, R.drawable.img_album, true, true);
        }

        @Override
        public String getSectionName(int position) {
            return getSection(getItem(position));
        }
    }

    /**
     * List items, for view type 1.
     */
    class AlbumListAdapter extends BaseListAdapter<Album> implements SectionProvider {
        private final Drawable placeholderDrawable;

        AlbumListAdapter(List<Album> data) {
            super(data);
            // mutate() gives this adapter its own drawable state, so the tint set next does not
            // spread to other uses of img_album. One tinted copy then serves every row.
            placeholderDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.img_album).mutate();
            placeholderDrawable.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_ATOP);
        }

        @Override
        protected void bindViewHolder(ListViewHolder holder, Album album) {
            super.bindViewHolder(holder, album);

            AlbumMenuListener listener = new AlbumMenuListener(album, holder.menuButton);
            holder.menuButton.setOnClickListener(listener);
            holder.menuButton.setOnLongClickListener(listener);
            holder.ripple.setOnLongClickListener(listener);
            holder.ripple.setOnClickListener(new AlbumClickListener(album, holder.artwork));

            holder.title.setText(album.name);
            holder.subtitle.setText(getArtistName(album));
            holder.detail.setText(SongCountFormatter.formatSongCount(getResources(), album.songCount));

            // No card listener here: list rows pass null and use the shared tinted placeholder.
            artworkLoader.loadAlbum(album, null, holder.artwork, placeholderDrawable, true, true);
        }

        @Override
        public String getSectionName(int position) {
            return getSection(getItem(position));
        }
    }

    /**
     * Opens the album screen, with a shared-element transition when the artwork is cached.
     */
    class AlbumClickListener implements View.OnClickListener {
        /**
         * Weak, so a listener kept by an old row does not hold its artwork view. A cleared
         * reference makes onClick fall back to a plain start.
         */
        private final WeakReference<View> viewRef;
        private final Album album;

        AlbumClickListener(Album album, View artwork) {
            this.viewRef = new WeakReference<>(artwork);
            this.album = album;
        }

        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }
            Intent intent = new Intent(getActivity(), AlbumActivity.class);
            // The album travels to AlbumActivity as a parcelable under "album".
            DeviceUtils.putParcelableInBundle(intent, "album", album);

            // The shared-element transition runs only on Lollipop and later, when the album's
            // bitmap is already cached and the artwork view still exists. Otherwise the screen
            // opens without it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || artworkLoader.getCachedAlbumBitmap(album, true) == null || viewRef.get() == null) {
                startActivity(intent);
            } else {
                intent.putExtra("orientation", getResources().getConfiguration().orientation);
                List<Pair> pairs = new ArrayList<>();
                View navigationBar = null;
                // When the decor view has a navigation bar background, it is shared too, under the
                // platform's own transition name.
                if (getActivity().getWindow() != null && getActivity().getWindow().getDecorView() != null) {
                    navigationBar = getActivity().getWindow().getDecorView().findViewById(android.R.id.navigationBarBackground);
                }
                if (navigationBar != null) {
                    pairs.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                }
                // The transition name includes the album id, e.g. album 42 gives
                // "shared_album_image_42". The opened screen has to use the same name for the
                // artwork to move.
                pairs.add(Pair.create(viewRef.get(), "shared_album_image_" + album.id));
                //noinspection unchecked
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairs.toArray(new Pair[pairs.size()]));
                ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
            }
        }
    }

    /**
     * Popup menu for one album: Play, Add to playlist, Add to queue, Delete.
     */
    class AlbumMenuListener implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
        private final Album album;
        /**
         * The menu button, which anchors the popup while it is still alive.
         */
        private final WeakReference<View> viewRef;

        AlbumMenuListener(Album album, View menuButton) {
            this.album = album;
            this.viewRef = new WeakReference<>(menuButton);
        }

        @Override
        public void onClick(View v) {
            // Ignored while the list is being dragged, so a touch that starts a drag does not also
            // open a menu.
            if (!scrolling) {
                try {
                    // The popup anchors on the menu button even when the card was long-pressed,
                    // and falls back to the clicked view only once the button reference is
                    // cleared.
                    View anchor = viewRef.get() == null ? v : viewRef.get();
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), anchor);
                    popupMenu.inflate(R.menu.album_menu);
                    popupMenu.setOnMenuItemClickListener(this);
                    popupMenu.show();
                } catch (Throwable e) {
                    // If building or showing the popup fails, the error is logged and no menu
                    // appears.
                    AppLog.logException(e);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            onClick(v);
            // Returning true consumes the long press.
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every action first loads the album's songs with a MediaLoaders.AlbumSongsTask and
            // does its work in onSongsLoaded, once the list is ready.
            int itemId = item.getItemId();
            if (itemId == R.id.play) {
                new MediaLoaders.AlbumSongsTask(getActivity(), album, 9) {
                    @Override
                    public void onSongsLoaded(List<Song> songs) {
                        // The rating prompt is considered only when play reports success.
                        if (PlaybackHelper.play(getActivity(), songs, null)) {
                            RatingPrompt.showRatePromptIfNeeded(getActivity());
                        }
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            } else if (itemId == R.id.add2playlist) {
                new MediaLoaders.AlbumSongsTask(getActivity(), album, 9) {
                    @Override
                    public void onSongsLoaded(List<Song> songs) {
                        // No dialog opens for an album that turned out empty or once the activity
                        // is gone. The album name goes to the dialog along with the songs.
                        if (getActivity() != null && songs.size() > 0) {
                            new AddToPlaylistDialog(getActivity(), songs, album.name).show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            } else if (itemId == R.id.add2queue) {
                new MediaLoaders.AlbumSongsTask(getActivity(), album, 9) {
                    @Override
                    public void onSongsLoaded(List<Song> songs) {
                        // The count is taken before the call, and the toast reports it only when
                        // addToQueue reports success.
                        int size = songs.size();
                        if (PlaybackHelper.addToQueue(getActivity(), songs)) {
                            Toast.makeText(getActivity(), SongCountFormatter.formatQueuedCount(getResources(), size), Toast.LENGTH_LONG).show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            } else if (itemId == R.id.delete) {
                new MediaLoaders.AlbumSongsTask(getActivity(), album, 9) {
                    @Override
                    public void onSongsLoaded(List<Song> songs) {
                        if (getActivity() != null) {
                            new DeleteConfirmDialog(getActivity(), songs, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes the songs the dialog holds at confirmation, not
                                    // directly the list loaded before it opened.
                                    final List<Song> toDelete = ((DeleteConfirmDialog) dialog).getSongs();
                                    new SongFileDeleteTask(getActivity(), toDelete) {
                                        @Override
                                        protected void onResolverReady(ContentResolver resolver) {
                                            // Each song is removed through the resolver the task
                                            // supplies. With no resolver, nothing is removed here.
                                            if (resolver != null) {
                                                for (Song song : toDelete) {
                                                    AlbumResolver.deleteSong(resolver, song);
                                                }
                                            }
                                        }

                                        @Override
                                        protected void onTaskFinished(Void result) {
                                            // The whole album row is dropped with an item-removal
                                            // animation, e.g. the third card is at position 2. If
                                            // the album is no longer listed, for instance after a
                                            // reload replaced the items, nothing changes. The
                                            // empty message is checked again because this may have
                                            // been the last album.
                                            int position = adapter.getItems().indexOf(album);
                                            if (position != -1) {
                                                adapter.getItems().remove(position);
                                                adapter.notifyItemRemoved(position);
                                                updateEmptyView();
                                            }
                                        }
                                    }.executeOnExecutor(ThreadPools.newThreadExecutor);
                                }
                            }).show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            }
            // Every menu item counts as handled, including ones matched by no branch.
            return true;
        }
    }
}

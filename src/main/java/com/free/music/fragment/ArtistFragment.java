/*
 * Shows the device's artists in a RecyclerView tab, either as cards or as rows, and acts on them
 * through a popup menu. onCreateView builds the list and picks its layout manager, while onResume
 * and setUserVisibleHint decide when to load. reload runs the artist query in the background, and
 * its onPostExecute either builds a new adapter, swaps the layout to match the preference, or
 * gives new items to the existing adapter. The adapter, the artwork loader, the cached artwork
 * flags and the scrolling flag are fields shared by the adapters and listeners. artworkLoader is
 * made in onCreate and must exist before any view callback or bind uses it. Menu actions first
 * load the artist's songs and then play, queue, add them to a playlist or delete them.
 */
package com.free.music.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.free.music.ArtistActivity;
import com.free.music.TagArtistActivity;
import com.free.music.model.Artist;
import com.free.music.model.Song;
import com.free.music.view.FastScroller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsTracker;
import unnamed.AppLog;
import unnamed.R;
import unnamed.AlbumResolver;
import unnamed.ArtworkLoader;
import unnamed.BaseLoaderTask;
import unnamed.BaseSongListAdapter;
import unnamed.DeviceUtils;
import unnamed.MediaComparators;
import unnamed.MediaLoaders;
import unnamed.PaletteCardListener;
import unnamed.PlaybackHelper;
import unnamed.RatingPrompt;
import unnamed.SongCountFormatter;
import unnamed.SongFileDeleteTask;
import unnamed.ThreadPools;
import unnamed.AddToPlaylistDialog;
import unnamed.DeleteConfirmDialog;
import unnamed.ReloadableFragment;
import unnamed.GridSpacingDecoration;
import unnamed.ListSpacingDecoration;
import unnamed.SectionProvider;

/**
 * Lists artists. The "artistShow" preference picks the layout: 0 gives a grid layout manager with
 * ArtistGridAdapter card items, and any other value gives a linear layout manager with
 * ArtistListAdapter items.
 */
public class ArtistFragment extends CardFragment implements ReloadableFragment {

    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Kept when the view is made again, and null until the first load builds one; onResume and
     * reload use that null to tell a first load from a refresh.
     */
    private BaseSongListAdapter<Artist, ?> adapter;
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Made in onCreate. It is paused during a drag or a fast scroll and resumed when the list goes
     * idle or fast scrolling stops, and all its requests are cancelled when the tab is hidden.
     */
    private ArtworkLoader artworkLoader;

    /**
     * Last seen values of the showArtwork and downloadArtwork preferences, which
     * checkArtworkSettings compares against to decide whether every row must be bound again.
     */
    private boolean showArtwork = true;
    private boolean downloadArtwork = true;
    /**
     * Set when a drag starts and cleared only when the list goes idle; ArtistMenuListener ignores
     * clicks while it is true.
     */
    private boolean scrolling = false;

    /**
     * Only the latest load may deliver a result; reload cancels any unfinished earlier
     * task.
     */
    private AsyncTask<Void, Void, List<Artist>> loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This sets only the layout manager, padding and decoration; the adapter kind is chosen in
        // onResume or reload from the same preference, so the two agree. On a first creation
        // adapter is still null and the list stays empty until onResume.
        updateLayout(preferences.getInt("artistShow", 0));
        // A view made again (the tab hidden and shown) gets the adapter the fragment kept.
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // SETTLING has no branch, so after a fling the artwork stays paused and scrolling
                // stays true until the list comes to rest.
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
        emptyView.setText(R.string.no_artists);

        FastScroller fastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // Fast scrolling pauses artwork requests the same way a drag does, whatever the
        // RecyclerView scroll state is.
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

    /**
     * itemDecoration keeps the decoration last added to recyclerView, so it can be removed before
     * its replacement is made. On the first call it is null and that step is
     * skipped.
     */
    private void updateLayout(int viewType) {
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }

        if (viewType == 0) {
            // Grid: the column count comes from the current configuration and is updated later by
            // onConfigurationChanged. The card padding is applied as left padding and also sizes
            // the spacing decoration.
            recyclerView.setLayoutManager(DeviceUtils.createGridLayoutManager(getActivity(), DeviceUtils.getGridColumnCount(getResources().getConfiguration())));
            int padding = getResources().getDimensionPixelSize(R.dimen.card_padding);
            recyclerView.setPadding(padding, 0, 0, 0);

            itemDecoration = new GridSpacingDecoration(padding);
            recyclerView.addItemDecoration(itemDecoration);
        } else {
            recyclerView.setLayoutManager(DeviceUtils.createLinearLayoutManager(getActivity()));
            // List: all padding is cleared, because an earlier grid layout may have set the left
            // padding on this same RecyclerView.
            recyclerView.setPadding(0, 0, 0, 0);

            int padding = getResources().getDimensionPixelSize(R.dimen.list_padding);
            itemDecoration = new ListSpacingDecoration(padding);
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    /**
     * Called after every adapter change: after the first set, after each applied reload and after
     * an item is removed.
     */
    private void updateEmptyView() {
        // While no adapter is set the empty text stays hidden. It shows only once getItemCount() <=
        // 0. INVISIBLE keeps its space in the layout.
        emptyView.setVisibility(adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader must exist before onCreateView, because its listeners and every bind call it
        // without a null check.
        artworkLoader = new ArtworkLoader(getActivity());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flags are read here, so the first checkArtworkSettings call rebinds rows only if the
        // preferences change after creation.
        showArtwork = sharedPreferences.getBoolean("showArtwork", true);
        downloadArtwork = sharedPreferences.getBoolean("downloadArtwork", true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing loads until the view exists. On the first load, when isFragmentVisible passes,
        // artists are queried right here on the main thread and the adapter is set before onResume
        // returns; otherwise the load is asynchronous. Later resumes reload asynchronously, and
        // only when isFragmentVisible passes.
        if (recyclerView != null) {
            if (adapter == null) {
                if (DeviceUtils.isFragmentVisible(this)) {
                    if (AppLog.debugEnabled) {
                        AppLog.info("Sync loading fragment: " + getClass().getSimpleName());
                    }
                    List<Artist> artists = AlbumResolver.getArtists(getActivity());
                    // The artist size event is sent only when markOnce returns true; reload's
                    // first-build branch uses the same key.
                    if (AnalyticsTracker.markOnce(getActivity(), "artist size")) {
                        AnalyticsTracker.trackEvent("media", "artist size", DeviceUtils.formatCountRange(artists.size()));
                    }

                    // The preference is read again here rather than passed in, and it is the same
                    // key onCreateView gave to updateLayout, so the adapter kind matches the
                    // layout manager.
                    int viewType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("artistShow", 0);
                    if (viewType == 0) {
                        adapter = new ArtistGridAdapter(artists);
                    } else {
                        adapter = new ArtistListAdapter(artists);
                    }
                    recyclerView.setAdapter(adapter);
                    updateEmptyView();
                } else {
                    // With no adapter yet, this check has nothing to notify but still updates the
                    // cached flags before the asynchronous first load.
                    checkArtworkSettings();
                    reload();
                }
            } else if (DeviceUtils.isFragmentVisible(this)) {
                checkArtworkSettings();
                reload();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Showing the tab refreshes only once an adapter exists, because before that onResume does
        // the first load.
        if (isVisibleToUser) {
            if (adapter != null) {
                checkArtworkSettings();
                reload();
            }
        } else if (artworkLoader != null) {
            artworkLoader.cancelAll();
        }
    }

    private void checkArtworkSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showArt = sharedPreferences.getBoolean("showArtwork", true);
        boolean downloadArt = sharedPreferences.getBoolean("downloadArtwork", true);
        // notifyDataSetChanged is called only when either flag changed since the last check. The cached
        // flags are then updated, so the next check compares against the new values.
        if (showArt != showArtwork || downloadArt != downloadArtwork) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            showArtwork = showArt;
            downloadArtwork = downloadArt;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TagArtistActivity renamed an artist.
        if (requestCode == 104 && resultCode == Activity.RESULT_OK) {
            reload();
        }
    }

    @Override
    public void reload() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) also allows the running thread to be interrupted.
            loadTask.cancel(true);
        }

        loadTask = new BaseLoaderTask<Void, Void, List<Artist>>(adapter == null ? 10 : 11) {
            @Override
            protected List<Artist> runInBackground(Void... params) {
                // The result is non-null only when something must change: there is no adapter yet,
                // artistListsEqual finds the contents differ from the adapter's items, or the
                // layout manager no longer matches the preference. For example, the same artists
                // with an unchanged preference give null, and onPostExecute then does nothing.
                if (getActivity() != null) {
                    List<Artist> artists = AlbumResolver.getArtists(getActivity());
                    if (adapter == null || !MediaComparators.artistListsEqual(artists, adapter.getItems()) || isLayoutStale()) {
                        return artists;
                    }
                }
                return null;
            }

            // True when the saved view type no longer matches the current layout manager.
            private boolean isLayoutStale() {
                // Runs on the background thread from runInBackground and again from
                // onPostExecute. Only the values 0 and 1 are checked, so any other stored value
                // never counts as stale. Any exception is logged and treated as not stale.
                if (getActivity() != null) {
                    try {
                        int viewType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("artistShow", 0);
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        // For example, preference 1 with a GridLayoutManager gives true,
                        // preference 0 with a linear manager gives true, and preference 2 gives
                        // false with either manager.
                        if ((viewType == 0 && !(layoutManager instanceof GridLayoutManager)) || (viewType == 1 && layoutManager instanceof GridLayoutManager)) {
                            return true;
                        }
                        return false;
                    } catch (Throwable e) {
                        AppLog.logException(e);
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(List<Artist> artists) {
                // The result is dropped when there was nothing to change, or when the activity is
                // gone or finishing, or the fragment is no longer added.
                if (artists != null && getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    try {
                        int viewType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("artistShow", 0);
                        // A stale layout needs a fresh adapter of the matching kind, because the
                        // grid adapter inflates card holders and the list adapter inflates row
                        // holders. The layout manager and decoration are switched before the new
                        // adapter is attached.
                        if (isLayoutStale()) {
                            if (recyclerView != null) {
                                if (viewType == 0) {
                                    adapter = new ArtistGridAdapter(artists);
                                } else {
                                    adapter = new ArtistListAdapter(artists);
                                }
                                updateLayout(viewType);
                                recyclerView.setAdapter(adapter);
                                updateEmptyView();
                            }
                        } else if (adapter == null) {
                            if (recyclerView != null) {
                                if (AnalyticsTracker.markOnce(getActivity(), "artist size")) {
                                    AnalyticsTracker.trackEvent("media", "artist size", DeviceUtils.formatCountRange(artists.size()));
                                }

                                if (viewType == 0) {
                                    adapter = new ArtistGridAdapter(artists);
                                } else {
                                    adapter = new ArtistListAdapter(artists);
                                }
                                recyclerView.setAdapter(adapter);
                                updateEmptyView();
                            }
                        } else {
                            // Same layout but changed contents: the existing adapter takes the new
                            // list and every row is bound again.
                            adapter.setItems(artists);
                            adapter.notifyDataSetChanged();
                            updateEmptyView();
                        }
                    } catch (Throwable e) {
                        // A failure while applying the result is logged and does not propagate
                        // from the main-thread callback.
                        AppLog.logException(e);
                    }
                }
            }
        };
        // executeOnExecutor runs the task on the given executor instead of AsyncTask's default
        // one.
        loadTask.executeOnExecutor(ThreadPools.newThreadExecutor);
        if (AppLog.debugEnabled) {
            AppLog.info("Async loading fragment: " + getClass().getSimpleName());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the grid depends on the configuration, so its span count is recomputed from
        // newConfig; a linear layout is left as it is.
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanCount(DeviceUtils.getGridColumnCount(newConfig));
            manager.requestLayout();
        }
    }

    /**
     * Binds each artist to a card. Base styling comes first, then listeners, texts, and artwork
     * with a PaletteCardListener that is given the card.
     */
    class ArtistGridAdapter extends BaseGridAdapter<Artist> implements SectionProvider {
        public ArtistGridAdapter(List<Artist> data) {
            super(data);
        }

        @Override
        protected void bindViewHolder(CardViewHolder holder, Artist artist) {
            super.bindViewHolder(holder, artist);

            ArtistMenuListener listener = new ArtistMenuListener(artist, holder.menuButton);
            holder.menuButton.setOnClickListener(listener);
            holder.menuButton.setOnLongClickListener(listener);
            holder.ripple.setOnLongClickListener(listener);
            holder.ripple.setOnClickListener(new ArtistClickListener(artist, holder.artwork));

            // The stored name "<unknown>" is shown as the localised unknown-artist string.
            holder.title.setText("<unknown>".equals(artist.name) ? getString(R.string.unknown_artist) : artist.name);
            holder.subtitle.setText(SongCountFormatter.formatAlbumCount(getResources(), artist.albumCount));
            holder.detail.setText(SongCountFormatter.formatSongCount(getResources(), artist.songCount));

            // The img_artist resource is the placeholder. These requests go through the same
            // loader that is paused while the list scrolls.
            artworkLoader.loadArtist(artist, new PaletteCardListener(holder.card, artist), holder.artwork, R.drawable.img_artist, true, true);
        }

        @Override
        public String getSectionName(int position) {
            // Returns the first character of the name as shown, so an unknown artist is labelled
            // with the first letter of the localised string; for example "Beatles" gives "B". Null
            // comes back for a null artist or an empty name.
            Artist artist = getItem(position);
            if (artist != null && !TextUtils.isEmpty(artist.name)) {
                return Character.toString((artist.name.equals("<unknown>") ? getString(R.string.unknown_artist) : artist.name).charAt(0));
            }
            return null;
        }
    }

    class ArtistListAdapter extends BaseListAdapter<Artist> implements SectionProvider {
        /**
         * One tinted placeholder is built per adapter and reused by each row it binds.
         */
        private Drawable placeholderDrawable;

        public ArtistListAdapter(List<Artist> data) {
            super(data);
            // mutate() keeps the color filter from reaching other users of this drawable.
            // secondaryTextColor is already set because the BaseListAdapter constructor runs
            // first. A single placeholder instance serves every row.
            placeholderDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.img_artist_arc).mutate();
            placeholderDrawable.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_ATOP);
        }

        @Override
        protected void bindViewHolder(ListViewHolder holder, Artist artist) {
            super.bindViewHolder(holder, artist);

            ArtistMenuListener listener = new ArtistMenuListener(artist, holder.menuButton);
            holder.menuButton.setOnClickListener(listener);
            holder.menuButton.setOnLongClickListener(listener);
            holder.ripple.setOnLongClickListener(listener);
            holder.ripple.setOnClickListener(new ArtistClickListener(artist, holder.artwork));

            holder.title.setText("<unknown>".equals(artist.name) ? getString(R.string.unknown_artist) : artist.name);
            holder.subtitle.setText(SongCountFormatter.formatAlbumCount(getResources(), artist.albumCount));
            holder.detail.setText(SongCountFormatter.formatSongCount(getResources(), artist.songCount));

            // The listener is null, so rows get no palette colours, unlike the cards.
            artworkLoader.loadArtist(artist, null, holder.artwork, placeholderDrawable, true, true);
        }

        @Override
        public String getSectionName(int position) {
            Artist artist = getItem(position);
            if (artist != null && !TextUtils.isEmpty(artist.name)) {
                return Character.toString((artist.name.equals("<unknown>") ? getString(R.string.unknown_artist) : artist.name).charAt(0));
            }
            return null;
        }
    }

    /**
     * Opens ArtistActivity for the artist. The artwork view is held through a weak reference, so a
     * listener that outlives its row does not keep that view reachable.
     */
    class ArtistClickListener implements View.OnClickListener {
        private final WeakReference<View> viewRef;
        private Artist artist;

        public ArtistClickListener(Artist artist, View artwork) {
            this.viewRef = new WeakReference<>(artwork);
            this.artist = artist;
        }

        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), ArtistActivity.class);
                DeviceUtils.putParcelableInBundle(intent, "artist", artist);

                // The plain start is used before Lollipop, when the artist bitmap is not in the
                // loader's cache, or when the artwork view has been collected; otherwise the
                // shared-element transition is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || artworkLoader.getCachedArtistBitmap(artist, true) == null || viewRef.get() == null) {
                    startActivity(intent);
                } else {
                    intent.putExtra("orientation", getResources().getConfiguration().orientation);
                    List<Pair> pairs = new ArrayList<>();

                    View appBar = null;
                    // The navigation bar background joins the transition only when the decor view
                    // has one, under the platform's transition name.
                    if (getActivity().getWindow() != null && getActivity().getWindow().getDecorView() != null) {
                        appBar = getActivity().getWindow().getDecorView().findViewById(android.R.id.navigationBarBackground);
                    }

                    if (appBar != null) {
                        pairs.add(Pair.create(appBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                    }

                    // The transition name carries the artist id, so id 42 gives
                    // shared_artist_image_42; the started activity has to use the same name for
                    // the image to be matched.
                    pairs.add(Pair.create(viewRef.get(), "shared_artist_image_" + artist.id));
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairs.toArray(new Pair[pairs.size()]));
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            }
        }
    }

    /**
     * One instance per bind serves clicks and long clicks on the menu button and long clicks on
     * the row, and also handles the popup's item clicks.
     */
    class ArtistMenuListener implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
        private final Artist artist;
        private final WeakReference<View> viewRef;

        public ArtistMenuListener(Artist artist, View menuButton) {
            this.artist = artist;
            this.viewRef = new WeakReference<>(menuButton);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored from the start of a drag until the list is idle, so a touch
            // during a scroll opens no menu.
            if (!scrolling) {
                try {
                    // The popup is anchored to the menu button while it is still referenced, else
                    // to the clicked view. Any failure while building or showing it is logged.
                    View view = viewRef.get() == null ? v : viewRef.get();
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), view);
                    popupMenu.inflate(R.menu.artist_menu);
                    popupMenu.setOnMenuItemClickListener(this);

                    Menu menu = popupMenu.getMenu();
                    if (menu != null) {
                        MenuItem item = menu.findItem(R.id.edit_tag);
                        if (item != null) {
                            item.setVisible(true);
                        }
                    }
                    popupMenu.show();
                } catch (Throwable e) {
                    AppLog.logException(e);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long click opens the same menu and consumes the event.
            onClick(v);
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every item except edit_tag first loads the artist's songs on the thread pool and
            // acts on them in onSongsLoaded.
            int itemId = item.getItemId();
            if (itemId == R.id.play) {
                new MediaLoaders.ArtistSongsTask(getActivity(), artist, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        // The rating prompt is considered only when play returns true.
                        if (PlaybackHelper.play(getActivity(), songs, null)) {
                            RatingPrompt.showRatePromptIfNeeded(getActivity());
                        }
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            } else if (itemId == R.id.add2playlist) {
                new MediaLoaders.ArtistSongsTask(getActivity(), artist, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        // No dialog is shown when the activity is gone or the artist has no songs.
                        if (getActivity() == null || songs.size() <= 0) {
                            return;
                        }
                        new AddToPlaylistDialog(getActivity(), songs, "<unknown>".equals(artist.name) ? getString(R.string.unknown_artist) : artist.name).show();
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            } else if (itemId == R.id.add2queue) {
                new MediaLoaders.ArtistSongsTask(getActivity(), artist, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        int size = songs.size();
                        // The toast appears only when addToQueue returns true, and it shows the
                        // song count read just before that call.
                        if (PlaybackHelper.addToQueue(getActivity(), songs)) {
                            Toast.makeText(getActivity(), SongCountFormatter.formatQueuedCount(getResources(), size), Toast.LENGTH_LONG).show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            } else if (itemId == R.id.edit_tag) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), TagArtistActivity.class);
                    DeviceUtils.putParcelableInBundle(intent, "artist", artist);
                    // The result comes back in onActivityResult, which reloads on RESULT_OK.
                    startActivityForResult(intent, 104);
                }
            } else if (itemId == R.id.delete) {
                new MediaLoaders.ArtistSongsTask(getActivity(), artist, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        if (getActivity() != null) {
                            // Nothing is deleted until the user confirms in the dialog, and the
                            // delete task takes the songs that the dialog holds.
                            DeleteConfirmDialog dialog = new DeleteConfirmDialog(getActivity(), songs, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new SongFileDeleteTask(getActivity(), ((DeleteConfirmDialog) dialog).getSongs()) {
                                        @Override
                                        protected void onResolverReady(ContentResolver resolver) {
                                            if (resolver != null) {
                                                // The artist entry is deleted only when the task
                                                // supplies a non-null resolver, after each song row.
                                                for (Song song : this.songs)
                                                    AlbumResolver.deleteSong(resolver, song);
                                                AlbumResolver.deleteArtist(resolver, artist);
                                            }
                                        }

                                        @Override
                                        protected void onTaskFinished(Void aVoid) {
                                            // indexOf matches the artist by equals. A result of -1
                                            // leaves the list unchanged, and otherwise only that
                                            // row is removed and announced to the RecyclerView.
                                            final int position = adapter.getItems().indexOf(artist);
                                            if (position != -1) {
                                                adapter.getItems().remove(position);
                                                adapter.notifyItemRemoved(position);
                                                updateEmptyView();
                                            }
                                        }
                                    }.executeOnExecutor(ThreadPools.newThreadExecutor);
                                }
                            });
                            dialog.show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            }
            // Every item, including an unrecognised id, is reported as handled.
            return true;
        }
    }
}

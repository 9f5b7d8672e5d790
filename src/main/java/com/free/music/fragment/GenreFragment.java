/*
 * Shows the device's music genres in a fast-scrolling list: tapping a row opens GenreActivity for
 * that genre, and a long press or the row's menu button opens a popup to play, add to a playlist,
 * queue or delete the genre's songs. The adapter field is null until the first load finishes.
 * onResume queries synchronously when the tab is visible on first load; otherwise it goes through
 * reload(). reload() runs a background task that cancels the previous one, drops results equal to
 * the current items, and on the UI thread either builds the adapter or swaps its items. Every menu
 * action first loads the genre's songs in the background and acts only once they arrive.
 */
package com.free.music.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.free.music.GenreActivity;
import com.free.music.model.Genre;
import com.free.music.model.Song;
import com.free.music.view.FastScroller;
import com.free.music.view.RippleView;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.AlbumResolver;
import unnamed.AnalyticsTracker;
import unnamed.AppLog;
import unnamed.BaseLoaderTask;
import unnamed.BaseSongListAdapter;
import unnamed.BaseViewHolder;
import unnamed.DeleteConfirmDialog;
import unnamed.DeviceUtils;
import unnamed.MediaComparators;
import unnamed.MediaLoaders;
import unnamed.PlaybackHelper;
import unnamed.R;
import unnamed.RatingPrompt;
import unnamed.Refreshable;
import unnamed.SongCountFormatter;
import unnamed.SongFileDeleteTask;
import unnamed.ThreadPools;
import unnamed.AddToPlaylistDialog;
import unnamed.TintedIconDrawable;
import unnamed.SectionProvider;

public class GenreFragment extends Fragment implements Refreshable {

    private RecyclerView recyclerView;
    /**
     * Null until the first genre list is delivered; updateEmptyView, reload and showGenres all
     * branch on this.
     */
    private GenreAdapter adapter;
    private TextView emptyView;
    /**
     * The latest loader; reload cancels it if unfinished before replacing it, and it is also
     * handed to the genre query that runs inside it.
     */
    private AsyncTask<Void, Void, List<Genre>> loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler, group, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(DeviceUtils.createLinearLayoutManager(getActivity()));
        // A view made again (the tab hidden and shown) gets the adapter the fragment kept.
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_genres);
        // The fast scroller's section labels come from GenreAdapter.getSectionName once an adapter
        // is set.
        FastScroller fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // No view has been created yet, so there is nothing to fill.
        if (recyclerView == null) {
            return;
        }

        // On the first load a visible fragment queries on the main thread so the list appears at
        // once; a hidden one defers to the background loader.
        if (adapter == null) {
            if (DeviceUtils.isFragmentVisible(this)) {
                if (AppLog.debugEnabled)
                    AppLog.info("Sync loading fragment: " + getClass().getSimpleName());

                List<Genre> genres = AlbumResolver.queryGenres(getActivity().getContentResolver(), null);
                // The size-range event is sent only when markOnce returns true for this key; the
                // background path uses the same guard.
                if (AnalyticsTracker.markOnce(getActivity(), "genre size"))
                    AnalyticsTracker.trackEvent("media", "genre size", DeviceUtils.formatCountRange(genres.size()));

                adapter = new GenreAdapter(genres);
                recyclerView.setAdapter(adapter);
                updateEmptyView();
            } else //cannot complete loading synchronously
                reload();
        } else {
            // With an adapter already in place, a visible resume refreshes in the background in
            // case the media library changed.
            if (DeviceUtils.isFragmentVisible(this))
                reload();
        }
    }

    private void updateEmptyView() {
        // The empty text shows only for a loaded list with no rows; while the adapter is still
        // null it stays hidden, so the message never appears before the first load ends.
        emptyView.setVisibility(adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // Only after the first load; before that, onResume decides how to load.
        if (visible && adapter != null)
            reload();
    }

    @Override
    public void reload() {
        if (loadTask != null) {
            AsyncTask.Status status = loadTask.getStatus();
            // AsyncTask does not call onPostExecute for a cancelled task, so only the newest load
            // can reach showGenres.
            if (status != AsyncTask.Status.FINISHED) loadTask.cancel(true);
        }

        // The constructor argument is 10 while no adapter exists and 11 for refreshes.
        loadTask = new BaseLoaderTask<Void, Void, List<Genre>>(adapter == null ? 10 : 11) {
            @Override
            protected List<Genre> runInBackground(Void... params) {
                return loadGenres(params);
            }

            @Override
            protected void onPostExecute(List<Genre> loaded) {
                showGenres(loaded);
            }

            // Returns null when the activity is gone or when the fresh list equals the adapter's
            // items, so an unchanged library causes no rebind.
            protected List<Genre> loadGenres(Void... params) {
                Activity activity = getActivity();
                if (activity != null) {
                    List<Genre> loaded = AlbumResolver.queryGenres(activity.getContentResolver(), GenreFragment.this.loadTask);
                    if (adapter == null || !MediaComparators.genreListsEqual(loaded, adapter.getItems()))
                        return loaded;
                }

                return null;
            }

            // Runs on the UI thread; a null list means nothing changed or nothing could be read.
            protected void showGenres(final List<Genre> loaded) {
                if (loaded != null) {
                    Activity activity = getActivity();
                    // Skips delivery once the activity is finishing or the fragment is detached,
                    // since the adapter needs the activity for its theme colours.
                    if (activity != null && !activity.isFinishing() && isAdded()) {
                        try {
                            if (adapter == null) {
                                // Without a view the adapter stays null, and the next onResume
                                // loads again.
                                if (recyclerView != null) {
                                    if (AnalyticsTracker.markOnce(getActivity(), "genre size"))
                                        AnalyticsTracker.trackEvent("media", "genre size", DeviceUtils.formatCountRange(loaded.size()));

                                    adapter = new GenreAdapter(loaded);
                                    recyclerView.setAdapter(adapter);
                                    updateEmptyView();
                                }
                            } else {
                                adapter.setItems(loaded);
                                // Whole-list notify, because the new list may differ anywhere from
                                // the old one.
                                adapter.notifyDataSetChanged();
                                updateEmptyView();
                            }
                        } catch (Throwable error) {
                            AppLog.logException(error);
                        }
                    }
                }
            }
        };
        // Uses the app's own executor rather than AsyncTask's default one.
        loadTask.executeOnExecutor(ThreadPools.newThreadExecutor);
        if (AppLog.debugEnabled)
            AppLog.info("Async loading fragment: " + getClass().getSimpleName());
    }

    /**
     * Field initializers call getActivity(), so the adapter must be built while the fragment is
     * attached; every row gets the same mini icon tinted with the secondary text colour.
     */
    class GenreAdapter extends BaseSongListAdapter implements SectionProvider {

        private int accentColor = DeviceUtils.getThemeAttrValue(getActivity(), R.attr.colorAccent);
        private int secondaryColor = DeviceUtils.getThemeAttrValue(getActivity(), android.R.attr.textColorSecondary);

        private Drawable miniIcon = DeviceUtils.getTintedDrawable(getActivity(), R.drawable.ve_genre_mini, secondaryColor);

        public GenreAdapter(List<Genre> songs) {
            super(R.layout.song, songs);
        }

        @Override
        protected BaseViewHolder createViewHolder(View view) {
            return createGenreViewHolder(view);
        }

        @Override
        protected void bindViewHolder(BaseViewHolder holder, Object item) {
            Genre genre = (Genre) item;
            GenreViewHolder genreViewHolder = (GenreViewHolder) holder;
            bindGenre(genreViewHolder, genre);
        }

        protected GenreViewHolder createGenreViewHolder(View view) {
            return new GenreViewHolder(view);
        }

        /**
         * A fresh menu listener is made on every bind, so a recycled row's listeners always refer
         * to the genre now shown in it.
         */
        protected void bindGenre(GenreViewHolder holder, Genre genre) {
            GenreMenuListener menuListener = new GenreMenuListener(genre, holder.menuButton);
            holder.iconView.setImageDrawable(miniIcon);
            holder.titleView.setText(genre.name);
            holder.subtitleView.setText(SongCountFormatter.formatSongCount(getResources(), genre.songCount));
            holder.durationView.setText(SongCountFormatter.formatDuration(getResources(), genre.duration));
            holder.menuButton.setImageDrawable(new TintedIconDrawable(DeviceUtils.getDrawable(getActivity(), R.drawable.ic_more_24dp), secondaryColor, accentColor));
            holder.menuButton.setOnLongClickListener(menuListener);
            holder.menuButton.setOnClickListener(menuListener);
            // A long press anywhere on the row opens the same popup as the menu button, while a
            // plain tap opens the genre screen.
            holder.rippleView.setOnLongClickListener(menuListener);
            holder.rippleView.setOnClickListener(new GenreClickListener(genre));
        }

        @Override
        public String getSectionName(int position) {
            Genre genre = (Genre) getItem(position);
            return genre != null && !TextUtils.isEmpty(genre.name) ? Character.toString(genre.name.charAt(0)) : null;
        }
    }

    class GenreViewHolder extends BaseViewHolder {

        private RippleView rippleView;
        private ImageView iconView;
        private ImageView menuButton;
        private TextView titleView;
        private TextView subtitleView;
        private TextView durationView;

        public GenreViewHolder(View view) {
            super(view);
        }

        /**
         * Looks up the six row widgets by id from the song layout; bindGenre uses all of them.
         */
        @Override
        protected void findViews(View view) {
            rippleView = view.findViewById(R.id.ripple);
            iconView = view.findViewById(R.id.icon);
            menuButton = view.findViewById(R.id.button);
            titleView = view.findViewById(R.id.text1);
            subtitleView = view.findViewById(R.id.text2);
            durationView = view.findViewById(R.id.text3);
        }
    }

    class GenreClickListener implements View.OnClickListener {

        private Genre genre;

        public GenreClickListener(Genre genre) {
            this.genre = genre;
        }

        /**
         * Passes the genre as a parcelable extra under "genre"; does nothing once the fragment is
         * detached.
         */
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), GenreActivity.class);
                DeviceUtils.putParcelableInBundle(intent, "genre", genre);
                startActivity(intent);
            }
        }
    }

    class GenreMenuListener implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

        private final Genre genre;
        /**
         * Held weakly; when the button is gone the popup anchors to the view that was clicked
         * instead, e.g. the row on a long press.
         */
        private final WeakReference<View> anchorView;

        public GenreMenuListener(Genre genre, View anchorView) {
            this.genre = genre;
            this.anchorView = new WeakReference<>(anchorView);
        }

        /**
         * Failures while building or showing the popup are logged, not thrown.
         */
        @Override
        public void onClick(View view) {
            try {
                View anchor = anchorView.get() != null ? anchorView.get() : view;
                PopupMenu menu = new PopupMenu(view.getContext(), anchor);
                menu.inflate(R.menu.genre_menu);
                menu.setOnMenuItemClickListener(this);
                menu.show();
            } catch (Throwable error) {
                AppLog.logException(error);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            onClick(view);
            // Returning true consumes the long press, so no plain click follows it.
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.play) {
                new MediaLoaders.GenreSongsTask(getActivity(), genre, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        // The rating prompt is considered only when playback reports success.
                        if (PlaybackHelper.play(getActivity(), songs, null))
                            RatingPrompt.showRatePromptIfNeeded(getActivity());
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            } else if (id == R.id.add2playlist) {
                new MediaLoaders.GenreSongsTask(getActivity(), genre, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        // The dialog opens only for a non-empty song list and is given the genre
                        // name.
                        if (getActivity() != null && songs.size() > 0)
                            new AddToPlaylistDialog(getActivity(), songs, GenreMenuListener.this.genre.name).show();
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            } else if (id == R.id.add2queue) {
                new MediaLoaders.GenreSongsTask(getActivity(), genre, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        // The count is read before queueing so the toast shows how many songs were
                        // added.
                        int songCount = songs.size();
                        if (PlaybackHelper.addToQueue(getActivity(), songs))
                            Toast.makeText(getActivity(), SongCountFormatter.formatQueuedCount(getResources(), songCount), Toast.LENGTH_LONG).show();
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            } else if (id == R.id.delete) {
                new MediaLoaders.GenreSongsTask(getActivity(), genre, 9) {
                    @Override
                    protected void onSongsLoaded(List<Song> songs) {
                        if (getActivity() != null) {
                            // The confirm dialog carries the songs; its button handler reads them
                            // back from the dialog rather than from this callback.
                            DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog(getActivity(), songs, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DeleteConfirmDialog confirm = (DeleteConfirmDialog) dialog;
                                    new SongFileDeleteTask(getActivity(), confirm.getSongs()) {
                                        @Override
                                        protected void onResolverReady(ContentResolver resolver) {
                                            // Each song row is deleted, then the genre itself;
                                            // with a null resolver nothing is deleted.
                                            if (resolver != null) {
                                                for (Song song : this.songs)
                                                    AlbumResolver.deleteSong(resolver, song);
                                                AlbumResolver.deleteGenre(resolver, GenreMenuListener.this.genre);
                                            }
                                        }

                                        @Override
                                        protected void onTaskFinished(Void result) {
                                            // Found through the Genre's equals; -1 when a reload
                                            // has already replaced the list without this genre, in
                                            // which case nothing is removed.
                                            int index = adapter.getItems().indexOf(GenreMenuListener.this.genre);
                                            if (index != -1) {
                                                adapter.getItems().remove(index);
                                                adapter.notifyItemRemoved(index);
                                                updateEmptyView();
                                            }
                                        }
                                    }.executeOnExecutor(ThreadPools.newThreadExecutor);
                                }
                            });
                            confirmDialog.show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.newThreadExecutor);
            }
            return true;
        }
    }

}

/*
 * Shows the user's playlists in a RecyclerView and loads them on a background AsyncTask whenever
 * the fragment resumes or onChanged reports a change. reload cancels any load that is still
 * running, calls loadPlaylists off the main thread, and onPostExecute replaces the adapter's items
 * only when the new list differs, then shows the empty text when there are no rows. Subclasses
 * override loadPlaylists and onPlaylistClick to supply other entries and open another screen. The
 * view fields are set in onCreateView, so reload does nothing until that has run.
 */
package com.free.music.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.free.music.PlaylistActivity;
import com.free.music.model.Playlist;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlbumResolver;
import unnamed.ChangeListener;
import unnamed.DeviceUtils;
import unnamed.MediaComparators;
import unnamed.R;
import unnamed.Reloadable;
import unnamed.SongCountFormatter;
import unnamed.ThreadPools;

/**
 * The user's playlists. Tapping one opens its songs.
 */
public class PlaylistFragment extends CardFragment implements Reloadable, ChangeListener {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private PlaylistAdapter adapter;
    /**
     * The running or most recent load, kept so that a newer reload or onDestroyView can cancel it
     * before its result reaches the adapter.
     */
    private AsyncTask<Void, Void, List<Playlist>> loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(DeviceUtils.createLinearLayoutManager(getActivity()));

        emptyView = (TextView) view.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_playlists);

        // The fast scroller is not used: there are few playlists.
        view.findViewById(R.id.fast_scroller).setVisibility(View.GONE);

        // Starts empty; the first reload fills it.
        adapter = new PlaylistAdapter(new ArrayList<Playlist>());
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made on other screens appear when the user returns.
        reload();
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a load still
            // running when the view is destroyed never touches the old views.
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onChanged() {
        reload();
    }

    @Override
    public void reload() {
        // A null recyclerView means onCreateView has not run yet, for example when onChanged
        // arrives early, and there are no views to fill.
        if (recyclerView == null) {
            return;
        }
        // Cancelling an unfinished load stops an older, slower result from overwriting a newer
        // one.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        loadTask = new AsyncTask<Void, Void, List<Playlist>>() {
            @Override
            protected List<Playlist> doInBackground(Void... params) {
                // Returns null when the fragment is detached; onPostExecute discards a null
                // result.
                return getActivity() != null ? loadPlaylists() : null;
            }

            @Override
            protected void onPostExecute(List<Playlist> playlists) {
                // The fragment may have been detached or its view torn down while the load ran, so
                // the result is dropped in those cases.
                if (playlists == null || adapter == null || getActivity() == null || !isAdded()) {
                    return;
                }
                // Skips the full rebind when the reloaded list matches the current items by
                // playlistListsEqual.
                if (!MediaComparators.playlistListsEqual(playlists, adapter.getItems())) {
                    adapter.setItems(playlists);
                    adapter.notifyDataSetChanged();
                }
                // Checked after every load, including loads that changed nothing, so the empty
                // text follows the adapter's actual row count.
                emptyView.setVisibility(adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
            }
        };
        loadTask.executeOnExecutor(ThreadPools.newThreadExecutor);
    }

    /**
     * Runs on a background thread while the fragment is attached.
     */
    protected List<Playlist> loadPlaylists() {
        // Calls getActivity() without a null check and relies on doInBackground having checked it
        // just before.
        return AlbumResolver.getPlaylists(getActivity().getContentResolver());
    }

    protected void onPlaylistClick(Playlist playlist) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), PlaylistActivity.class);
            DeviceUtils.putParcelableInBundle(intent, "playlist", playlist);
            startActivity(intent);
        }
    }

    class PlaylistAdapter extends BaseListAdapter<Playlist> {

        PlaylistAdapter(List<Playlist> playlists) {
            super(playlists);
        }

        @Override
        protected void bindViewHolder(ListViewHolder holder, final Playlist playlist) {
            super.bindViewHolder(holder, playlist);
            // Playlist rows never show the menu button, so it is hidden on every bind.
            holder.menuButton.setVisibility(View.GONE);
            holder.artwork.setImageDrawable(DeviceUtils.getTintedDrawable(getActivity(), R.drawable.ve_playlist, secondaryTextColor));
            holder.title.setText(playlist.name);
            holder.subtitle.setText(SongCountFormatter.formatSongCount(getResources(), playlist.songCount));
            // Cleared on every bind so a reused holder does not keep detail text from an earlier
            // row.
            holder.detail.setText("");
            // Each bind sets a new listener, so the click always opens the playlist currently
            // bound to this holder.
            holder.ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlaylistClick(playlist);
                }
            });
        }
    }
}

/*
 * Replaces the parent's loader with four fixed entries, one per index of NAMES, each built as a
 * SmartPlaylist whose id and type are both that index. Each song count comes from running that
 * playlist's full query and taking the size of the result. This runs on the parent's background
 * task, and clicks open SmartPlaylistActivity instead of PlaylistActivity.
 */
package com.free.music.fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import com.free.music.SmartPlaylistActivity;
import com.free.music.model.Playlist;
import com.free.music.model.SmartPlaylist;

import java.util.ArrayList;
import java.util.List;

import unnamed.ArtworkStoreProvider;
import unnamed.DeviceUtils;
import unnamed.FavoritesHelper;
import unnamed.R;
import unnamed.SongQuery;

/**
 * The built-in playlists: favorites, recently played, most played and newly added. Tapping one
 * opens it in SmartPlaylistActivity.
 */
public class SmartPlaylistFragment extends PlaylistFragment {

    // In the order of SmartPlaylist.type
    private static final int[] NAMES = {
            R.string.favorites, R.string.recently_played, R.string.most_played, R.string.newly_added
    };

    @Override
    protected List<Playlist> loadPlaylists() {
        // The database comes from the activity only when it implements ArtworkStoreProvider;
        // without it, favourites, history and most played show 0 songs.
        SQLiteOpenHelper db = getActivity() instanceof ArtworkStoreProvider
                ? ((ArtworkStoreProvider) getActivity()).getDatabase() : null;

        List<Playlist> playlists = new ArrayList<>();
        for (int type = 0; type < NAMES.length; type++) {
            SmartPlaylist playlist = new SmartPlaylist();
            // Because Playlist.equals compares classes, these entries never equal a user playlist
            // that has the same numeric id, for example 0.
            playlist.id = type;
            playlist.type = type;
            playlist.name = getActivity().getString(NAMES[type]);
            // Each count loads the whole list only to take its size, so the cost grows with the
            // library and with the history.
            switch (type) {
                case 0:
                    playlist.songCount = db == null ? 0 : FavoritesHelper.getFavorites(getActivity().getContentResolver(), db).size();
                    break;
                case 1:
                    playlist.songCount = db == null ? 0 : SongQuery.getPlayHistory(getActivity().getContentResolver(), db).size();
                    break;
                case 2:
                    playlist.songCount = db == null ? 0 : SongQuery.getTopTracks(getActivity().getContentResolver(), db).size();
                    break;
                default:
                    // The default branch covers index 3, whose count needs only the content
                    // resolver, so it is computed even without a database.
                    playlist.songCount = SongQuery.getRecentlyAdded(getActivity().getContentResolver()).size();
                    break;
            }
            playlists.add(playlist);
        }
        return playlists;
    }

    @Override
    protected void onPlaylistClick(Playlist playlist) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), SmartPlaylistActivity.class);
            DeviceUtils.putParcelableInBundle(intent, "playlist", playlist);
            startActivity(intent);
        }
    }
}

/*
 * Runs a library search off the main thread and shows the outcome as one RecyclerView list of
 * section headers and rows. search() cancels any running task, then findMatches gathers songs
 * through AlbumResolver.searchSongs and filters all albums and artists by name. The adapter's
 * setResults flattens these into rows. Song rows are bound by a SongViewBinder that reads
 * playingSongId and playbackState; onSongListChanged and onQueueChanged update those and redraw
 * only when they change. Album and artist rows open their own activity when tapped.
 */
package com.free.music.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.music.AlbumActivity;
import com.free.music.ArtistActivity;
import com.free.music.model.Album;
import com.free.music.model.Artist;
import com.free.music.model.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AlbumResolver;
import unnamed.ArtworkLoader;
import unnamed.DeviceUtils;
import unnamed.PlaybackModeUtils;
import unnamed.QueueChange;
import unnamed.R;
import unnamed.SongCountFormatter;
import unnamed.SongListChange;
import unnamed.SongViewBinder;
import unnamed.SongViewHolder;
import unnamed.ThreadPools;

/**
 * The search overlay: songs, albums and artists whose title or name contains the query. A song
 * deleted from here marks the view dirty, so the page below is reloaded when the search closes.
 */
public class SearchResultView extends FrameLayout {

    /**
     * View types for the adapter. Any row that is not a Song, Album or Artist, which means a
     * header string, gets TYPE_HEADER.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SONG = 1;
    private static final int TYPE_ALBUM = 2;
    private static final int TYPE_ARTIST = 3;

    private final RecyclerView recyclerView;
    private final ResultAdapter adapter;
    private final ArtworkLoader artworkLoader;
    /**
     * The running search, kept so that a newer query or cancelSearch can cancel it; it is null
     * when none runs.
     */
    private AsyncTask<String, Void, Results> searchTask;
    /**
     * Set when a song is deleted from the results, and it stays set until setDirty(false) is
     * called; nothing in this class clears it.
     */
    private boolean dirty;

    /**
     * -1 means no current song; song ids are compared against this to mark the playing row.
     */
    private long playingSongId = -1;
    private PlaybackModeUtils playbackState = PlaybackModeUtils.STATE_STOPPED;

    public SearchResultView(Context context) {
        this(context, null);
    }

    public SearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        artworkLoader = new ArtworkLoader(context);
        adapter = new ResultAdapter();
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void search(String query) {
        // Cancelling first means a slow earlier search cannot replace these results, because a
        // cancelled AsyncTask does not run onPostExecute.
        cancelSearch();

        // A blank or whitespace-only query clears the list at once without querying the store.
        if (TextUtils.isEmpty(query) || TextUtils.isEmpty(query.trim())) {
            adapter.setResults(new Results());
            return;
        }

        searchTask = new AsyncTask<String, Void, Results>() {
            @Override
            protected Results doInBackground(String... params) {
                // The query is trimmed and lowercased once here, so matches() only has to
                // lowercase the stored text. For example, "  Blue " becomes "blue".
                return findMatches(params[0].trim().toLowerCase(Locale.getDefault()));
            }

            @Override
            protected void onPostExecute(Results results) {
                adapter.setResults(results);
            }
        };
        // Runs on ThreadPools.newThreadExecutor rather than the default serial executor, and
        // passes the untrimmed query as params[0].
        searchTask.executeOnExecutor(ThreadPools.newThreadExecutor, query);
    }

    private Results findMatches(String query) {
        Context context = getContext();
        Results results = new Results();

        // Song matches come from an SQL LIKE over title, artist and album, so a song can match
        // through its artist or album name and not only its title. Albums and artists are filtered
        // below in Java instead.
        results.songs.addAll(AlbumResolver.searchSongs(context, query));
        // Loads every album, honouring excluded folders and the album sort preference, and keeps
        // those whose name contains the query in that order.
        for (Album album : AlbumResolver.getAlbums(context)) {
            if (matches(album.name, query)) {
                results.albums.add(album);
            }
        }
        for (Artist artist : AlbumResolver.getArtists(context)) {
            if (matches(artist.name, query)) {
                results.artists.add(artist);
            }
        }
        return results;
    }

    /**
     * Null names never match. The text is lowercased with the same default locale as the query, so
     * the comparison ignores case.
     */
    private static boolean matches(String text, String query) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }

    public void cancelSearch() {
        if (searchTask != null) {
            // cancel(true) may interrupt the background thread. Clearing the field makes a second
            // call do nothing.
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void refreshArtwork() {
        // Rebinding every row makes bindItem and the song binder request artwork again.
        adapter.notifyDataSetChanged();
    }

    public void onSongListChanged(SongListChange change) {
        // A change with no song maps to -1, the same value as no current song. The list is redrawn
        // only when the id actually differs, so repeated events cost nothing.
        long songId = change.song != null ? change.song.id : -1;
        if (songId != playingSongId) {
            playingSongId = songId;
            adapter.notifyDataSetChanged();
        }
    }

    public void onQueueChanged(QueueChange change) {
        // Same pattern for the playback state, which isSongPlaying and isPlaybackActive read
        // during binding.
        if (change.state != playbackState) {
            playbackState = change.state;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds one search's matches. Songs are sorted by title; albums and artists keep the order of
     * their own lists.
     */
    static class Results {
        final List<Song> songs = new ArrayList<>();
        final List<Album> albums = new ArrayList<>();
        final List<Artist> artists = new ArrayList<>();
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shared holder for album and artist rows, built from the item layout. That layout's button is
     * hidden because these rows have no button action here.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        final View ripple;
        final ImageView image;
        final TextView title;
        final TextView subtitle;
        final TextView detail;

        ItemHolder(View itemView) {
            super(itemView);
            ripple = itemView.findViewById(R.id.ripple);
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.text1);
            subtitle = (TextView) itemView.findViewById(R.id.text2);
            detail = (TextView) itemView.findViewById(R.id.text3);
            itemView.findViewById(R.id.button).setVisibility(View.GONE);
        }
    }

    /**
     * One flat list: a header, then the rows, for each kind that has matches.
     */
    class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Headers are plain Strings mixed with Song, Album and Artist objects; getItemViewType
         * tells them apart by class.
         */
        private final List<Object> rows = new ArrayList<>();
        /**
         * Holds the same list object as Results.songs. The binder sees it through getSongList, and
         * onSongRemoved removes from it.
         */
        private List<Song> songs = new ArrayList<>();

        private final SongViewBinder binder = new SongViewBinder(getContext(), null) {
            @Override
            protected List<Song> getSongList() {
                return songs;
            }

            @Override
            protected boolean isSongPlaying(Song song) {
                // A song counts as playing when it is the current song and playback is not
                // stopped, so a paused current song is still marked.
                return song.id == playingSongId && playbackState != PlaybackModeUtils.STATE_STOPPED;
            }

            @Override
            protected boolean isPlaybackActive() {
                return PlaybackModeUtils.isPlayingState(playbackState);
            }

            @Override
            protected void onSongRemoved(Song song) {
                // Called once the song's file has been deleted.
                songs.remove(song);
                // Removing the song from both lists keeps the rows and the binder's song list in
                // step. setDirty(true) records that the library changed under the page below.
                rows.remove(song);
                notifyDataSetChanged();
                setDirty(true);
            }
        };

        /**
         * Rebuilds rows from scratch: for each non-empty kind, a localized header followed by its
         * items. For example, 2 songs and 1 artist give five rows: header, song, song, header,
         * artist.
         */
        void setResults(Results results) {
            rows.clear();
            songs = results.songs;
            if (!results.songs.isEmpty()) {
                rows.add(getContext().getString(R.string.songs));
                rows.addAll(results.songs);
            }
            if (!results.albums.isEmpty()) {
                rows.add(getContext().getString(R.string.albums));
                rows.addAll(results.albums);
            }
            if (!results.artists.isEmpty()) {
                rows.add(getContext().getString(R.string.artists));
                rows.addAll(results.artists);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object row = rows.get(position);
            if (row instanceof Song) {
                return TYPE_SONG;
            } else if (row instanceof Album) {
                return TYPE_ALBUM;
            } else if (row instanceof Artist) {
                return TYPE_ARTIST;
            }
            return TYPE_HEADER;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_SONG) {
                return new SongViewHolder(inflater.inflate(R.layout.song, parent, false));
            } else if (viewType == TYPE_ALBUM || viewType == TYPE_ARTIST) {
                return new ItemHolder(inflater.inflate(R.layout.item, parent, false));
            }

            TextView header = new TextView(parent.getContext());
            // 16 dp is converted to pixels for the display density, giving 32 px at density 2. The
            // bottom padding gets half of that, 16 px, so the header sits closer to its first row.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            header.setPadding(padding, padding, padding, padding / 2);
            header.setTextColor(DeviceUtils.getThemeAttrValue(getContext(), R.attr.colorAccent));
            return new HeaderHolder(header);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast of the row follows the holder type. This holds because onCreateViewHolder
            // builds each holder from the view type that getItemViewType derived from the same
            // row.
            Object row = rows.get(position);
            if (holder instanceof SongViewHolder) {
                binder.bindView((SongViewHolder) holder, (Song) row);
            } else if (holder instanceof ItemHolder) {
                bindItem((ItemHolder) holder, row);
            } else {
                ((TextView) holder.itemView).setText((String) row);
            }
        }

        private void bindItem(ItemHolder holder, Object row) {
            final Context context = getContext();
            // Anything that is not an Album is treated as an Artist, because only those two kinds
            // reach an ItemHolder.
            if (row instanceof Album) {
                final Album album = (Album) row;
                holder.title.setText(album.name);
                // An album artist stored as the literal "<unknown>" is shown as the localized
                // unknown-artist text.
                holder.subtitle.setText("<unknown>".equals(album.artist) ? context.getString(R.string.unknown_artist) : album.artist);
                holder.detail.setText(SongCountFormatter.formatSongCount(getResources(), album.songCount));
                artworkLoader.loadAlbum(album, null, holder.image, R.drawable.img_album, true, false);
                // A new listener is set on every bind because holders are reused for other rows.
                // The album reaches AlbumActivity as the parcelable extra "album".
                holder.ripple.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, AlbumActivity.class);
                        DeviceUtils.putParcelableInBundle(intent, "album", album);
                        context.startActivity(intent);
                    }
                });
            } else {
                final Artist artist = (Artist) row;
                holder.title.setText("<unknown>".equals(artist.name) ? context.getString(R.string.unknown_artist) : artist.name);
                holder.subtitle.setText(SongCountFormatter.formatAlbumCount(getResources(), artist.albumCount));
                holder.detail.setText(SongCountFormatter.formatSongCount(getResources(), artist.songCount));
                artworkLoader.loadArtist(artist, null, holder.image, R.drawable.img_artist, true, false);
                holder.ripple.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ArtistActivity.class);
                        // Likewise passes the artist under "artist" to ArtistActivity.
                        DeviceUtils.putParcelableInBundle(intent, "artist", artist);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }
}

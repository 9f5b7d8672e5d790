/*
 * Wraps MediaStore audio queries into model lists. Every read goes through query(), which
 * restricts results to music rows and, when asked, adds a NOT LIKE clause for each excluded
 * folder. readSongs and readAlbums turn cursor rows into Song and Album objects, and the public
 * methods add selections, an SQL order, or a Java sort chosen from preferences. The excluded
 * folders are read through appContext, a static that getExcludedFolders fills, so methods taking a
 * Context call it first. Calls given only a ContentResolver filter nothing until some Context has
 * been seen.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.free.music.model.Album;
import com.free.music.model.Artist;
import com.free.music.model.Folder;
import com.free.music.model.Genre;
import com.free.music.model.Playlist;
import com.free.music.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the music library from the media store. Lists leave out the songs of the excluded folders
 * (default preferences, string set "excludedFolders"); lookups by id do not.
 */
public class AlbumResolver {

    /**
     * All song, album, artist and folder data comes from this one table; genre members, playlist
     * members and album art use their own URIs.
     */
    private static final Uri SONGS_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final String UNKNOWN = MediaStore.UNKNOWN_STRING;
    /**
     * readSongs reads these columns by index 0 to 8 and replaces index 0 with the id column of the
     * URI it queries, so the order here matters.
     */
    private static final String[] SONG_COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
    /**
     * Indexes used below: 0 album id, 1 album, 2 artist id, 3 artist, 4 album artist, 5 year, 7
     * duration.
     */
    private static final String[] ENTITY_COLUMNS = {
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ARTIST, MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};

    // Kept from the first Context seen, so queries given only a ContentResolver can read the exclusions
    private static Context appContext;

    public static Set<String> getExcludedFolders(Context context) {
        Context app = context.getApplicationContext();
        // Every list method relies on this side effect: it stores the application context, or the
        // given one when there is none, for query() to read the exclusions later.
        appContext = app != null ? app : context;
        // Returns a copy, so callers may change the set without touching the stored preference. A
        // missing key gives an empty set.
        return new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("excludedFolders", Collections.<String>emptySet()));
    }

    public static void setExcludedFolders(Context context, Set<String> folders) {
        // Saves a copy, so later changes to the caller's set are not saved.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("excludedFolders", new HashSet<>(folders)).apply();
    }

    // ---- songs

    public static List<Song> getSongs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Called only for its side effect of recording the context for query(); the returned set
        // is dropped.
        getExcludedFolders(context);
        // songSort: 0 title, 1 album, 2 artist, 3 folder, 4 date added (newest first)
        int sort = prefs.getInt("songSort", 0);
        // Sorts 1 and 4 are done in SQL. Sorts 0, 2 and 3 get a null order here and are sorted in
        // Java below. Any other value keeps the store's order.
        String order = sort == 1 ? "album COLLATE NOCASE, track, title COLLATE NOCASE"
                : sort == 4 ? MediaStore.Audio.Media.DATE_ADDED + " DESC, title COLLATE NOCASE" : null;
        List<Song> songs = querySongList(context.getContentResolver(), null, null, order);
        if (sort == 0) {
            Collections.sort(songs, MediaComparators.songTitleComparator);
        } else if (sort == 2) {
            Collections.sort(songs, MediaComparators.songArtistComparator);
        } else if (sort == 3) {
            Collections.sort(songs, MediaComparators.songFolderComparator);
        }
        return songs;
    }

    public static List<Song> searchSongs(Context context, String query) {
        getExcludedFolders(context);
        // Wraps the escaped query in wildcards. For example, "50%" becomes "%50\%%", so its
        // percent sign matches only a literal percent sign.
        String like = "%" + escapeLike(query) + "%";
        // The same pattern is bound three times, once per column, so a song matching in its title,
        // artist or album is returned.
        List<Song> songs = querySongList(context.getContentResolver(),
                "(title LIKE ? ESCAPE '\\' OR artist LIKE ? ESCAPE '\\' OR album LIKE ? ESCAPE '\\')",
                new String[]{like, like, like}, null);
        Collections.sort(songs, MediaComparators.songTitleComparator);
        return songs;
    }

    public static Song querySong(ContentResolver resolver, long id) {
        // No exclusion filter applies, so a song in an excluded folder is still found by its id.
        // Returns null when the id is gone or the row is not music.
        List<Song> songs = readSongs(resolver, SONGS_URI, MediaStore.Audio.Media._ID, "_id=?",
                new String[]{Long.toString(id)}, null, false);
        return songs.isEmpty() ? null : songs.get(0);
    }

    // Songs by id, keyed by the id as a string; ids no longer in the store are missing
    public static Map<String, Song> querySongs(ContentResolver resolver, String[] ids) {
        Map<String, Song> map = new HashMap<>();
        // Ids are queried 500 at a time, so each statement carries at most 500 placeholders. For
        // example, 1200 ids run as batches of 500, 500 and 200.
        for (int start = 0; start < ids.length; start += 500) {
            String[] chunk = new String[Math.min(500, ids.length - start)];
            System.arraycopy(ids, start, chunk, 0, chunk.length);
            for (Song song : readSongs(resolver, SONGS_URI, MediaStore.Audio.Media._ID,
                    "_id IN (" + placeholders(chunk.length) + ")", chunk, null, false)) {
                map.put(Long.toString(song.id), song);
            }
        }
        return map;
    }

    // Songs by file path, in the order of the paths; paths not in the store are skipped
    public static List<Song> querySongsByPath(ContentResolver resolver, List<String> paths) {
        Map<String, Song> byPath = new HashMap<>();
        for (int start = 0; start < paths.size(); start += 500) {
            // subList is a view of paths that is copied to an array for the arguments; chunking is
            // 500 per query, as in querySongs.
            List<String> chunk = paths.subList(start, Math.min(paths.size(), start + 500));
            for (Song song : querySongList(resolver, "_data IN (" + placeholders(chunk.size()) + ")",
                    chunk.toArray(new String[0]), null)) {
                byPath.put(song.path, song);
            }
        }
        List<Song> songs = new ArrayList<>();
        // The query returns songs in store order, so this loop puts them back in the caller's
        // order. A path given twice yields the song twice, and songs in excluded folders are
        // dropped because querySongList filters them.
        for (String path : paths) {
            Song song = byPath.get(path);
            if (song != null) {
                songs.add(song);
            }
        }
        return songs;
    }

    // Music rows matching the selection, outside the excluded folders
    public static List<Song> querySongList(ContentResolver resolver, String selection, String[] args, String order) {
        return readSongs(resolver, SONGS_URI, MediaStore.Audio.Media._ID, selection, args, order, true);
    }

    public static boolean songFileExists(ContentResolver resolver, long id) {
        Song song = querySong(resolver, id);
        // True only when the row exists, has a path, and that file is on disk now.
        return song != null && song.path != null && new File(song.path).exists();
    }

    public static void deleteSong(ContentResolver resolver, Song song) {
        resolver.delete(ContentUris.withAppendedId(SONGS_URI, song.id), null, null);
    }

    // ---- albums

    public static List<Album> getAlbums(Context context) {
        getExcludedFolders(context);
        // readAlbums fills this with the highest year per album id; only the release-year sort
        // reads it.
        final Map<Long, Integer> years = new HashMap<>();
        List<Album> albums = readAlbums(context.getContentResolver(), null, null, true, years);
        // albumMSort: 0 name, 1 artist, 2 release year (newest first)
        int sort = PreferenceManager.getDefaultSharedPreferences(context).getInt("albumMSort", 0);
        if (sort == 1) {
            Collections.sort(albums, MediaComparators.albumArtistComparator);
        } else if (sort == 2) {
            Collections.sort(albums, new Comparator<Album>() {
                @Override
                public int compare(Album a, Album b) {
                    // Comparing b before a puts higher years first. Every album in the list has an
                    // entry, because readAlbums fills years for each album it creates.
                    return years.get(b.id).compareTo(years.get(a.id));
                }
            });
        } else {
            Collections.sort(albums, MediaComparators.albumNameComparator);
        }
        return albums;
    }

    public static Album getAlbumForSong(Context context, Song song) {
        // No exclusion filter here, so the album of any song is found even when its folder is
        // excluded.
        List<Album> albums = readAlbums(context.getContentResolver(), "album_id=?",
                new String[]{Long.toString(song.albumId)}, false, null);
        return albums.isEmpty() ? null : albums.get(0);
    }

    // albumSort: 0 track number, 1 title
    public static List<Song> getAlbumSongs(Context context, Album album, int sort) {
        getExcludedFolders(context);
        // Always fetched in track order. Sort 1 re-sorts by title in Java; any other value keeps
        // track order.
        List<Song> songs = querySongList(context.getContentResolver(), "album_id=?",
                new String[]{Long.toString(album.id)}, "track, title COLLATE NOCASE");
        if (sort == 1) {
            Collections.sort(songs, MediaComparators.songTitleComparator);
        }
        return songs;
    }

    // The folder of the album's first song, or null
    public static String findAlbumFolder(Context context, Album album) {
        List<Song> songs = readSongs(context.getContentResolver(), SONGS_URI, MediaStore.Audio.Media._ID,
                "album_id=?", new String[]{Long.toString(album.id)}, null, false);
        // Uses the first row the store returns, excluded folders included. Gives null when the
        // album has no songs or that row's path is null.
        return songs.isEmpty() || songs.get(0).path == null ? null : new File(songs.get(0).path).getParent();
    }

    // ---- artists

    // Grouped by artist, or by album artist when "showOptions" is "albumArtist"
    public static List<Artist> getArtists(Context context) {
        getExcludedFolders(context);
        // Read once per call, so a changed "showOptions" takes effect on the next call.
        boolean byAlbumArtist = isAlbumArtistMode(context);
        Map<String, Long> artistIds = new HashMap<>();
        Map<String, Artist> artists = new LinkedHashMap<>();
        Map<String, Set<Long>> albums = new HashMap<>();
        // One pass over all music rows outside excluded folders builds every artist.
        Cursor c = query(context.getContentResolver(), SONGS_URI, ENTITY_COLUMNS, null, null, null, true);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String artistName = text(c.getString(3));
                    // Records a track-artist id for every name; when one name has several ids, the
                    // last row wins.
                    artistIds.put(artistName, c.getLong(2));
                    // In album-artist mode a row is grouped under its album artist, or under its
                    // track artist when the album artist is empty.
                    String name = byAlbumArtist ? albumArtist(c.getString(4), artistName) : artistName;
                    Artist artist = artists.get(name);
                    if (artist == null) {
                        artist = new Artist();
                        // -1 is a placeholder in album-artist mode; the real id is chosen after
                        // the pass.
                        artist.id = byAlbumArtist ? -1 : c.getLong(2);
                        artist.name = name;
                        artists.put(name, artist);
                        albums.put(name, new HashSet<Long>());
                    }
                    artist.songCount++;
                    // Keeps a set of album ids per name, so the album count below counts distinct
                    // albums, not rows.
                    albums.get(name).add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        List<Artist> list = new ArrayList<>(artists.values());
        long nextId = -1;
        for (Artist artist : list) {
            artist.albumCount = albums.get(artist.name).size();
            if (byAlbumArtist) {
                // An album artist takes the id of the track artist of that name, else a negative one
                Long id = artistIds.get(artist.name);
                // Example: album artists "A" (also a track artist with id 7), "B" and "C" (never
                // track artists) get ids 7, -1 and -2, in first-seen order.
                artist.id = id != null ? id : nextId--;
            }
        }
        Collections.sort(list, MediaComparators.artistNameComparator);
        return list;
    }

    public static Artist getArtistById(Context context, long id) {
        Artist artist = null;
        Set<Long> albums = new HashSet<>();
        // Selects the rows of this artist id, including those in excluded folders. Returns null
        // when the id has no music rows.
        Cursor c = query(context.getContentResolver(), SONGS_URI, ENTITY_COLUMNS, "artist_id=?",
                new String[]{Long.toString(id)}, null, false);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    if (artist == null) {
                        artist = new Artist();
                        artist.id = id;
                        // The name comes from the first row only.
                        artist.name = text(c.getString(3));
                    }
                    artist.songCount++;
                    albums.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        if (artist != null) {
            artist.albumCount = albums.size();
        }
        return artist;
    }

    public static List<Song> getArtistSongs(Context context, Artist artist) {
        getExcludedFolders(context);
        String order = "album COLLATE NOCASE, track, title COLLATE NOCASE";
        if (isAlbumArtistMode(context)) {
            // Mirrors the grouping in getArtists: a row belongs to the named album artist or, when
            // its album artist is null or empty, to the track artist of that name.
            return querySongList(context.getContentResolver(),
                    "(album_artist=? OR ((album_artist IS NULL OR album_artist='') AND artist=?))",
                    new String[]{artist.name, artist.name}, order);
        }
        // Track-artist mode matches by id, which getArtists takes from the store in that mode.
        return querySongList(context.getContentResolver(), "artist_id=?", new String[]{Long.toString(artist.id)}, order);
    }

    // The media rows of the artist
    public static void deleteArtist(ContentResolver resolver, Artist artist) {
        // Unlike the readers, this delete has no IS_MUSIC or excluded-folder condition, so it
        // removes every audio row with that artist id.
        resolver.delete(SONGS_URI, "artist_id=?", new String[]{Long.toString(artist.id)});
    }

    // ---- genres

    // Genres with their song and album counts and total duration; genres without songs are left out.
    // Stops early, returning what it has, when the given task is cancelled.
    public static List<Genre> queryGenres(ContentResolver resolver, AsyncTask task) {
        List<Genre> genres = new ArrayList<>();
        // The genre list itself is read without the music or exclusion filter; filtering applies
        // per genre to its members below.
        Cursor c = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null, null);
        if (c == null) {
            return genres;
        }
        try {
            // Cancellation is checked before each genre, so a cancelled task gets the genres
            // finished so far, still sorted.
            while (c.moveToNext() && (task == null || !task.isCancelled())) {
                Genre genre = new Genre();
                genre.id = c.getLong(0);
                genre.name = text(c.getString(1));
                Set<Long> albums = new HashSet<>();
                // One member query per genre, with exclusions, so counts and durations leave out
                // excluded folders.
                Cursor m = query(resolver, MediaStore.Audio.Genres.Members.getContentUri("external", genre.id),
                        ENTITY_COLUMNS, null, null, null, true);
                if (m != null) {
                    try {
                        while (m.moveToNext()) {
                            genre.songCount++;
                            // In ENTITY_COLUMNS, column 7 is the duration and column 0 the album
                            // id.
                            genre.duration += m.getLong(7);
                            albums.add(m.getLong(0));
                        }
                    } finally {
                        m.close();
                    }
                }
                genre.albumCount = albums.size();
                // A genre whose members are all excluded or not music is dropped.
                if (genre.songCount > 0) {
                    genres.add(genre);
                }
            }
        } finally {
            c.close();
        }
        Collections.sort(genres, MediaComparators.genreNameComparator);
        return genres;
    }

    public static List<Song> getGenreSongs(Context context, Genre genre) {
        getExcludedFolders(context);
        // The members URI is read with AUDIO_ID as the id column, so each Song gets its audio id
        // rather than the membership row's id.
        List<Song> songs = readSongs(context.getContentResolver(),
                MediaStore.Audio.Genres.Members.getContentUri("external", genre.id),
                MediaStore.Audio.Genres.Members.AUDIO_ID, null, null, null, true);
        Collections.sort(songs, MediaComparators.songTitleComparator);
        return songs;
    }

    public static void deleteGenre(ContentResolver resolver, Genre genre) {
        resolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genre.id), null, null);
    }

    // ---- folders

    // Every folder that holds songs directly
    public static List<Folder> getFolders(Context context) {
        getExcludedFolders(context);
        // Keyed by the parent directory path of each song file.
        Map<String, Folder> folders = new HashMap<>();
        for (Song song : querySongList(context.getContentResolver(), null, null, null)) {
            String path = new File(song.path).getParent();
            Folder folder = folders.get(path);
            if (folder == null) {
                folder = new Folder();
                folder.path = path;
                // The folder name is the last path segment, so "/storage/Music/Rock" gives "Rock".
                folder.name = new File(path).getName();
                folders.put(path, folder);
            }
            folder.songCount++;
        }
        List<Folder> list = new ArrayList<>(folders.values());
        Collections.sort(list, MediaComparators.folderNameComparator);
        return list;
    }

    /**
     * The folders right below parent that hold songs at any depth, each counting all its songs.
     * With a null parent: the deepest folder common to all songs, alone.
     */
    public static List<Folder> getSubFolders(Context context, Folder parent) {
        // Built from getFolders, so only folders that hold songs directly appear, each with its
        // direct song count; the loops below roll these counts up.
        List<Folder> all = getFolders(context);
        Map<String, Folder> children = new HashMap<>();
        String base = null;
        if (parent == null) {
            for (Folder folder : all) {
                // Narrows to the deepest folder common to all paths. For example, "/s/Music/A" and
                // "/s/Music/B/C" give "/s/Music".
                base = base == null ? folder.path : commonFolder(base, folder.path);
            }
        }
        for (Folder folder : all) {
            // With a null parent, every folder maps to base, giving one folder that holds all
            // songs. With a parent, folders outside it keep the null base and are skipped.
            String path = base;
            // The appended separator keeps "/s/Music2" from counting as under "/s/Music". The
            // parent folder itself is not counted as its own child.
            if (parent != null && folder.path.startsWith(parent.path + File.separator)) {
                String rest = folder.path.substring(parent.path.length() + 1);
                int slash = rest.indexOf(File.separatorChar);
                // Keeps only the first segment below parent. For example, parent "/s/Music" and
                // folder "/s/Music/A/B" give child "/s/Music/A", which then sums the songs of A
                // and every folder below it.
                path = parent.path + File.separator + (slash < 0 ? rest : rest.substring(0, slash));
            }
            if (path != null) {
                Folder child = children.get(path);
                if (child == null) {
                    child = new Folder();
                    child.path = path;
                    child.name = new File(path).getName();
                    children.put(path, child);
                }
                child.songCount += folder.songCount;
            }
        }
        List<Folder> list = new ArrayList<>(children.values());
        Collections.sort(list, MediaComparators.folderNameComparator);
        return list;
    }

    // folderSort: 0 title, 1 album, 2 artist, 3 date added (newest first), 4 file name
    public static List<Song> getFolderSongs(Context context, Folder folder, boolean includeSubfolders) {
        getExcludedFolders(context);
        int sort = PreferenceManager.getDefaultSharedPreferences(context).getInt("folderSort", 0);
        // Same scheme as getSongs, except that 3 is date added and 4 is file name; 0, 2 and 4 are
        // sorted in Java below.
        String order = sort == 1 ? "album COLLATE NOCASE, track, title COLLATE NOCASE"
                : sort == 3 ? MediaStore.Audio.Media.DATE_ADDED + " DESC, title COLLATE NOCASE" : null;
        // The escaped path plus a separator, followed by a wildcard, matches every song at any
        // depth below the folder but not songs in a sibling such as "Music2" beside "Music".
        List<Song> songs = querySongList(context.getContentResolver(), "_data LIKE ? ESCAPE '\\'",
                new String[]{escapeLike(folder.path + File.separator) + "%"}, order);
        if (!includeSubfolders) {
            List<Song> direct = new ArrayList<>();
            for (Song song : songs) {
                // Without subfolders, keeps only the songs whose parent directory is exactly the
                // folder.
                if (folder.path.equals(new File(song.path).getParent())) {
                    direct.add(song);
                }
            }
            songs = direct;
        }
        if (sort == 0) {
            Collections.sort(songs, MediaComparators.songTitleComparator);
        } else if (sort == 2) {
            Collections.sort(songs, MediaComparators.songArtistComparator);
        } else if (sort == 4) {
            Collections.sort(songs, MediaComparators.songFileNameComparator);
        }
        return songs;
    }

    // ---- playlists

    public static List<Playlist> getPlaylists(ContentResolver resolver) {
        List<Playlist> playlists = new ArrayList<>();
        Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Playlist playlist = new Playlist();
                    playlist.id = c.getLong(0);
                    playlist.name = c.getString(1);
                    // Runs one extra member query per playlist to count its songs; members in
                    // excluded folders are not counted.
                    playlist.songCount = getPlaylistSongs(resolver, playlist).size();
                    playlists.add(playlist);
                }
            } finally {
                c.close();
            }
        }
        Collections.sort(playlists, MediaComparators.playlistNameComparator);
        return playlists;
    }

    public static List<Song> getPlaylistSongs(ContentResolver resolver, Playlist playlist) {
        // Members are read with AUDIO_ID as the id and in PLAY_ORDER, so the Songs carry audio ids
        // and follow the playlist's order.
        return readSongs(resolver, MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.id),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER, true);
    }

    // The new playlist's id, or -1 on failure
    public static long createPlaylist(ContentResolver resolver, String name) {
        try {
            // Seconds since the epoch, the unit of the MediaStore date columns.
            long now = System.currentTimeMillis() / 1000;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, name);
            values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
            Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            // The new id is the last segment of the returned URI; a null URI or any exception
            // gives -1.
            return uri != null ? ContentUris.parseId(uri) : -1;
        } catch (Exception e) {
            AppLog.error("Error when creating playlist: ", e);
            return -1;
        }
    }

    // Appends the songs to the playlist; returns how many were added
    public static int addToPlaylist(ContentResolver resolver, List<Song> songs, long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int base = 0;
        // Sorted descending, so the first row holds the highest play order.
        Cursor c = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // New members go after that row. With a highest order of 7 and three songs,
                    // they get 8, 9 and 10; an empty playlist starts at 0.
                    base = c.getInt(0) + 1;
                }
            } finally {
                c.close();
            }
        }
        ContentValues[] values = new ContentValues[songs.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.get(i).id);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        return resolver.bulkInsert(uri, values);
    }

    // ---- helpers

    private static boolean isAlbumArtistMode(Context context) {
        // Any other value, or none, means track-artist mode.
        return "albumArtist".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("showOptions", "artist"));
    }

    // Albums of the matching rows, with the art path of each; years (max per album) filled when given
    private static List<Album> readAlbums(ContentResolver resolver, String selection, String[] args,
                                          boolean exclude, Map<Long, Integer> years) {
        // Keeps first-seen order; an album's name and artist come from its first row.
        Map<Long, Album> albums = new LinkedHashMap<>();
        Cursor c = query(resolver, SONGS_URI, ENTITY_COLUMNS, selection, args, null, exclude);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    Album album = albums.get(id);
                    if (album == null) {
                        album = new Album();
                        album.id = id;
                        album.name = text(c.getString(1));
                        // Prefers the album artist column and falls back to the track artist.
                        album.artist = albumArtist(c.getString(4), text(c.getString(3)));
                        albums.put(id, album);
                    }
                    album.songCount++;
                    if (years != null) {
                        Integer year = years.get(id);
                        // Keeps the highest year seen across the album's rows.
                        years.put(id, Math.max(year == null ? 0 : year, c.getInt(5)));
                    }
                }
            } finally {
                c.close();
            }
        }
        // The art query is skipped when there are no albums.
        if (!albums.isEmpty()) {
            // Reads art for every album in the store and keeps only those in the map; albums
            // without a row here keep a null artPath.
            Cursor a = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART}, null, null, null);
            if (a != null) {
                try {
                    while (a.moveToNext()) {
                        Album album = albums.get(a.getLong(0));
                        if (album != null) {
                            album.artPath = a.getString(1);
                        }
                    }
                } finally {
                    a.close();
                }
            }
        }
        return new ArrayList<>(albums.values());
    }

    private static List<Song> readSongs(ContentResolver resolver, Uri uri, String idColumn, String selection,
                                        String[] args, String order, boolean exclude) {
        // A copy, so changing index 0 does not alter the shared SONG_COLUMNS.
        String[] columns = SONG_COLUMNS.clone();
        // For member URIs, index 0 must be the audio id column, such as AUDIO_ID for playlists and
        // genres.
        columns[0] = idColumn;
        List<Song> songs = new ArrayList<>();
        Cursor c = query(resolver, uri, columns, selection, args, order, exclude);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Song song = new Song();
                    song.id = c.getLong(0);
                    // text() turns null or empty values into MediaStore's unknown string.
                    // displayName and path are kept as read, so either may be null.
                    song.title = text(c.getString(1));
                    song.displayName = c.getString(2);
                    song.album = text(c.getString(3));
                    song.artist = text(c.getString(4));
                    song.albumId = c.getLong(5);
                    song.artistId = c.getLong(6);
                    song.path = c.getString(7);
                    song.duration = c.getLong(8);
                    // Every song read here is marked local.
                    song.local = true;
                    songs.add(song);
                }
            } finally {
                c.close();
            }
        }
        return songs;
    }

    // Queries music rows; with exclude, rows under the excluded folders are left out
    private static Cursor query(ContentResolver resolver, Uri uri, String[] columns, String selection,
                                String[] args, String order, boolean exclude) {
        // Every query is limited to music rows, even when no selection is given.
        StringBuilder where = new StringBuilder(MediaStore.Audio.Media.IS_MUSIC + "!=0");
        List<String> whereArgs = new ArrayList<>();
        if (selection != null) {
            where.append(" AND ").append(selection);
            // The caller's arguments go first so they line up with the placeholders of the
            // caller's selection, which precedes the exclusion clauses.
            Collections.addAll(whereArgs, args);
        }
        // Until a Context has been seen, appContext is null and nothing is excluded.
        if (exclude && appContext != null) {
            for (String folder : getExcludedFolders(appContext)) {
                where.append(" AND _data NOT LIKE ? ESCAPE '\\'");
                // One clause per excluded folder. For example, "/s/Podcasts" binds
                // "/s/Podcasts/%", so files in that folder and all its subfolders drop out.
                whereArgs.add(escapeLike(folder + File.separator) + "%");
            }
        }
        return resolver.query(uri, columns, where.toString(), whereArgs.toArray(new String[0]), order);
    }

    private static String albumArtist(String albumArtist, String artist) {
        return TextUtils.isEmpty(albumArtist) ? artist : albumArtist;
    }

    private static String text(String value) {
        // Null or empty becomes MediaStore's unknown string, so names are never null.
        return TextUtils.isEmpty(value) ? UNKNOWN : value;
    }

    private static String commonFolder(String a, String b) {
        // Adding the separator to both sides makes the test whole-segment. "/s/Mus/" is not a
        // prefix of "/s/Music/", so the loop climbs on.
        while (!(b + File.separator).startsWith(a + File.separator)) {
            a = new File(a).getParent();
            if (a == null) {
                // Reached when climbing past the root finds no common prefix; the root separator
                // then stands as the common folder.
                return File.separator;
            }
        }
        return a;
    }

    /**
     * Builds comma-separated question marks: 3 gives "?,?,?" and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private static String escapeLike(String value) {
        // Backslashes are doubled first, so the escapes added afterwards are not doubled. For
        // example, "a_b%" becomes "a\_b\%", which matches literally with ESCAPE '\'.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}

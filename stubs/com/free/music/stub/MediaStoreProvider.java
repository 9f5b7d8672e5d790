// Stands in for Android's media provider (authority "media"), which Robolectric lacks: an in-memory
// SQLite library with MediaStore's URIs and column names, filled from a folder of audio files whose tags
// jaudiotagger reads. Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package com.free.music.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.GenreTypes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    private static final List<String> EXTENSIONS = Arrays.asList("mp3", "m4a", "mp4", "aac", "flac", "ogg", "oga", "opus", "wav", "wma", "aif", "aiff", "dsf");
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type, title, album, album_id, artist, artist_id, "
            + "album_artist, genre, track, year, duration, date_added, date_modified, is_music";

    private static final int MEDIA = 1, MEDIA_ID = 2, MEDIA_GENRES = 3, ALBUMS = 4, ALBUM_ID = 5, ARTISTS = 6, ARTIST_ID = 7,
            ARTIST_ALBUMS = 8, GENRES = 9, GENRE_ID = 10, GENRE_MEMBERS = 11, PLAYLISTS = 12, PLAYLIST_ID = 13,
            PLAYLIST_MEMBERS = 14, PLAYLIST_MEMBER_ID = 15, ALBUM_ART = 16;
    // Held so the logger, and with it the level set below, is not collected
    private static final Logger TAG_LOG = Logger.getLogger("org.jaudiotagger");
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", MEDIA);
        MATCHER.addURI("media", "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "*/audio/media/#/genres", MEDIA_GENRES);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#", ARTIST_ID);
        MATCHER.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#", GENRE_ID);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART);
        TAG_LOG.setLevel(Level.OFF);
    }

    private static SQLiteDatabase db;

    private static synchronized SQLiteDatabase db() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT, _size INTEGER, "
                    + "mime_type TEXT, title TEXT, album TEXT, album_id INTEGER, artist TEXT, artist_id INTEGER, album_artist TEXT, "
                    + "genre TEXT, track INTEGER, year INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER, is_music INTEGER)");
            db.execSQL("CREATE TABLE album_info (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album_key TEXT UNIQUE, album_art TEXT)");
            db.execSQL("CREATE TABLE artist_info (artist_id INTEGER PRIMARY KEY AUTOINCREMENT, artist_key TEXT UNIQUE)");
            db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
            db.execSQL("CREATE TABLE audio_genres_map (audio_id INTEGER, genre_id INTEGER)");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
            db.execSQL("CREATE VIEW album_v AS SELECT a.album_id AS _id, a.album_id AS album_id, a.album AS album, "
                    + "COALESCE(NULLIF(MAX(a.album_artist), ''), MAX(a.artist)) AS artist, MIN(a.artist_id) AS artist_id, COUNT(*) AS numsongs, "
                    + "MIN(a.year) AS minyear, MAX(a.year) AS maxyear, i.album_key AS album_key, i.album_art AS album_art "
                    + "FROM audio a LEFT JOIN album_info i ON i.album_id = a.album_id GROUP BY a.album_id");
            db.execSQL("CREATE VIEW artist_v AS SELECT artist_id AS _id, artist_id, artist, COUNT(DISTINCT album_id) AS number_of_albums, "
                    + "COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
            db.execSQL("CREATE VIEW genre_members_v AS SELECT a._id AS _id, m.audio_id AS audio_id, m.genre_id AS genre_id, " + AUDIO_COLUMNS
                    + " FROM audio_genres_map m JOIN audio a ON a._id = m.audio_id");
            db.execSQL("CREATE VIEW audio_genres_v AS SELECT g._id AS _id, g.name AS name, m.audio_id AS audio_id "
                    + "FROM genres g JOIN audio_genres_map m ON g._id = m.genre_id");
            db.execSQL("CREATE VIEW playlist_members_v AS SELECT m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id, "
                    + "m.play_order AS play_order, " + AUDIO_COLUMNS + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
        }
        return db;
    }

    // Indexes every audio file under the folder; returns how many were indexed
    public static synchronized int scan(Context context, File folder) {
        List<File> files = new ArrayList<>();
        collect(folder, files);
        int count = 0;
        for (File file : files) {
            if (scanFile(context, file) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * (Re)reads one file's tags, keeping its id; a file that is gone loses its row. Returns the
     * song's content URI, or null when the file is not indexed.
     */
    public static synchronized Uri scanFile(Context context, File file) {
        SQLiteDatabase db = db();
        String path = file.getAbsolutePath();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        if (!file.isFile() || !EXTENSIONS.contains(ext)) {
            deleteAudio(db, "_data=?", new String[]{path});
            return null;
        }
        ContentValues values = new ContentValues();
        long id;
        try {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTag();
            String title = field(tag, FieldKey.TITLE);
            String artist = field(tag, FieldKey.ARTIST);
            String album = field(tag, FieldKey.ALBUM);
            String albumArtist = field(tag, FieldKey.ALBUM_ARTIST);
            if (title == null) title = dot < 0 ? name : name.substring(0, dot);
            if (artist == null) artist = MediaStore.UNKNOWN_STRING;
            if (album == null) album = MediaStore.UNKNOWN_STRING;
            values.put("_data", path);
            values.put("_display_name", name);
            values.put("_size", file.length());
            values.put("mime_type", mimeType(ext));
            values.put("title", title);
            values.put("artist", artist);
            values.put("album", album);
            values.put("album_artist", albumArtist);
            values.put("genre", genre(field(tag, FieldKey.GENRE)));
            values.put("track", number(field(tag, FieldKey.TRACK)));
            values.put("year", number(field(tag, FieldKey.YEAR)));
            values.put("duration", Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
            values.put("date_modified", file.lastModified() / 1000);
            values.put("is_music", 1);
            values.put("artist_id", keyId(db, "artist_info", "artist_id", "artist_key", artist.toLowerCase(Locale.ROOT)));
            long albumId = keyId(db, "album_info", "album_id", "album_key",
                    (album + "\u0000" + (TextUtils.isEmpty(albumArtist) ? artist : albumArtist)).toLowerCase(Locale.ROOT));
            values.put("album_id", albumId);
            saveAlbumArt(context, db, albumId, tag);

            id = rowId(db, "SELECT _id FROM audio WHERE _data=?", path);
            if (id < 0) {
                values.put("date_added", System.currentTimeMillis() / 1000);
                id = db.insert("audio", null, values);
            } else {
                db.update("audio", values, "_id=?", new String[]{Long.toString(id)});
            }
        } catch (Exception e) {
            return null;
        }
        db.delete("audio_genres_map", "audio_id=?", new String[]{Long.toString(id)});
        String genre = values.getAsString("genre");
        if (!TextUtils.isEmpty(genre)) {
            ContentValues map = new ContentValues();
            map.put("audio_id", id);
            map.put("genre_id", keyId(db, "genres", "_id", "name", genre));
            db.insert("audio_genres_map", null, map);
        }
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    // Empties the library
    public static synchronized void clear() {
        SQLiteDatabase db = db();
        for (String table : new String[]{"audio", "album_info", "artist_info", "genres", "audio_genres_map", "playlists", "playlist_members"}) {
            db.delete(table, null, null);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String table = source(uri, args);
        String where = where(uri, selection, selectionArgs, args);
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + table
                + (where.isEmpty() ? "" : " WHERE " + where) + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        return db().rawQuery(sql, args.toArray(new String[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                return ContentUris.withAppendedId(uri, db().insert("playlists", null, row));
            case PLAYLIST_MEMBERS:
                row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                return ContentUris.withAppendedId(uri, db().insert("playlist_members", null, row));
            case MEDIA:
                return ContentUris.withAppendedId(uri, db().insert("audio", null, row));
            default:
                throw new UnsupportedOperationException("insert " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db();
        List<String> args = new ArrayList<>();
        String where;
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case MEDIA_ID:
                where = where(uri, selection, selectionArgs, args);
                return deleteAudio(db, where, args.toArray(new String[0]));
            case GENRES:
            case GENRE_ID:
                where = where(uri, selection, selectionArgs, args);
                db.delete("audio_genres_map", "genre_id IN (SELECT _id FROM genres" + (where.isEmpty() ? "" : " WHERE " + where) + ")",
                        args.toArray(new String[0]));
                return db.delete("genres", where.isEmpty() ? null : where, args.toArray(new String[0]));
            case PLAYLISTS:
            case PLAYLIST_ID:
                where = where(uri, selection, selectionArgs, args);
                db.delete("playlist_members", "playlist_id IN (SELECT _id FROM playlists" + (where.isEmpty() ? "" : " WHERE " + where) + ")",
                        args.toArray(new String[0]));
                return db.delete("playlists", where.isEmpty() ? null : where, args.toArray(new String[0]));
            case PLAYLIST_MEMBERS:
            case PLAYLIST_MEMBER_ID:
                where = where(uri, selection, selectionArgs, args);
                return db.delete("playlist_members", where, args.toArray(new String[0]));
            default:
                throw new UnsupportedOperationException("delete " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db();
        List<String> args = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case MEDIA_ID:
                return db.update("audio", values, emptyToNull(where(uri, selection, selectionArgs, args)), args.toArray(new String[0]));
            case PLAYLISTS:
            case PLAYLIST_ID:
                return db.update("playlists", values, emptyToNull(where(uri, selection, selectionArgs, args)), args.toArray(new String[0]));
            case PLAYLIST_MEMBER_ID:
                if ("true".equals(uri.getQueryParameter("move"))) {
                    // MediaStore.Audio.Playlists.Members.moveItem: the last segment is the old play order
                    return moveMember(db, uri.getPathSegments().get(3), Integer.parseInt(uri.getLastPathSegment()),
                            values.getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
                }
                // fall through
            case PLAYLIST_MEMBERS:
                return db.update("playlist_members", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
            default:
                throw new UnsupportedOperationException("update " + uri);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) == ALBUM_ART) {
            Cursor c = db().rawQuery("SELECT album_art FROM album_info WHERE album_id=?", new String[]{uri.getLastPathSegment()});
            try {
                if (c.moveToFirst() && c.getString(0) != null && new File(c.getString(0)).isFile()) {
                    return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            } finally {
                c.close();
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    // The table or view a URI reads, with the condition its path sets (added to args)
    private static String source(Uri uri, List<String> args) {
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case MEDIA_ID:
                return "audio";
            case MEDIA_GENRES:
                return "audio_genres_v";
            case ALBUMS:
            case ALBUM_ID:
            case ARTIST_ALBUMS:
                return "album_v";
            case ARTISTS:
            case ARTIST_ID:
                return "artist_v";
            case GENRES:
            case GENRE_ID:
                return "genres";
            case GENRE_MEMBERS:
                return "genre_members_v";
            case PLAYLISTS:
            case PLAYLIST_ID:
                return "playlists";
            case PLAYLIST_MEMBERS:
            case PLAYLIST_MEMBER_ID:
                return "playlist_members_v";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    // The URI's own condition and the caller's selection, their arguments appended to args in order
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = uri.getPathSegments();
        String own = null;
        switch (MATCHER.match(uri)) {
            case MEDIA_ID:
            case ALBUM_ID:
            case ARTIST_ID:
            case GENRE_ID:
            case PLAYLIST_ID:
                own = "_id=?";
                args.add(segments.get(3));
                break;
            case MEDIA_GENRES:
                own = "audio_id=?";
                args.add(segments.get(3));
                break;
            case ARTIST_ALBUMS:
                own = "_id IN (SELECT album_id FROM audio WHERE artist_id=?)";
                args.add(segments.get(3));
                break;
            case GENRE_MEMBERS:
                own = "genre_id=?";
                args.add(segments.get(3));
                break;
            case PLAYLIST_MEMBERS:
                own = "playlist_id=?";
                args.add(segments.get(3));
                break;
            case PLAYLIST_MEMBER_ID:
                own = "playlist_id=? AND _id=?";
                args.add(segments.get(3));
                args.add(segments.get(5));
                break;
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        if (TextUtils.isEmpty(selection)) {
            return own == null ? "" : own;
        }
        return own == null ? "(" + selection + ")" : own + " AND (" + selection + ")";
    }

    private static int deleteAudio(SQLiteDatabase db, String where, String[] args) {
        String ids = "SELECT _id FROM audio" + (TextUtils.isEmpty(where) ? "" : " WHERE " + where);
        db.delete("audio_genres_map", "audio_id IN (" + ids + ")", args);
        db.delete("playlist_members", "audio_id IN (" + ids + ")", args);
        return db.delete("audio", emptyToNull(where), args);
    }

    private static int moveMember(SQLiteDatabase db, String playlistId, int from, int to) {
        List<Long> members = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT _id FROM playlist_members WHERE playlist_id=? ORDER BY play_order", new String[]{playlistId});
        try {
            while (c.moveToNext()) {
                members.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        if (from < 0 || from >= members.size() || to < 0 || to >= members.size()) {
            return 0;
        }
        members.add(to, members.remove(from));
        for (int i = 0; i < members.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("play_order", i);
            db.update("playlist_members", values, "_id=?", new String[]{Long.toString(members.get(i))});
        }
        return 1;
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }

    // The id of the row holding key, made when missing
    private static long keyId(SQLiteDatabase db, String table, String idColumn, String keyColumn, String key) {
        long id = rowId(db, "SELECT " + idColumn + " FROM " + table + " WHERE " + keyColumn + "=?", key);
        if (id < 0) {
            ContentValues values = new ContentValues();
            values.put(keyColumn, key);
            id = db.insert(table, null, values);
        }
        return id;
    }

    private static long rowId(SQLiteDatabase db, String sql, String arg) {
        Cursor c = db.rawQuery(sql, new String[]{arg});
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    // The first embedded picture of an album is kept as its album_art file
    private static void saveAlbumArt(Context context, SQLiteDatabase db, long albumId, Tag tag) {
        Artwork artwork = tag == null ? null : tag.getFirstArtwork();
        if (artwork == null || artwork.getBinaryData() == null) {
            return;
        }
        Cursor c = db.rawQuery("SELECT album_art FROM album_info WHERE album_id=?", new String[]{Long.toString(albumId)});
        try {
            if (c.moveToFirst() && c.getString(0) != null && new File(c.getString(0)).isFile()) {
                return;
            }
        } finally {
            c.close();
        }
        File dir = new File(context.getCacheDir(), "albumthumbs");
        File file = new File(dir, albumId + ".jpg");
        try {
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(artwork.getBinaryData());
            } finally {
                out.close();
            }
            ContentValues values = new ContentValues();
            values.put("album_art", file.getAbsolutePath());
            db.update("album_info", values, "album_id=?", new String[]{Long.toString(albumId)});
        } catch (Exception e) {
            // no album art then
        }
    }

    private static String field(Tag tag, FieldKey key) {
        if (tag == null) {
            return null;
        }
        try {
            String value = tag.getFirst(key);
            return TextUtils.isEmpty(value) ? null : value.trim();
        } catch (Exception e) {
            return null;
        }
    }

    // ID3 genres may be written as a number, "(17)" or "(17)Rock"
    private static String genre(String value) {
        if (value == null) {
            return null;
        }
        Matcher m = Pattern.compile("^\\(?(\\d+)\\)?(.*)$").matcher(value);
        if (m.matches()) {
            if (!m.group(2).trim().isEmpty()) {
                return m.group(2).trim();
            }
            String name = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(m.group(1)));
            return name != null ? name : value;
        }
        return value;
    }

    // The leading number of "3/12" or "2021-05-01"
    private static Integer number(String value) {
        if (value == null) {
            return null;
        }
        Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(value);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }

    private static String mimeType(String ext) {
        switch (ext) {
            case "mp3":
                return "audio/mpeg";
            case "m4a":
            case "mp4":
            case "aac":
                return "audio/mp4";
            case "flac":
                return "audio/flac";
            case "wav":
                return "audio/x-wav";
            case "wma":
                return "audio/x-ms-wma";
            case "aif":
            case "aiff":
                return "audio/x-aiff";
            default:
                return "audio/" + ext;
        }
    }

    private static String emptyToNull(String where) {
        return TextUtils.isEmpty(where) ? null : where;
    }
}

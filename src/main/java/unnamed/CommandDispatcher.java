/*
 * Handles a play-from-search request for MusicService by turning the query and its MediaStore
 * extras into a song list and queueing it from index 0. The EXTRA_MEDIA_FOCUS value picks which
 * column to match, and a focus-specific extra replaces the raw query when present. Each lookup
 * goes through find, which tries an exact case-insensitive match before a substring match. An
 * empty result shows a toast and leaves the queue untouched.
 */
package unnamed;

import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.free.music.model.Song;
import com.free.music.music.MusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Play from search (voice search, MEDIA_PLAY_FROM_SEARCH): plays the songs of the artist, album or
 * title that the query names, or every song shuffled for an empty query.
 */
public final class CommandDispatcher {

    private static final String FOCUS_AUDIO = "vnd.android.cursor.item/audio";

    private CommandDispatcher() {
    }

    public static void dispatch(MusicService service, String query, Bundle extras) {
        ContentResolver resolver = service.getContentResolver();

        if (TextUtils.isEmpty(query)) {
            // Null selection, arguments and order ask for every song the resolver returns.
            List<Song> songs = AlbumResolver.querySongList(resolver, null, null, null);
            if (songs.isEmpty()) {
                Toast.makeText(service, R.string.no_songs, Toast.LENGTH_SHORT).show();
                return;
            }
            // The unshuffled order is kept, as the widget's shuffle does.
            service.setShuffleOrder(PlaybackHelper.toIds(songs));
            // The copy is shuffled so songs, whose ids were just saved, keeps its original order.
            List<Song> shuffled = new ArrayList<>(songs);
            Collections.shuffle(shuffled);
            service.setQueueAt(shuffled, 0, true);
            return;
        }

        // Missing extras give no focus, which leads to the unstructured branch below.
        String focus = extras == null ? null : extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
        List<Song> songs;
        if (MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(focus)) {
            songs = find(resolver, MediaStore.Audio.Media.ARTIST, extra(extras, MediaStore.EXTRA_MEDIA_ARTIST, query));
        } else if (MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE.equals(focus)) {
            songs = find(resolver, MediaStore.Audio.Media.ALBUM, extra(extras, MediaStore.EXTRA_MEDIA_ALBUM, query));
        } else if (FOCUS_AUDIO.equals(focus)) {
            songs = find(resolver, MediaStore.Audio.Media.TITLE, extra(extras, MediaStore.EXTRA_MEDIA_TITLE, query));
        } else {
            // Unstructured query: a song title first, then an artist, then an album.
            songs = find(resolver, MediaStore.Audio.Media.TITLE, query);
            // Each later column is tried only when the earlier ones found nothing, so a title
            // match hides an artist of the same name.
            if (songs.isEmpty()) {
                songs = find(resolver, MediaStore.Audio.Media.ARTIST, query);
            }
            if (songs.isEmpty()) {
                songs = find(resolver, MediaStore.Audio.Media.ALBUM, query);
            }
        }

        if (songs.isEmpty()) {
            Toast.makeText(service, R.string.no_songs, Toast.LENGTH_SHORT).show();
        } else {
            service.setQueueAt(songs, 0, false);
        }
    }

    private static String extra(Bundle extras, String key, String fallback) {
        String value = extras == null ? null : extras.getString(key);
        // A missing or empty extra falls back to the raw query, e.g. artist focus without
        // EXTRA_MEDIA_ARTIST searches the artist column for the query text.
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Songs whose column equals the value (ignoring case), or else contains it; an album's songs
     * come in track order.
     */
    private static List<Song> find(ContentResolver resolver, String column, String value) {
        // Artist matches sort by album and then track, album matches by track; title matches pass
        // null and keep the resolver's default order.
        String order = MediaStore.Audio.Media.ARTIST.equals(column) ? "album COLLATE NOCASE, track"
                : MediaStore.Audio.Media.ALBUM.equals(column) ? "track" : null;
        // The value is a bound argument, so quotes in a spoken query need no escaping.
        List<Song> songs = AlbumResolver.querySongList(resolver, column + " = ? COLLATE NOCASE", new String[]{value}, order);
        if (songs.isEmpty()) {
            // Fallback substring match, e.g. the query beat finds songs by The Beatles when no
            // artist is named exactly beat.
            songs = AlbumResolver.querySongList(resolver, column + " LIKE ?", new String[]{"%" + value + "%"}, order);
        }
        return songs;
    }
}

/*
 * Static helpers that test two media lists for equality, plus comparators that sort media items.
 * The equality methods walk both lists in step and compare only selected fields rather than
 * calling equals. The name comparators share one locale collator at primary strength, and several
 * of them push the literal <unknown> to the end. Every comparator returns 0 when either item or
 * its key is null.
 */
package unnamed;

import android.text.TextUtils;

import com.free.music.model.Album;
import com.free.music.model.Artist;
import com.free.music.model.Folder;
import com.free.music.model.Genre;
import com.free.music.model.Playlist;
import com.free.music.model.Song;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.List;

public abstract class MediaComparators {

    /**
     * Shared by all comparators here. PRIMARY strength ignores case and accent differences, so
     * cafe and Café compare equal.
     */
    private static Collator collator;
    static {
        collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
    }

    /**
     * Both lists must be non-null and the same size, so two null lists count as different. Songs
     * are matched position by position on id, title, display name and artist, and TextUtils.equals
     * treats two null strings as equal.
     */
    public static boolean songListsEqual(List<Song> songs1, List<Song> songs2) {
        if (songs1 != null && songs2 != null) {
            int len = songs1.size();
            if (len == songs2.size()) {
                for (int i = 0; i < len; i++) {
                    Song song1 = songs1.get(i);
                    Song song2 = songs2.get(i);
                    // A mismatch in any field at any index ends the walk at once, so reordering
                    // counts as a difference.
                    if (song1.id != song2.id ||
                            !TextUtils.equals(song1.title, song2.title) ||
                            !TextUtils.equals(song1.displayName, song2.displayName) ||
                            !TextUtils.equals(song1.artist, song2.artist)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same rules as songListsEqual, comparing id, song count, name, artist and art path.
     */
    public static boolean albumListsEqual(List<Album> albums1, List<Album> albums2) {
        if (albums1 != null && albums2 != null) {
            int len = albums1.size();
            if (len == albums2.size()) {
                for (int i = 0; i < len; i++) {
                    Album album1 = albums1.get(i);
                    Album album2 = albums2.get(i);
                    if (album1.id != album2.id ||
                            album1.songCount != album2.songCount ||
                            !TextUtils.equals(album1.name, album2.name) ||
                            !TextUtils.equals(album1.artist, album2.artist) ||
                            !TextUtils.equals(album1.artPath, album2.artPath)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same rules, comparing id, song count, album count, name and art path.
     */
    public static boolean artistListsEqual(List<Artist> artists1, List<Artist> artists2) {
        if (artists1 != null && artists2 != null) {
            int len = artists1.size();
            if (len == artists2.size()) {
                for (int i = 0; i < len; i++) {
                    Artist artist1 = artists1.get(i);
                    Artist artist2 = artists2.get(i);
                    if (artist1.id != artist2.id ||
                            artist1.songCount != artist2.songCount ||
                            artist1.albumCount != artist2.albumCount ||
                            !TextUtils.equals(artist1.name, artist2.name) ||
                            !TextUtils.equals(artist1.artPath, artist2.artPath)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Folders are matched by path and song count. A null path on either side makes the lists
     * unequal, even when both paths are null.
     */
    public static boolean folderListsEqual(List<Folder> folders1, List<Folder> folders2) {
        if (folders1 != null && folders2 != null) {
            int len = folders1.size();
            if (len == folders2.size()) {
                for (int i = 0; i < len; i++) {
                    Folder folder1 = folders1.get(i);
                    Folder folder2 = folders2.get(i);
                    if (folder1.path == null ||
                            folder2.path == null ||
                            !folder1.path.equals(folder2.path) ||
                            folder1.songCount != folder2.songCount) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same rules, comparing id, song count, album count and name.
     */
    public static boolean genreListsEqual(List<Genre> genres1, List<Genre> genres2) {
        if (genres1 != null && genres2 != null) {
            int len = genres1.size();
            if (len == genres2.size()) {
                for (int i = 0; i < len; i++) {
                    Genre genre1 = genres1.get(i);
                    Genre genre2 = genres2.get(i);
                    if (genre1.id != genre2.id ||
                            genre1.songCount != genre2.songCount ||
                            genre1.albumCount != genre2.albumCount ||
                            !TextUtils.equals(genre1.name, genre2.name)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same rules, comparing id, song count and name.
     */
    public static boolean playlistListsEqual(List<Playlist> playlists1, List<Playlist> playlists2) {
        if (playlists1 != null && playlists2 != null) {
            int len = playlists1.size();
            if (len == playlists2.size()) {
                for (int i = 0; i < len; i++) {
                    Playlist playlist1 = playlists1.get(i);
                    Playlist playlist2 = playlists2.get(i);
                    if (playlist1.id != playlist2.id ||
                            playlist1.songCount != playlist2.songCount ||
                            !TextUtils.equals(playlist1.name, playlist2.name)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Tabs match only when id and position agree at each index, so moving a tab makes the lists
     * differ.
     */
    public static boolean tabListsEqual(List<TabItem> list1, List<TabItem> list2) {
        if (list1 != null && list2 != null) {
            int len = list1.size();
            if (len == list2.size()) {
                for (int i = 0; i < len; i++) {
                    TabItem tab1 = list1.get(i);
                    TabItem tab2 = list2.get(i);
                    if (tab1.id != tab2.id ||
                            tab1.position != tab2.position) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts albums by collated name with <unknown> last; e.g. Zed, <unknown>, abc orders as abc,
     * Zed, <unknown>.
     */
    public static Comparator<Album> albumNameComparator = new Comparator<Album>() {

        @Override
        public int compare(Album lhs, Album rhs) {
            return compareAlbums(lhs, rhs);
        }

        public int compareAlbums(Album album1, Album album2) {
            // A null album or null name returns 0, so such an album ties with every other album.
            if (album1 != null && album2 != null && album1.name != null && album2.name != null) {
                // Identical names return 0 here. When both names are <unknown>, this check keeps
                // the two branches below from ordering them against each other.
                if (!TextUtils.equals(album1.name, album2.name)) {
                    if ("<unknown>".equals(album1.name)) {
                        return 1;
                    }
                    if ("<unknown>".equals(album2.name)) {
                        return -1;
                    }
                    // Neither name is <unknown>, so collator order decides. It can still return 0
                    // for names that differ only in case or accents.
                    return collator.compare(album1.name, album2.name);
                }
            }
            return 0;
        }
    };

    public static Comparator<Album> albumArtistComparator = new Comparator<Album>() {

        @Override
        public int compare(Album lhs, Album rhs) {
            return compareAlbumArtists(lhs, rhs);
        }

        // Orders by album artist, then by album name when the artist strings are identical;
        // <unknown> goes last at both levels. Artists that differ only in case, such as Smith and
        // smith, reach the collator instead, which returns 0, so their albums are not ordered by
        // name.
        public int compareAlbumArtists(Album album1, Album album2) {
            if (album1 != null && album2 != null && album1.artist != null && album2.artist != null) {
                if (!TextUtils.equals(album1.artist, album2.artist)) {
                    if ("<unknown>".equals(album1.artist)) {
                        return 1;
                    }
                    if ("<unknown>".equals(album2.artist)) {
                        return -1;
                    }
                    return collator.compare(album1.artist, album2.artist);
                } else {
                    if (album1.name != null && album2.name != null) {
                        if (!TextUtils.equals(album1.name, album2.name)) {
                            // This album-name tie-break follows the same rules as
                            // albumNameComparator.
                            if ("<unknown>".equals(album1.name)) {
                                return 1;
                            }
                            if ("<unknown>".equals(album2.name)) {
                                return -1;
                            }
                            return collator.compare(album1.name, album2.name);
                        }
                    }
                }
            }
            return 0;
        }
    };

    /**
     * Same ordering as albumNameComparator, applied to artist names, with <unknown> last.
     */
    public static Comparator<Artist> artistNameComparator = new Comparator<Artist>() {

        @Override
        public int compare(Artist lhs, Artist rhs) {
            return compareArtists(lhs, rhs);
        }

        public int compareArtists(Artist artist1, Artist artist2) {
            if (artist1 != null && artist2 != null && artist1.name != null && artist2.name != null) {
                if (!TextUtils.equals(artist1.name, artist2.name)) {
                    if ("<unknown>".equals(artist1.name)) {
                        return 1;
                    }
                    if ("<unknown>".equals(artist2.name)) {
                        return -1;
                    }
                    return collator.compare(artist1.name, artist2.name);
                }
            }
            return 0;
        }
    };

    public static Comparator<Song> songTitleComparator = new Comparator<Song>() {

        @Override
        public int compare(Song lhs, Song rhs) {
            return compareSongTitles(lhs, rhs);
        }

        // Plain collated title order; unlike the artist comparators, <unknown> gets no special
        // place.
        public int compareSongTitles(Song song1, Song song2) {
            if (song1 != null && song2 != null && song1.title != null && song2.title != null) {
                return collator.compare(song1.title, song2.title);
            }
            return 0;
        }
    };

    public static Comparator<Song> songDisplayNameComparator = new Comparator<Song>() {

        @Override
        public int compare(Song lhs, Song rhs) {
            return compareSongDisplayNames(lhs, rhs);
        }

        // Plain collated order of display names, with null items or names tying with everything.
        public int compareSongDisplayNames(Song song1, Song song2) {
            if (song1 != null && song2 != null && song1.displayName != null && song2.displayName != null) {
                return collator.compare(song1.displayName, song2.displayName);
            }
            return 0;
        }
    };

    public static Comparator<Song> songArtistComparator = new Comparator<Song>() {

        @Override
        public int compare(Song lhs, Song rhs) {
            return compareSongArtists(lhs, rhs);
        }

        // Song artist order with <unknown> last. Songs with the same artist string compare equal,
        // with no tie-break on title.
        public int compareSongArtists(Song song1, Song song2) {
            if (song1 != null && song2 != null && song1.artist != null && song2.artist != null) {
                if (!TextUtils.equals(song1.artist, song2.artist)) {
                    if ("<unknown>".equals(song1.artist)) {
                        return 1;
                    }
                    if ("<unknown>".equals(song2.artist)) {
                        return -1;
                    }
                    return collator.compare(song1.artist, song2.artist);
                }
            }
            return 0;
        }
    };

    public static Comparator<Song> songFolderComparator = new Comparator<Song>() {

        @Override
        public int compare(Song lhs, Song rhs) {
            return compareSongFolders(lhs, rhs);
        }

        // Compares the directory part of each path, everything before the last separator, e.g.
        // /music/a/x.mp3 gives /music/a. It uses String.compareTo, so unlike the other comparators
        // it is case-sensitive and follows char codes.
        public int compareSongFolders(Song song1, Song song2) {
            if (song1 != null && song2 != null && song1.path != null && song2.path != null) {
                String folderPath1 = null;
                // File.separator is / on Android, so only forward-slash paths are split.
                int indexPos = song1.path.lastIndexOf(File.separator);
                if (indexPos >= 0) {
                    folderPath1 = song1.path.substring(0, indexPos);
                }
                String folderPath2 = null;
                indexPos = song2.path.lastIndexOf(File.separator);
                if (indexPos >= 0) {
                    folderPath2 = song2.path.substring(0, indexPos);
                }
                // A path with no separator has no folder part, so that song compares equal to
                // everything.
                if (folderPath1 != null && folderPath2 != null) {
                    return folderPath1.compareTo(folderPath2);
                }
            }
            return 0;
        }
    };

    public static Comparator<Song> songFileNameComparator = new Comparator<Song>() {

        @Override
        public int compare(Song lhs, Song rhs) {
            return compareSongFileNames(lhs, rhs);
        }

        // Compares only the file name after the last separator, e.g. /music/a/x.mp3 gives x.mp3; a
        // path without a separator is compared whole.
        public int compareSongFileNames(Song song1, Song song2) {
            if (song1 != null && song2 != null && song1.path != null && song2.path != null) {
                String path1 = song1.path;
                String path2 = song2.path;
                int indexPos = path1.lastIndexOf(File.separator);
                if (indexPos >= 0) {
                    path1 = path1.substring(indexPos + 1);
                }
                indexPos = path2.lastIndexOf(File.separator);
                if (indexPos >= 0) {
                    path2 = path2.substring(indexPos + 1);
                }
                return collator.compare(path1, path2);
            }
            return 0;
        }
    };

    public static Comparator<Folder> folderNameComparator = new Comparator<Folder>() {

        @Override
        public int compare(Folder lhs, Folder rhs) {
            return compareFolders(lhs, rhs);
        }

        // Collated folder name order, case- and accent-insensitive.
        public int compareFolders(Folder folder1, Folder folder2) {
            if (folder1 != null && folder2 != null && folder1.name != null && folder2.name != null) {
                return collator.compare(folder1.name, folder2.name);
            }
            return 0;
        }
    };

    public static Comparator<Genre> genreNameComparator = new Comparator<Genre>() {

        @Override
        public int compare(Genre lhs, Genre rhs) {
            return compareGenres(lhs, rhs);
        }

        // Collated genre name order, case- and accent-insensitive.
        public int compareGenres(Genre genre1, Genre genre2) {
            if (genre1 != null && genre2 != null && genre1.name != null && genre2.name != null) {
                return collator.compare(genre1.name, genre2.name);
            }
            return 0;
        }

    };

    public static Comparator<Playlist> playlistNameComparator = new Comparator<Playlist>() {

        @Override
        public int compare(Playlist lhs, Playlist rhs) {
            return comparePlaylists(lhs, rhs);
        }

        // Collated playlist name order, case- and accent-insensitive.
        public int comparePlaylists(Playlist list1, Playlist list2) {
            if (list1 != null && list2 != null && list1.name != null && list2.name != null) {
                return collator.compare(list1.name, list2.name);
            }
            return 0;
        }
    };

}

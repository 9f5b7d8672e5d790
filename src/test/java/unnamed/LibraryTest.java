/*
 * Checks the library queries against the sample music under samples/music, which is loaded into
 * the media store before every test: songs, albums, artists, genres, folders and playlists, their
 * sort preferences, and folder exclusion. Sorting is driven by integer preferences that pref()
 * writes before each query. Song-list tasks run on a thread executor through run(), which returns
 * whatever the task's onSongsLoaded override stored in loaded. The expected results rest on five
 * songs: Sunrise and First Light on Morning Lights and Neon Road on Night Drive by Aurora Lane,
 * and Granite and Quarry on Stone Songs by Basalt.
 */
package unnamed;

import android.app.Application;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.free.music.Start;
import com.free.music.model.Album;
import com.free.music.model.Artist;
import com.free.music.model.Folder;
import com.free.music.model.Genre;
import com.free.music.model.Playlist;
import com.free.music.model.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.free.music.Start.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Reading the library and excluding folders, on the sample music
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Holds the copy whose tag artistsGroupByArtistOrAlbumArtist edits, so the shared samples keep
     * their own tags.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Made absolute, so every path built from it by folder() or for the excluded set is a full
     * path.
     */
    private final File music = new File("samples/music").getAbsoluteFile();
    /**
     * Written only by the onSongsLoaded overrides of the tasks these tests run, and read back by
     * run().
     */
    private List<Song> loaded;

    /**
     * The exclusion set is emptied here so every test starts with all five songs visible, whatever
     * was excluded before.
     */
    @Before
    public void fill() {
        Start.fillMediaStore(music);
        AlbumResolver.setExcludedFolders(app, Collections.<String>emptySet());
    }

    /**
     * commit() writes synchronously, so the next query already sees the new value.
     */
    private void pref(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, value).commit();
    }

    /**
     * Looks the song up in the full library list by exact title; an unknown title throws an
     * AssertionError naming it, which fails the test at that point.
     */
    private Song song(String title) {
        for (Song song : AlbumResolver.getSongs(app)) {
            if (song.title.equals(title)) {
                return song;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Only path is set, resolved under the sample root: for example "aurora_lane" becomes the
     * absolute samples/music/aurora_lane. Name and counts keep their defaults, so the resolver
     * calls must work from the path alone.
     */
    private Folder folder(String path) {
        Folder folder = new Folder();
        folder.path = new File(music, path).getPath();
        return folder;
    }

    /**
     * Formats each album as name/artist/songCount with spaces between entries; trim drops the last
     * space, and an empty list gives an empty string.
     */
    private static String albums(List<Album> albums) {
        StringBuilder sb = new StringBuilder();
        for (Album album : albums) {
            sb.append(album.name).append('/').append(album.artist).append('/').append(album.songCount).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Same scheme as albums(), written as name=songCount.
     */
    private static String folders(List<Folder> folders) {
        StringBuilder sb = new StringBuilder();
        for (Folder folder : folders) {
            sb.append(folder.name).append('=').append(folder.songCount).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * loaded is cleared first, so a task that never delivers returns null instead of the list from
     * an earlier step; the value is only read after Start.settle() returns.
     */
    private List<Song> run(BaseLoaderTask<Void, Void, List<Song>> task) {
        loaded = null;
        task.executeOnExecutor(ThreadPools.newThreadExecutor);
        Start.settle();
        return loaded;
    }

    @Test
    public void songsFollowSongSort() {
        pref("songSort", 0);
        // With 0 the titles come back in alphabetical order.
        assertEquals(Arrays.asList("First Light", "Granite", "Neon Road", "Quarry", "Sunrise"), titles(AlbumResolver.getSongs(app)));
        pref("songSort", 1);
        // With 1 each album's songs stay together: Morning Lights, then Night Drive, then Stone
        // Songs.
        assertEquals(Arrays.asList("Sunrise", "First Light", "Neon Road", "Granite", "Quarry"), titles(AlbumResolver.getSongs(app)));
        // date added, newest first: Quarry came in a day later
        ContentValues values = new ContentValues();
        // DATE_ADDED is in seconds, so the current milliseconds divided by 1000, plus 86400, puts
        // Quarry one day ahead of the rest.
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + 86400);
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "title=?", new String[]{"Quarry"});
        pref("songSort", 4);
        // With 4 Quarry leads, and the other four follow in alphabetical order.
        assertEquals(Arrays.asList("Quarry", "First Light", "Granite", "Neon Road", "Sunrise"), titles(AlbumResolver.getSongs(app)));
    }

    @Test
    public void albumsFollowAlbumMSort() {
        pref("albumMSort", 0);
        // With 0 the albums are in alphabetical order by name.
        assertEquals("Morning Lights/Aurora Lane/2 Night Drive/Aurora Lane/1 Stone Songs/Basalt/2", albums(AlbumResolver.getAlbums(app)));
        pref("albumMSort", 2);
        // With 2 only Night Drive moves ahead of Morning Lights, and the song counts stay the
        // same.
        assertEquals("Night Drive/Aurora Lane/1 Morning Lights/Aurora Lane/2 Stone Songs/Basalt/2", albums(AlbumResolver.getAlbums(app)));
    }

    @Test
    public void artistsGroupByArtistOrAlbumArtist() throws Exception {
        // Works on a copy of Night Drive so that the tag edit below leaves the sample file
        // unchanged.
        Path copy = temp.newFolder("music").toPath();
        for (File file : new File(music, "aurora_lane/night_drive").listFiles()) {
            Files.copy(file.toPath(), copy.resolve(file.getName()));
        }
        AudioFile neon = AudioFileIO.read(copy.resolve("01_neon_road.mp3").toFile());
        neon.getTag().setField(FieldKey.ALBUM_ARTIST, "Night Crew");
        // commit() writes the new album-artist tag into the copied file before it is scanned.
        neon.commit();
        // The store is rebuilt from just Morning Lights and the edited copy, so Basalt's songs are
        // absent from this test.
        com.free.music.stub.MediaStoreProvider.clear();
        com.free.music.stub.MediaStoreProvider.scan(app, new File(music, "aurora_lane/morning_lights"));
        com.free.music.stub.MediaStoreProvider.scan(app, copy.toFile());

        List<Artist> artists = AlbumResolver.getArtists(app);
        // Grouped by artist, all three songs fall under Aurora Lane, spread over its two albums.
        assertEquals(1, artists.size());
        assertEquals(3, artists.get(0).songCount);
        assertEquals(2, artists.get(0).albumCount);

        // With showOptions set to albumArtist, the edited song moves to an entry of its own.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("showOptions", "albumArtist").commit();
        artists = AlbumResolver.getArtists(app);
        assertEquals("[Aurora Lane, Night Crew]", artists.toString());
        assertEquals(2, artists.get(0).songCount);
        Artist crew = artists.get(1);
        // The Night Crew entry has a negative id, and ArtistSongsTask must still find its one
        // song, Neon Road, through it.
        assertTrue(crew.id < 0);
        assertEquals(Arrays.asList("Neon Road"), titles(run(new MediaLoaders.ArtistSongsTask(app, crew, 9) {
            @Override
            protected void onSongsLoaded(List<Song> songs) {
                loaded = songs;
            }
        })));
    }

    @Test
    public void genresCountSongsAndDurations() {
        StringBuilder sb = new StringBuilder();
        // Each genre is written as its name, song count, album count and duration divided by 100.
        for (Genre genre : AlbumResolver.queryGenres(app.getContentResolver(), null)) {
            sb.append(genre.name).append(' ').append(genre.songCount).append(' ').append(genre.albumCount)
                    .append(' ').append(genre.duration / 100).append(';');
        }
        // Integer division truncates, so any duration from 4000 to 4099 prints as 40.
        assertEquals("Electronic 1 1 40;Pop 2 1 91;Rock 2 1 91;", sb.toString());
    }

    @Test
    public void foldersFlatAndHierarchy() {
        // The flat list holds only folders that contain songs directly, each with its own count.
        assertEquals("morning_lights=2 night_drive=1 stone_songs=2", folders(AlbumResolver.getFolders(app)));
        // null asks for the top level: a single root, music, that counts all five songs below it.
        List<Folder> roots = AlbumResolver.getSubFolders(app, null);
        assertEquals("music=5", folders(roots));
        // Counts include subfolders: aurora_lane is 2 from morning_lights plus 1 from night_drive.
        assertEquals("aurora_lane=3 basalt=2", folders(AlbumResolver.getSubFolders(app, roots.get(0))));
        assertEquals("morning_lights=2 night_drive=1", folders(AlbumResolver.getSubFolders(app, folder("aurora_lane"))));
    }

    @Test
    public void folderSongsWithOrWithoutSubfoldersFollowFolderSort() {
        pref("folderSort", 0);
        // aurora_lane holds no files itself, so without subfolders the task delivers an empty
        // list, not null.
        assertEquals(Collections.emptyList(), run(new MediaLoaders.FolderSongsTask(app, folder("aurora_lane"), 9, false) {
            @Override
            protected void onSongsLoaded(List<Song> songs) {
                loaded = songs;
            }
        }));
        MediaLoaders.FolderSongsTask withSubfolders = new MediaLoaders.FolderSongsTask(app, folder("aurora_lane"), 9, true) {
            @Override
            protected void onSongsLoaded(List<Song> songs) {
                loaded = songs;
            }
        };
        // With subfolders and folderSort 0, the three Aurora Lane songs come back alphabetically.
        assertEquals(Arrays.asList("First Light", "Neon Road", "Sunrise"), titles(run(withSubfolders)));
        pref("folderSort", 1);
        // getFolderSongs returns the same list synchronously, so the remaining sorts are checked
        // without a task.
        assertEquals(Arrays.asList("Sunrise", "First Light", "Neon Road"),
                titles(AlbumResolver.getFolderSongs(app, folder("aurora_lane"), true)));
        pref("folderSort", 4);
        assertEquals(Arrays.asList("Neon Road", "Sunrise", "First Light"),
                titles(AlbumResolver.getFolderSongs(app, folder("aurora_lane"), true)));
        // Without subfolders the leaf folder returns only its own two songs, still in folderSort 4
        // order.
        assertEquals(Arrays.asList("Sunrise", "First Light"),
                titles(AlbumResolver.getFolderSongs(app, folder("aurora_lane/morning_lights"), false)));
    }

    @Test
    public void albumSongsFollowAlbumSort() {
        pref("albumMSort", 0);
        // With albumMSort 0, Morning Lights is the first album, as the next line checks.
        final Album album = AlbumResolver.getAlbums(app).get(0);
        assertEquals("Morning Lights", album.name);
        pref("albumSort", 0);
        MediaLoaders.AlbumSongsTask task = new MediaLoaders.AlbumSongsTask(app, album, 9) {
            @Override
            protected void onSongsLoaded(List<Song> songs) {
                loaded = songs;
            }
        };
        assertEquals(Arrays.asList("Sunrise", "First Light"), titles(run(task)));
        pref("albumSort", 1);
        // A new task is built for the second run; albumSort 1 reverses the order that 0 gave.
        assertEquals(Arrays.asList("First Light", "Sunrise"), titles(run(new MediaLoaders.AlbumSongsTask(app, album, 9) {
            @Override
            protected void onSongsLoaded(List<Song> songs) {
                loaded = songs;
            }
        })));
    }

    @Test
    public void artistAndGenreSongs() {
        // Index 1 is Basalt in the default artist order, as the next line confirms.
        Artist basalt = AlbumResolver.getArtists(app).get(1);
        assertEquals("Basalt", basalt.name);
        assertEquals(Arrays.asList("Granite", "Quarry"), titles(run(new MediaLoaders.ArtistSongsTask(app, basalt, 9) {
            @Override
            protected void onSongsLoaded(List<Song> songs) {
                loaded = songs;
            }
        })));
        // Index 1 is Pop, following the Electronic, Pop, Rock order checked in
        // genresCountSongsAndDurations.
        Genre pop = AlbumResolver.queryGenres(app.getContentResolver(), null).get(1);
        assertEquals(Arrays.asList("First Light", "Sunrise"), titles(run(new MediaLoaders.GenreSongsTask(app, pop, 9) {
            @Override
            protected void onSongsLoaded(List<Song> songs) {
                loaded = songs;
            }
        })));
    }

    @Test
    public void playlistsListTheirSongsInPlayOrder() {
        // createPlaylist returns the new playlist's id, which is expected to be positive.
        long id = AlbumResolver.createPlaylist(app.getContentResolver(), "Road trip");
        assertTrue(id > 0);
        // addToPlaylist returns how many songs it added.
        assertEquals(2, AlbumResolver.addToPlaylist(app.getContentResolver(), Arrays.asList(song("Quarry"), song("Sunrise")), id));
        assertEquals(1, AlbumResolver.addToPlaylist(app.getContentResolver(), Arrays.asList(song("Granite")), id));
        List<Playlist> playlists = AlbumResolver.getPlaylists(app.getContentResolver());
        assertEquals("[Road trip]", playlists.toString());
        assertEquals(3, playlists.get(0).songCount);
        // The songs come back in the order they were added across both calls, not sorted by title.
        assertEquals(Arrays.asList("Quarry", "Sunrise", "Granite"), titles(run(new MediaLoaders.PlaylistSongsTask(app, playlists.get(0), 9) {
            @Override
            protected void onSongsLoaded(List<Song> songs) {
                loaded = songs;
            }
        })));
    }

    @Test
    public void excludedFolderLeavesEveryList() {
        // A playlist and a favorite both point at Basalt songs before the exclusion, so existing
        // references must be filtered too.
        long id = AlbumResolver.createPlaylist(app.getContentResolver(), "Mix");
        AlbumResolver.addToPlaylist(app.getContentResolver(), Arrays.asList(song("Granite"), song("Sunrise")), id);
        DatabaseHelper db = new DatabaseHelper(app);
        FavoritesHelper.addFavorite(db, song("Quarry").path);
        // Excluding basalt hides Granite and Quarry from every query below.
        AlbumResolver.setExcludedFolders(app, Collections.singleton(new File(music, "basalt").getPath()));

        assertEquals(Arrays.asList("First Light", "Neon Road", "Sunrise"), titles(AlbumResolver.getSongs(app)));
        assertEquals("Morning Lights/Aurora Lane/2 Night Drive/Aurora Lane/1", albums(AlbumResolver.getAlbums(app)));
        assertEquals("[Aurora Lane]", AlbumResolver.getArtists(app).toString());
        // Rock, which holds only the two Basalt songs, drops out and leaves two genres.
        assertEquals(2, AlbumResolver.queryGenres(app.getContentResolver(), null).size());
        assertEquals("morning_lights=2 night_drive=1", folders(AlbumResolver.getFolders(app)));
        // searchSongs finds nothing for quarry once its folder is excluded.
        assertEquals(Collections.emptyList(), AlbumResolver.searchSongs(app, "quarry"));
        assertEquals(Collections.emptyList(), FavoritesHelper.getFavorites(app.getContentResolver(), db));
        // Only the three remaining songs count as recently added.
        assertEquals(3, SongQuery.getRecentlyAdded(app.getContentResolver()).size());
        // The Mix playlist keeps only Sunrise; Granite is left out of its listing.
        assertEquals(Arrays.asList("Sunrise"), titles(AlbumResolver.getPlaylistSongs(app.getContentResolver(),
                AlbumResolver.getPlaylists(app.getContentResolver()).get(0))));
    }
}

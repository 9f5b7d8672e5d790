/*
 * Checks how album, artist and song artwork is found and shown: from folder images, the media
 * store, embedded pictures and an online catalogue served by a local ArtworkSearchServer.
 * Preferences and Wi-Fi state switch these sources on and off. Each test resets the loader's
 * static caches, starts the stub server and fills the media store. It then launches MainActivity
 * or calls ArtworkLoader directly, and settles the looper so Picasso's results arrive. Pictures
 * are judged by mean colour through the art helpers, which map a bitmap, image view or card tint
 * to a sample name, while Result collects the callbacks of direct loads.
 */
package unnamed;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.music.MainActivity;
import com.free.music.Start;
import com.free.music.model.Album;
import com.free.music.model.Artist;
import com.free.music.model.Song;
import com.free.music.stub.ArtworkSearchServer;
import com.squareup.picasso.LruCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtworkLoaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ArtworkSearchServer server;

    @Before
    public void setUp() throws Exception {
        // Reset before each test as well as after, so static state left by an earlier failed test
        // cannot leak in.
        resetLoader();
        server = new ArtworkSearchServer(new File("samples/artwork/catalogue.txt"));
        server.start();
        // The online lookups in these tests reach the stub server through this property. tearDown
        // clears it so it does not carry over to other tests.
        System.setProperty("artwork.search.url", server.getSearchUrl());
        Start.fillMediaStore(new File("samples/music"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("artwork.search.url");
        resetLoader();
    }

    /** Forgets the shared image loader and the name caches, which outlive one test's application. */
    public static void resetLoader() {
        // The loader and bitmap cache are set to null, while the name caches and embedded-art
        // flags are emptied in place. The casts require those fields to hold a Map and a
        // LongSparseArray.
        ArtworkLoader.imageLoader = null;
        ReflectionHelpers.setStaticField(ArtworkLoader.class, "bitmapCache", null);
        for (String name : new String[]{"albumUrlCache", "albumFileCache", "artistUrlCache"}) {
            ((Map<?, ?>) ReflectionHelpers.getStaticField(ArtworkLoader.class, name)).clear();
        }
        ((LongSparseArray<?>) ReflectionHelpers.getStaticField(ArtworkLoader.class, "embeddedArtFlags")).clear();
    }

    /** Start.settle(), letting the clock run too: Picasso's dispatcher batches its results on a delay. */
    public static void settle() {
        // Three rounds of 250 ms each, 750 ms of clock in all. Each round is followed by
        // Start.settle(), so work that a delayed batch posts to the main looper also runs.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Start.settle();
        }
    }

    /** Wi-Fi as the connectivity manager reports it, with the broadcast the app listens for. */
    public static void setWifi(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Subtype 0 and isAvailable true are fixed; only the detailed and simple states follow the
        // flag.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The connectivity broadcast is sent so that receivers registered for it run, and settling
        // delivers it before the method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Start.settle();
    }

    /** Which sample art a bitmap is, by its mean colour: folder.jpg, Neon Road's, the catalogue's, or none. */
    public static String art(Bitmap bitmap) {
        long r = 0, g = 0, b = 0, n = 0;
        // Samples every fourth pixel in both directions, so a 64 by 64 bitmap gives 16 × 16 = 256
        // samples. A null bitmap fails the outer test at once and leaves n at 0.
        for (int y = 0; bitmap != null && y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4, n++) {
                int c = bitmap.getPixel(x, y);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
            }
        }
        // Integer means per channel; with no samples the result is "none", so there is never a
        // division by zero.
        return n == 0 ? "none" : art((int) (r / n), (int) (g / n), (int) (b / n));
    }

    static String art(int r, int g, int b) {
        String[] names = {"gold", "blue", "green"};
        int[] colors = {0xd3972d, 0x3050bf, 0x2c8939};
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            // Each channel must lie within 39 of the reference. The first reference that fits
            // wins, and a mean that is off by 40 or more in any channel matches nothing.
            if (Math.abs(Color.red(c) - r) < 40 && Math.abs(Color.green(c) - g) < 40 && Math.abs(Color.blue(c) - b) < 40) {
                return names[i];
            }
        }
        return "none";
    }

    public static String art(ImageView view) {
        Drawable d = view.getDrawable();
        if (d instanceof TransitionDrawable) {
            // A TransitionDrawable fades from layer 0 to layer 1, so layer 1 is the image left
            // showing at the end. Anything that is not a BitmapDrawable gives "none".
            d = ((TransitionDrawable) d).getDrawable(1);
        }
        return art(d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null);
    }

    /** The album and artist cards of the Albums tab and its neighbour, by title. */
    private static Map<String, CardView> cards(MainActivity activity) {
        // The tab must be selected and its rows laid out before there are views to search; settle
        // then lets the artwork loads land.
        Start.selectTab(activity, "Albums");
        Start.visibleRows(activity);
        settle();
        Map<String, CardView> cards = new HashMap<>();
        collectCards(activity.getWindow().getDecorView(), cards);
        return cards;
    }

    private static void collectCards(View view, Map<String, CardView> cards) {
        // A CardView that holds a text1 counts as a card and is not searched any further. A later
        // card with the same title replaces an earlier one in the map.
        if (view instanceof CardView && view.findViewById(R.id.text1) != null) {
            cards.put(((TextView) view.findViewById(R.id.text1)).getText().toString(), (CardView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCards(((ViewGroup) view).getChildAt(i), cards);
            }
        }
    }

    private static String cardArt(Map<String, CardView> cards, String title) {
        // Throws a NullPointerException if no card has that title.
        return art((ImageView) cards.get(title).findViewById(R.id.image));
    }

    private static String tint(Map<String, CardView> cards, String title) {
        // Only the default colour of the background state list is read. Exact white is reported as
        // "white"; any other colour is classified like a mean colour.
        int c = cards.get(title).getCardBackgroundColor().getDefaultColor();
        return c == Color.WHITE ? "white" : art(Color.red(c), Color.green(c), Color.blue(c));
    }

    /**
     * Records the callbacks of direct loads: bitmap keeps the last bitmap delivered, and none
     * counts no-artwork calls so that tests can assert exactly one.
     */
    static class Result extends ArtworkLoader.ArtworkCallback {
        Bitmap bitmap;
        int none;

        @Override
        public void onArtworkLoaded(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void onNoArtwork() {
            none++;
        }
    }

    private static void setPref(String key, boolean value) {
        // commit() writes synchronously, so the value is in place before the activity launches.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    private static Album album(MainActivity activity, String name) {
        for (Album album : AlbumResolver.getAlbums(activity)) {
            if (album.name.equals(name)) {
                return album;
            }
        }
        // Thrown as an AssertionError, so a missing album shows up as a failed test.
        throw new AssertionError(name);
    }

    private static Result loadAlbum(MainActivity activity, Album album, ImageView view) {
        Result result = new Result();
        // Settles before returning, so the callbacks have already reached result.
        new ArtworkLoader(activity).loadAlbum(album, result, view, R.drawable.img_album, true, false);
        settle();
        return result;
    }

    @Test
    public void albumsTabShowsFolderImageMediaStoreArtAndOnlineArt() {
        setWifi(true);
        MainActivity activity = Start.launch(Start.prepareService());
        Map<String, CardView> cards = cards(activity);

        // Each card shows its own source: a folder image, media store art and, with Wi-Fi on, the
        // catalogue's art.
        assertEquals("gold", cardArt(cards, "Morning Lights"));
        assertEquals("blue", cardArt(cards, "Night Drive"));
        assertEquals("green", cardArt(cards, "Stone Songs"));
        ArtworkLoader loader = new ArtworkLoader(activity);
        // The same bitmaps must also be in the loader's cache, and the online one's URL must be
        // stored in the database, pointing at the stub server.
        assertEquals("gold", art(loader.getCachedAlbumBitmap(album(activity, "Morning Lights"), true)));
        assertEquals("blue", art(loader.getCachedAlbumBitmap(album(activity, "Night Drive"), true)));
        assertEquals("green", art(loader.getCachedAlbumBitmap(album(activity, "Stone Songs"), true)));
        assertEquals(server.getBaseUrl() + "/art/0/640x640bb.jpg",
                ArtworkStore.loadAlbumUrl(activity.getDatabase(), album(activity, "Stone Songs")));
    }

    @Test
    public void paletteTintsCardsThatHaveArt() {
        MainActivity activity = Start.launch(Start.prepareService());
        Map<String, CardView> cards = cards(activity);

        assertEquals("gold", tint(cards, "Morning Lights"));
        assertEquals("blue", tint(cards, "Night Drive"));
        // Wi-Fi is never turned on here, so Stone Songs gets no online art and its card stays
        // white.
        assertEquals("white", tint(cards, "Stone Songs"));
    }

    @Test
    public void mediaStoreArtServesAnAlbumWithoutPathOrFolderImage() {
        setWifi(true);
        MainActivity activity = Start.launch(Start.prepareService());
        Album album = album(activity, "Night Drive");
        // Clearing artPath forces the lookup past the path. The stored URL then shows that the art
        // was served as a file: URL.
        album.artPath = null;
        ImageView view = new ImageView(activity);

        Result result = loadAlbum(activity, album, view);

        assertEquals("blue", art(result.bitmap));
        assertEquals("blue", art(view));
        assertTrue(ArtworkStore.loadAlbumUrl(activity.getDatabase(), album).startsWith("file:"));
    }

    @Test
    public void lookupWithoutMatchingArtistLeavesPlaceholderAndSendsNoArtwork() {
        setWifi(true);
        MainActivity activity = Start.launch(Start.prepareService());
        Album album = album(activity, "Stone Songs");
        // With a changed artist, the catalogue lookup finds no match for this album.
        album.artist = "Granite Band";
        ImageView view = new ImageView(activity);

        Result result = loadAlbum(activity, album, view);

        assertEquals(1, result.none);
        assertNull(result.bitmap);
        // The view keeps the placeholder resource that was passed to loadAlbum.
        assertEquals(R.drawable.img_album, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void downloadArtworkOffMakesNoLookup() {
        setWifi(true);
        // Wi-Fi is on, so only the preference stops the lookup, and no URL gets stored.
        setPref("downloadArtwork", false);
        MainActivity activity = Start.launch(Start.prepareService());
        Album album = album(activity, "Stone Songs");

        Result result = loadAlbum(activity, album, new ImageView(activity));

        assertEquals(1, result.none);
        assertNull(ArtworkStore.loadAlbumUrl(activity.getDatabase(), album));
    }

    @Test
    public void withoutWifiArtComesOnlyFromTheCacheByTheStoredUrl() {
        MainActivity activity = Start.launch(Start.prepareService());
        String url = server.getBaseUrl() + "/art/0/640x640bb.jpg";
        Album album = album(activity, "Stone Songs");
        Artist artist = AlbumResolver.getArtists(activity).get(1);
        // The URLs are stored up front, and the album and artist share one. The artist load at the
        // end can therefore only be answered from what the online album load fetched.
        ArtworkStore.saveAlbumUrl(activity.getDatabase(), album, url);
        ArtworkStore.saveArtistUrl(activity.getDatabase(), artist, url);

        // Without Wi-Fi, even a stored URL is not fetched.
        Result offline = loadAlbum(activity, album, new ImageView(activity));
        setWifi(true);
        Result online = loadAlbum(activity, album, new ImageView(activity));
        setWifi(false);
        // Stopping the server and emptying the in-memory bitmap cache leaves only a cache keyed by
        // the URL to answer the artist load.
        server.stop();
        ((LruCache) ReflectionHelpers.getStaticField(ArtworkLoader.class, "bitmapCache")).clear();
        Result cached = new Result();
        new ArtworkLoader(activity).loadArtist(artist, cached, null, R.drawable.img_artist, true, false);
        settle();

        assertEquals(1, offline.none);
        assertNull(offline.bitmap);
        assertEquals("green", art(online.bitmap));
        assertEquals("green", art(cached.bitmap));
    }

    @Test
    public void artistArtFromArtPathElsePlaceholder() {
        setWifi(true);
        MainActivity activity = Start.launch(Start.prepareService());
        List<Artist> artists = AlbumResolver.getArtists(activity);
        Artist withPath = artists.get(0);
        // Only the first artist gets an art path. The second has none, so it must fall back to the
        // placeholder with a single no-artwork call.
        withPath.artPath = new File("samples/music/aurora_lane/morning_lights/folder.jpg").getAbsolutePath();
        Artist without = artists.get(1);
        ImageView first = new ImageView(activity);
        ImageView second = new ImageView(activity);
        Result noArt = new Result();

        ArtworkLoader loader = new ArtworkLoader(activity);
        loader.loadArtist(withPath, null, first, R.drawable.img_artist, true, false);
        loader.loadArtist(without, noArt, second, R.drawable.img_artist, true, false);
        settle();

        assertEquals("gold", art(first));
        assertEquals(1, noArt.none);
        assertEquals(R.drawable.img_artist, shadowOf(second.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void downloadWiFiOffDownloadsWithoutWifi() {
        setPref("downloadWiFi", false);
        MainActivity activity = Start.launch(Start.prepareService());

        assertEquals("green", cardArt(cards(activity), "Stone Songs"));
    }

    @Test
    public void failedLookupIsTriedAgainLater() throws Exception {
        MainActivity activity = Start.launch(Start.prepareService());
        // Wi-Fi is turned on after launch, so the first lookup happens here, against a server that
        // is stopped.
        setWifi(true);
        server.stop();
        Result failed = loadAlbum(activity, album(activity, "Stone Songs"), new ImageView(activity));
        server.start();
        // The property is set again from the restarted server before the retry.
        System.setProperty("artwork.search.url", server.getSearchUrl());
        Result retried = loadAlbum(activity, album(activity, "Stone Songs"), new ImageView(activity));

        assertEquals(1, failed.none);
        // The second load finds the art, so the earlier failure was not kept as a lasting "no
        // artwork".
        assertEquals("green", art(retried.bitmap));
    }

    @Test
    public void folderScanSkipsImagesUnder4KiB() throws Exception {
        File music = Start.copySamples(temp.newFolder("music"));
        File folder = new File(music, "basalt/stone_songs");
        // folder.jpg gets the catalogue's image and cover.jpg gets the gold one. The gold result
        // shows folder.jpg was passed over, which the test's name puts down to its size.
        Files.copy(new File("samples/artwork/stone_songs.jpg").toPath(), new File(folder, "folder.jpg").toPath());
        Files.copy(new File("samples/music/aurora_lane/morning_lights/folder.jpg").toPath(), new File(folder, "cover.jpg").toPath());
        Start.fillMediaStore(music);
        MainActivity activity = Start.launch(Start.prepareService());

        assertEquals("gold", cardArt(cards(activity), "Stone Songs"));
    }

    @Test
    public void songArtFromEmbeddedPictureElseAlbumArt() {
        MainActivity activity = Start.launch(Start.prepareService());
        Map<String, Song> songs = new HashMap<>();
        for (Song song : AlbumResolver.getSongs(activity)) {
            songs.put(song.title, song);
        }
        ArtworkLoader loader = new ArtworkLoader(activity);
        Result embedded = new Result();
        Result fromAlbum = new Result();

        // Neon Road carries an embedded picture and Sunrise does not; both loads are started
        // before a single settle.
        loader.loadSong(songs.get("Neon Road"), null, embedded, null, R.drawable.img_album, false);
        loader.loadSong(songs.get("Sunrise"), null, fromAlbum, null, R.drawable.img_album, false);
        settle();

        assertEquals("blue", art(embedded.bitmap));
        // Embedded art is cached per song and returned as the same object. Art taken from the
        // album is not cached under the song.
        assertSame(embedded.bitmap, loader.getCachedSongBitmap(songs.get("Neon Road")));
        assertEquals("gold", art(fromAlbum.bitmap));
        assertNull(loader.getCachedSongBitmap(songs.get("Sunrise")));
    }

    @Test
    public void showArtworkOffShowsPlaceholdersOnly() {
        setWifi(true);
        // Wi-Fi is on, so only this preference holds the art back.
        setPref("showArtwork", false);
        MainActivity activity = Start.launch(Start.prepareService());
        Map<String, CardView> cards = cards(activity);

        for (String title : new String[]{"Morning Lights", "Night Drive", "Stone Songs"}) {
            ImageView image = (ImageView) cards.get(title).findViewById(R.id.image);
            // The title is used as the assertion message, so a failure names the album.
            assertEquals(title, R.drawable.img_album, shadowOf(image.getDrawable()).getCreatedFromResId());
            assertEquals(title, "white", tint(cards, title));
        }
    }
}

/*
 * Loads cover art for albums, artists and songs into an ImageView, an ArtworkCallback, or both.
 * Each load tries sources in a fixed order, stopping at the first that gives a bitmap: the shared
 * memory cache, the item's local art path, an image file found in the album's folder, then a URL
 * found by the art providers or stored earlier. All instances share one Picasso instance, its
 * LruCache, static maps of found folder files and URLs, and per-song flags for embedded art. Every
 * request first tags its view and callback with the item, and each later async step compares those
 * tags, so a view reused for another item drops late results. pause, resume and cancelAll act on
 * requests tagged with requestTag and on URL tasks waiting in shouldStop.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.widget.ImageView;

import com.free.music.model.Album;
import com.free.music.model.Artist;
import com.free.music.model.Song;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class ArtworkLoader {
    @SuppressLint("StaticFieldLeak")
    protected static volatile Picasso imageLoader = null;
    /**
     * Memory cache handed to Picasso and also read directly by the getCached*Bitmap methods. Those
     * methods build keys as the URI plus a newline, or the URI followed by resize and centerCrop
     * lines for small images, to match the options used when the bitmap was requested.
     * extractEmbeddedArt also writes song art into it under its own "songId_albumId" keys.
     */
    private static volatile LruCache bitmapCache;
    /**
     * A missing key means no lookup has run yet. An empty value means a lookup or a stored row
     * gave an empty URL, and loadAlbumByUrl treats that as "no art" rather than looking it up
     * again.
     */
    private static final Map<String, String> albumUrlCache = new ConcurrentHashMap<>(); // key: "<album name>$<album artist>", value: art url
    /**
     * Three states, read by loadAlbumFallback: no key means the folder has not been scanned, an
     * empty string means a scan found no usable file, and any other value is the path of the file
     * to load.
     */
    private static final Map<String, String> albumFileCache = new ConcurrentHashMap<>(); // key: "<album name>$<album artist>", value: file path
    /**
     * Keyed by artist name only, so two artists with the same name share one entry. An empty value
     * ends the artist chain with onNoArtwork, the same way it does for albums.
     */
    private static final Map<String, String> artistUrlCache = new ConcurrentHashMap<>(); // key: artist name
    /**
     * LongSparseArray is not thread-safe, so every read and write locks on the array itself. A
     * false entry makes extractEmbeddedArt skip reopening the file. A true entry does not skip
     * anything, because the bitmap may since have been evicted from the cache.
     */
    private static final LongSparseArray<Boolean> embeddedArtFlags = new LongSparseArray<>(); // song id -> whether the file has usable embedded art

    /**
     * Held weakly so the loader does not keep the context alive. The context is also tested for
     * the ArtworkStoreProvider and WifiStateProvider interfaces, and it yields null once
     * collected.
     */
    private final WeakReference<Context> contextRef;
    private final SharedPreferences preferences;
    /**
     * Width and height of small requests in pixels. It also appears in the small-image cache keys,
     * so lookups and loads must use the same value.
     */
    private final int imageSize;
    /**
     * Tried in array order, and the first non-empty URL wins. The MediaStore source comes first,
     * so the iTunes source is asked only when it finds nothing.
     */
    private final ArtworkUrlProvider[] coverSources;
    /**
     * True below four cores. On such devices local-file requests are tagged with requestTag as
     * well, so pause and cancelAll also reach them. Otherwise only URL requests carry the tag.
     */
    private final boolean lowEndDevice;
    /**
     * Strong references to the targets still in flight; Picasso keeps its targets only weakly. A
     * new target for an ImageView removes and cancels the older one found for the same view. Every
     * access locks on the list.
     */
    private final List<ImageTarget> pendingTargets = new ArrayList<>();
    /**
     * Picasso tag that groups this instance's requests so pauseTag, resumeTag and cancelTag reach
     * only them.
     */
    private final Object requestTag = new Object();
    private final Object pauseLock = new Object();
    /**
     * Read without a lock on the fast path in shouldStop. The wait and notify themselves go
     * through pauseLock.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    
    /**
     * Double-checked locking creates the shared cache and Picasso instance once per process. Later
     * instances reuse them whatever context they are given, and only the per-instance fields below
     * come from this context.
     */
    public ArtworkLoader(Context context) {
        if (bitmapCache == null) {
            synchronized (ArtworkLoader.class) {
                if (bitmapCache == null) {
                    bitmapCache = new LruCache(context);
                }
            }
        }

        if (imageLoader == null) {
            synchronized (ArtworkLoader.class) {
                if (imageLoader == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // Short timeouts (3 s to connect, 5 s to read or write) so a slow art server
                    // fails fast and the chain moves on.
                    builder.connectTimeout(3L, TimeUnit.SECONDS);
                    builder.readTimeout(5L, TimeUnit.SECONDS);
                    builder.writeTimeout(5L, TimeUnit.SECONDS);
                    // The disk cache is optional. Any error while sizing or creating it is logged,
                    // and the client is built without an HTTP cache.
                    try {
                        File cacheDirectory = DeviceUtils.getPicassoCacheDir(context);
                        Cache cache = new Cache(
                                cacheDirectory,
                                DeviceUtils.calculateCacheSize(cacheDirectory)
                        );
                        builder.cache(cache);
                    } catch (Throwable e) {
                        AppLog.logException(e);
                    }

                    OkHttp3Downloader downloader = new OkHttp3Downloader(builder.build());

                    Picasso.Builder loaderBuilder =
                            new Picasso.Builder(context.getApplicationContext())
                                    .memoryCache(bitmapCache)
                                    .downloader(downloader);

                    imageLoader = loaderBuilder.build();

                    if (AppLog.debugEnabled) {
                        imageLoader.setLoggingEnabled(true);
                    }
                }
            }
        }
        contextRef = new WeakReference<>(context);
        // Converted from the dimension resource to pixels for the current screen density.
        imageSize = context.getResources().getDimensionPixelSize(R.dimen.image_size);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        coverSources = new ArtworkUrlProvider[]{
                new MediaStoreCoverSource(context),
                new ITunesArtworkProvider()
        };
        lowEndDevice = Runtime.getRuntime().availableProcessors() < 4;
    }

    /**
     * Receives the result of a load instead of, or as well as, an ImageView. The private tag holds
     * the item of the latest request made with this callback. Results are delivered only while
     * that tag is still the same object (compared by identity), so a reused callback ignores
     * answers meant for an earlier item. onNoArtwork does nothing unless overridden.
     */
    public abstract static class ArtworkCallback {
        private Object tag;

        private void setTag(Object tag) {
            this.tag = tag;
        }

        private Object getTag() {
            return this.tag;
        }


        public abstract void onArtworkLoaded(Bitmap bitmap);

        public void onNoArtwork() {
        }
    }

    /**
     * Drawable placeholder variant; passes -1 as the resource id, which showPlaceholder reads as
     * "no resource".
     */
    public void loadAlbum(final Album album, final ArtworkCallback callback, final ImageView imageView, final Drawable placeholder, final boolean isSmall, final boolean animate) {
        loadAlbum(album, callback, imageView, placeholder, -1, isSmall, animate);
    }

    public void loadAlbum(final Album album, final ArtworkCallback callback, final ImageView imageView, final int placeholder, final boolean isSmall, final boolean animate) {
        loadAlbum(album, callback, imageView, null, placeholder, isSmall, animate);
    }

    /**
     * Tags are set before any early return, so work already running for an earlier item on the
     * same view or callback sees itself as stale. The chain runs from the cache hit, to artPath
     * through AlbumTarget, to loadAlbumFallback, which in turn reaches loadAlbumByUrl.
     */
    private void loadAlbum(final Album album, final ArtworkCallback callback, final ImageView imageView, final Drawable placeholder, final int placeholderRes, final boolean isSmall, final boolean animate) {
        if (imageView != null && album != null) {
            imageView.setTag(album);
        }

        if (callback != null && album != null) {
            callback.setTag(album);
        }

        // Nothing could receive a result, so no work is started.
        if (callback == null && imageView == null) {
            return;
        }

        // Albums named "<unknown>" never get art. They only show the placeholder, and a callback
        // hears that there is none.
        if (album == null || "<unknown>".equals(album.name) || !isArtworkEnabled()) {
            showPlaceholder(imageView, placeholder, placeholderRes);
            if (callback != null) {
                callback.onNoArtwork();
            }
            return;
        }

        // try to find cached album art
        Bitmap bitmap = getCachedAlbumBitmap(album, isSmall);
        // A cache hit is delivered at once, without a placeholder or any async step.
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            if (callback != null) {
                callback.onArtworkLoaded(bitmap);
            }
        } else {
            // load placeholder
            showPlaceholder(imageView, placeholder, placeholderRes);
            // if local art cover path is available, try to load it
            if (!TextUtils.isEmpty(album.artPath)) {
                // RGB_565 uses two bytes per pixel instead of four. noFade leaves any fade to
                // ImageTarget's TransitionDrawable. fromFile=true means that if this file fails,
                // AlbumTarget moves on to loadAlbumFallback.
                RequestCreator request = imageLoader.load(new File(album.artPath))
                        .config(Bitmap.Config.RGB_565)
                        .noFade();
                if (lowEndDevice) {
                    request.tag(requestTag);
                }
                if (isSmall) {
                    request.resize(imageSize, imageSize).centerCrop();
                }

                request.into(new AlbumTarget(callback, imageView, album, isSmall, animate, true));
                return;
            }

            // then try to fall back to folder scanning, internet downloading etc
            loadAlbumFallback(album, callback, imageView, isSmall, animate);
        }
    }

    /**
     * Uses the three states of albumFileCache. Unknown starts an AlbumScanTask, known-empty goes
     * to the URL chain when downloads are enabled, and a stored path is loaded directly. Without
     * both a name and an artist there is no key, so the folder is scanned on every call.
     */
    private void loadAlbumFallback(final Album album, final ArtworkCallback callback, final ImageView imageView, final boolean isSmall, final boolean animate) {
        String cover = null;
        if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
            cover = albumFileCache.get(album.name + "$" + album.artist);
        }

        if (cover == null) {
            // Checked before queueing so a view already reused for another item does not start a
            // folder scan.
            if (!isTaskStale(imageView, callback, album)) {
                new AlbumScanTask(album, callback, imageView, isSmall, animate).executeOnExecutor(ThreadPools.poolExecutor);
            }
        } else if (TextUtils.isEmpty(cover)) {
            if (isDownloadEnabled()) {
                loadAlbumByUrl(album, callback, imageView, isSmall, animate);
            } else if (callback != null && callback.getTag() == album) {
                callback.onNoArtwork();
            }
        } else {
            if (!isTaskStale(imageView, callback, album)) {
                RequestCreator builder = imageLoader.load(new File(cover))
                        .config(Bitmap.Config.RGB_565)
                        .noFade();
                if (lowEndDevice) {
                    builder.tag(requestTag);
                }
                if (isSmall) {
                    builder.resize(imageSize, imageSize).centerCrop();
                }

                // fromFile=false, so a failed folder file goes on to the URL chain instead of
                // starting another folder scan.
                builder.into(new AlbumTarget(callback, imageView, album, isSmall, animate, false));
            }
        }
    }

    /**
     * Prefers a URL already in albumUrlCache, then the album's own artUrl, and otherwise queues an
     * AlbumUrlTask to find one. isDownloadAllowed is read once here, and the same value goes to
     * every branch.
     */
    private void loadAlbumByUrl(final Album album, final ArtworkCallback callback, final ImageView imageView, final boolean isSmall, final boolean animate) {
        String url = null;
        if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
            url = albumUrlCache.get(album.name + "$" + album.artist);
        }

        final boolean isDownloadAllowed = isDownloadAllowed();

        if (url == null) {
            if (!TextUtils.isEmpty(album.artUrl)) {
                if (isDownloadAllowed) {
                    if (!isTaskStale(imageView, callback, album)) {
                        // Network allowed: a failure lands in AlbumFallbackTarget, which runs a
                        // URL lookup in case the stored artUrl is out of date.
                        RequestCreator builder = imageLoader.load(album.artUrl)
                                .config(Bitmap.Config.RGB_565)
                                .noFade()
                                .tag(requestTag);
                        if (isSmall) {
                            builder.resize(imageSize, imageSize).centerCrop();
                        }

                        Target bitmapTarget = new AlbumFallbackTarget(callback, imageView, album, isSmall, animate);
                        builder.into(bitmapTarget);
                    }
                } else {
                    // Network not allowed: loadFromUrl is passed false, so it sets the OFFLINE
                    // policy and only an already cached copy of the URL can be shown.
                    loadFromUrl(album.artUrl, callback, imageView, false, album, isSmall, animate);
                }
            } else {
                if (!isTaskStale(imageView, callback, album)) {
                    new AlbumUrlTask(album, callback, imageView, isDownloadAllowed, isSmall, animate).executeOnExecutor(ThreadPools.poolExecutor);
                }
            }
        } else {
            // Copying the cached URL onto the album lets getCachedAlbumBitmap build the same cache
            // key next time without going through the map.
            album.artUrl = url;
            if (album.artUrl.length() > 0) {
                loadFromUrl(album.artUrl, callback, imageView, isDownloadAllowed, album, isSmall, animate);
            } else if (callback != null && album == callback.getTag()) {
                callback.onNoArtwork();
            }
        }
    }

    /**
     * The key is the song id, an underscore and the album id, the same key extractEmbeddedArt
     * stores under. For example, song 42 on album 7 gives "42_7".
     */
    public Bitmap getCachedSongBitmap(Song song) {
        if (song != null && isArtworkEnabled()) {
            String uri = song.id + "_" + song.albumId; // cache key of the song's embedded art
            return bitmapCache.get(uri);
        }
        return null;
    }

    public void loadSong(final Song song, final Album album, final ArtworkCallback callback, final ImageView imageView, final int placeholder, final boolean animate) {
        loadSong(song, album, callback, imageView, null, placeholder, animate);
    }

    public void loadSong(final Song song, final Album album, final ArtworkCallback callback, final ImageView imageView, final Drawable placeholder, final boolean animate) {
        loadSong(song, album, callback, imageView, placeholder, -1, animate);
    }

    private void loadSong(final Song song, final Album album, final ArtworkCallback callback, final ImageView imageView, final Drawable placeholder, final int placeholderRes, final boolean animate) {
        // Returns before setting tags, so a null song leaves the view and callback tagged with
        // whatever they last loaded.
        if (song == null || (callback == null && imageView == null)) {
            return;
        }

        if (imageView != null) {
            imageView.setTag(song);
        }
        if (callback != null) {
            callback.setTag(song);
        }

        // Unlike loadAlbum, a disabled-artwork setting shows the placeholder but does not call
        // onNoArtwork.
        if (!isArtworkEnabled()) {
            showPlaceholder(imageView, placeholder, placeholderRes);
        } else {
            Bitmap bitmap = getCachedSongBitmap(song);
            if (bitmap != null) {
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }

                if (callback != null) {
                    callback.onArtworkLoaded(bitmap);
                }
            } else {
                // isSmall is always false here, so if the song falls back to its album, the album
                // art is loaded at full size.
                new SongArtTask(song, album, callback, imageView, placeholder, placeholderRes, false).executeOnExecutor(ThreadPools.poolExecutor);
            }
        }
    }

    /**
     * Reads the art embedded in a song file on a background thread. If there is none, it finds the
     * song's album during the background step and then hands over to loadAlbum on the post-execute
     * step. loadAlbum retags the view and callback with the album, so from then on album staleness
     * rules apply.
     */
    class SongArtTask extends BaseLoaderTask<Void, Void, Bitmap> {
        private final Song song;
        private final boolean isSmall;
        private Album album;
        private final ArtworkCallback callback;
        private final WeakReference<ImageView> imageRef;
        private final Drawable placeholder;
        private final int placeholderRes;

        public SongArtTask(Song song, Album album, ArtworkCallback callback,
                           ImageView imageView, Drawable placeholder, int placeholderRes,
                           boolean isSmall) {
            // Passes priority 10, the same value AlbumScanTask uses; BaseArtTask tasks default to
            // 11.
            super(10);
            this.song = song;
            this.album = album;
            this.isSmall = isSmall;
            this.callback = callback;
            imageRef = new WeakReference<>(imageView);
            this.placeholder = placeholder;
            this.placeholderRes = placeholderRes;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyBitmap(bitmap);
        }

        @Override
        protected Bitmap runInBackground(Void... params) {
            //extract from file.
            Bitmap bitmap = extractEmbeddedArt(song);
            if (bitmap == null) {
                // then look up the album to fall back to its art
                if (album == null && song != null) {
                    // The album is looked up only when the caller gave none, and it is stored in
                    // the field so applyBitmap can use it after the background step ends.
                    album = AlbumResolver.getAlbumForSong(contextRef.get(), song);
                }
                return null;
            }

            return bitmap;
        }

        /**
         * A bitmap is applied only to a view and callback still tagged with this song. With no
         * bitmap, the album fallback runs only if neither has moved on. If no album was found, a
         * still-current callback gets onNoArtwork.
         */
        protected void applyBitmap(Bitmap bitmap) {
            final ImageView imageView = imageRef.get();
            if (bitmap != null) {
                if (imageView != null && imageView.getTag() == song) {
                    imageView.setImageBitmap(bitmap);
                }

                if (callback != null && callback.getTag() == song) {
                    callback.onArtworkLoaded(bitmap);
                }
            } else {
                if (!isTaskStale(imageView, callback, song)) {
                    if (album != null) {
                        // Passes animate=false, so album art reached through a song never
                        // cross-fades.
                        loadAlbum(album, callback, imageView, placeholder, placeholderRes, isSmall, false);
                    } else {
                        if (callback != null && callback.getTag() == song) {
                            callback.onNoArtwork();
                        }
                    }
                }
            }
        }
    }

    /**
     * A drawable takes precedence over a resource id, and -1 means no resource. An
     * OutOfMemoryError while setting either is caught, a collection is requested, and the view
     * keeps its previous image.
     */
    private void showPlaceholder(final ImageView imageView, final Drawable placeholder, final int placeholderRes) {
        if (imageView == null) {
            return;
        }

        if (placeholder != null) {
            try {
                imageView.setImageDrawable(placeholder);
            } catch (OutOfMemoryError e) {
                System.gc();
            }
        } else if (placeholderRes != -1) {
            try {
                imageView.setImageResource(placeholderRes);
            } catch (OutOfMemoryError e) {
                System.gc();
            }
        }
    }

    /**
     * Blocking call for a background thread, because Picasso's get() loads synchronously. artUrl
     * is cleared while the providers run and restored afterwards, so the album's field is left as
     * it was, and the found URL is not put into albumUrlCache. It throws IllegalArgumentException
     * when no provider returns a URL, and IOException when the download fails.
     */
    public Bitmap fetchAlbumBitmap(final Album album) throws IOException {
        if (album == null) {
            throw new IllegalArgumentException("Album should not be null.");
        }

        String previousUrl = album.artUrl;
        album.artUrl = null;
        for (ArtworkUrlProvider provider : coverSources) {
            album.artUrl = provider.getAlbumArtUrl(album);
            if (!TextUtils.isEmpty(album.artUrl)) {
                break;
            }
        }

        String url = album.artUrl;
        album.artUrl = previousUrl;

        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Album could not be found.");
        }

        return imageLoader.load(Uri.parse(url)).config(Bitmap.Config.RGB_565).get();
    }

    /**
     * Same flow as fetchAlbumBitmap, but asks the providers for artist art and restores the
     * artist's own artUrl afterwards.
     */
    public Bitmap fetchArtistBitmap(final Artist artist) throws IOException {
        if (artist == null) {
            throw new IllegalArgumentException("Artist should not be null.");
        }

        String previousUrl = artist.artUrl;
        artist.artUrl = null;

        for (ArtworkUrlProvider provider : coverSources) {
            artist.artUrl = provider.getArtistArtUrl(artist);
            if (!TextUtils.isEmpty(artist.artUrl)) {
                break;
            }
        }

        String url = artist.artUrl;
        artist.artUrl = previousUrl;
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Artist could not be found.");
        }

        return imageLoader.load(Uri.parse(url)).config(Bitmap.Config.RGB_565).get();
    }

    /**
     * Returns the song's embedded cover from the memory cache, or reads it from the file's tag
     * with jaudiotagger. Any failure along the way records false in embeddedArtFlags, so the file
     * is not reopened for this song id: a missing tag or artwork, an undecodable image, an image
     * that is too small, or any exception while reading.
     */
    public Bitmap extractEmbeddedArt(Song song) {
        if (song == null || TextUtils.isEmpty(song.path)) {
            return null;
        }

        Bitmap bitmap = getCachedSongBitmap(song); // try to get the song cover area.
        if (bitmap != null) {
            return bitmap;
        }

        try {
            Boolean hasArt;
            synchronized (embeddedArtFlags) {
                hasArt = embeddedArtFlags.get(song.id);
            }

            // A null flag means the file has not been checked yet. A true flag still reads the
            // file, because the cached bitmap behind it may have been evicted.
            if (hasArt != null && !hasArt) {
                return null;
            }

            AudioFile f = AudioFileIO.read(new File(song.path));
            if (f != null) {
                Tag tag = f.getTag();
                if (tag != null) {
                    Artwork artwork = tag.getFirstArtwork();
                    if (artwork != null) {
                        byte[] data = artwork.getBinaryData();

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

                        // The minimum edge is the smaller of 500 and imageSize. With imageSize
                        // 300, a 300x300 cover passes and a 250x250 one is treated as no art. With
                        // imageSize 800, anything of at least 500x500 passes.
                        int minWidth = Math.min(500, imageSize);
                        if (bitmap != null && bitmap.getWidth() >= minWidth && bitmap.getHeight() >= minWidth) {
                            String uri = song.id + "_" + song.albumId; // cache key of the song's embedded art
                            bitmapCache.set(uri, bitmap);

                            synchronized (embeddedArtFlags) {
                                embeddedArtFlags.put(song.id, true);
                            }

                            return bitmap;
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }

        // Reached by every path that does not return a usable bitmap, including exceptions
        // swallowed above.
        try {
            synchronized (embeddedArtFlags) {
                embeddedArtFlags.put(song.id, false);
            }
        } catch (Throwable e) {
            AppLog.logException(e);
        }
        return null;
    }

    public void loadArtist(final Artist artist, final ArtworkCallback callback, final ImageView imageView, final Drawable placeholder, final boolean isSmall, final boolean animate) {
        loadArtist(artist, callback, imageView, placeholder, -1, isSmall, animate);
    }

    public void loadArtist(final Artist artist, final ArtworkCallback callback, final ImageView imageView, final int placeholder, final boolean isSmall, final boolean animate) {
        loadArtist(artist, callback, imageView, null, placeholder, isSmall, animate);
    }

    /**
     * Same tagging and order as loadAlbum, but without a folder scan: cache, then artPath through
     * ArtistTarget, then loadArtistFallback. Unlike loadAlbum, a null or "<unknown>" artist or
     * disabled artwork shows only the placeholder and never calls onNoArtwork.
     */
    private void loadArtist(final Artist artist, final ArtworkCallback callback, final ImageView imageView, final Drawable placeholder, final int placeholderRes, final boolean isSmall, final boolean animate) {
        if (imageView != null && artist != null) {
            imageView.setTag(artist);
        }

        if (callback != null && artist != null) {
            callback.setTag(artist);
        }

        if (callback == null && imageView == null) {
            return;
        }

        if (artist == null || "<unknown>".equals(artist.name) || !isArtworkEnabled()) {
            showPlaceholder(imageView, placeholder, placeholderRes);
            return;
        }

        // try to find cached artist art
        Bitmap bitmap = getCachedArtistBitmap(artist, isSmall);
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            if (callback != null) {
                callback.onArtworkLoaded(bitmap);
            }
        } else {
            // load placeholder
            showPlaceholder(imageView, placeholder, placeholderRes);

            // if local art cover path is available, try to load it
            if (!TextUtils.isEmpty(artist.artPath)) {
                RequestCreator request = imageLoader
                        .load(new File(artist.artPath))
                        .config(Bitmap.Config.RGB_565)
                        .noFade();
                if (lowEndDevice) {
                    request.tag(requestTag);
                }
                if (isSmall) {
                    request.resize(imageSize, imageSize).centerCrop();
                }

                // If the local file fails, ArtistTarget goes to the online fallback or reports
                // onNoArtwork.
                request.into(new ArtistTarget(callback, imageView, artist, isSmall, animate));
                return;
            }

            // then try to fall back to online artist art
            if (isDownloadEnabled()) {
                loadArtistFallback(artist, callback, imageView, isSmall, animate);
            } else {
                if (callback != null && callback.getTag() == artist) {
                    callback.onNoArtwork();
                }
            }
        }
    }

    /**
     * Mirrors loadAlbumByUrl, keyed by artist name: cached URL first, then artist.artUrl,
     * otherwise an ArtistUrlTask. These tasks run on the secondary executor, so artist lookups do
     * not queue behind album work.
     */
    private void loadArtistFallback(final Artist artist, final ArtworkCallback callback, final ImageView imageView, final boolean isSmall, final boolean animate) {
        String artUrl = null;
        if (!TextUtils.isEmpty(artist.name)) {
            artUrl = artistUrlCache.get(artist.name);
        }

        final boolean isDownloadAllowed = isDownloadAllowed();

        if (artUrl == null) {
            if (!TextUtils.isEmpty(artist.artUrl)) {
                if (isDownloadAllowed) {
                    if (!isTaskStale(imageView, callback, artist)) {
                        RequestCreator builder = imageLoader.load(artist.artUrl)
                                .config(Bitmap.Config.RGB_565)
                                .noFade()
                                .tag(requestTag);
                        if (isSmall) {
                            builder.resize(imageSize, imageSize).centerCrop();
                        }

                        Target bitmapTarget = new ArtistFallbackTarget(callback, imageView, artist, isSmall, animate);
                        builder.into(bitmapTarget);
                    }
                } else {
                    loadFromUrl(artist.artUrl, callback, imageView, false, artist, isSmall, animate);
                }
            } else {
                if (!isTaskStale(imageView, callback, artist)) {
                    new ArtistUrlTask(artist, callback, imageView, isDownloadAllowed, isSmall, animate).executeOnExecutor(ThreadPools.secondaryPoolExecutor);
                }
            }
        } else {
            artist.artUrl = artUrl;
            if (artist.artUrl.length() > 0) {
                loadFromUrl(artist.artUrl, callback, imageView, isDownloadAllowed, artist, isSmall, animate);
            } else if (callback != null && artist == callback.getTag()) {
                callback.onNoArtwork();
            }
        }
    }

    /**
     * Picasso target shared by all loads here; it delivers the bitmap to its view and callback if
     * they still belong to the target item. The view is held weakly. Creating a target removes and
     * cancels the first older pending target for the same view, and the target stays in
     * pendingTargets until it loads, fails or cancelAll runs.
     */
    class ImageTarget<T> implements Target {
        protected final ArtworkCallback callback;
        protected final WeakReference<ImageView> imageRef;
        protected final T target;
        protected final boolean fadeIn;

        public ImageTarget(ArtworkCallback callback, final ImageView imageView, final T target, final boolean fadeIn) {
            this.callback = callback;
            this.target = target;
            if (imageView != null) {
                imageRef = new WeakReference<>(imageView);
            } else {
                imageRef = null;
            }
            this.fadeIn = fadeIn;
            // Only the first match is removed. That is enough while every target for a view is
            // made through this constructor, since each new one replaces the last.
            synchronized (pendingTargets) {
                if (imageView != null) {
                    // cancel the earlier target still bound to this image view
                    final Iterator<ImageTarget> iterator = pendingTargets.iterator();
                    while (iterator.hasNext()) {
                        final ImageTarget old = iterator.next();
                        if (old.imageRef != null && old.imageRef.get() == imageView) {
                            if (AppLog.debugEnabled) {
                                AppLog.info("Target is cancelled for " + target + " with size: " + pendingTargets.size());
                            }
                            imageLoader.cancelRequest(old);
                            iterator.remove();
                            break;
                        }
                    }
                }
                pendingTargets.add(this);
            }
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {
        }

        /**
         * With no live view, only the callback gets the bitmap. With a live view whose tag has
         * moved to another item, nothing is delivered, and that includes the callback.
         */
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            synchronized (pendingTargets) {
                pendingTargets.remove(this);
            }

            if (AppLog.debugEnabled) {
                if (target instanceof Album) {
                    AppLog.debug("Image loaded for album [{0}].", ((Album) target).name);
                } else if (target instanceof Artist) {
                    AppLog.debug("Image loaded for artist [{0}].", ((Artist) target).name);
                }
            }

            if (imageRef == null || imageRef.get() == null) {
                if (callback != null && target == callback.getTag()) {
                    callback.onArtworkLoaded(bitmap);
                }
            } else {
                if (target == imageRef.get().getTag()) {
                    final ImageView imageView = imageRef.get();

                    // Cross-fades over 200 ms from the current drawable, or from transparent when
                    // the view is empty, to the new bitmap.
                    if (fadeIn) {
                        final Drawable current = imageView.getDrawable();

                        final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                                current == null ? new ColorDrawable(Color.TRANSPARENT) : current,
                                new BitmapDrawable(imageView.getResources(), bitmap)
                        });

                        imageView.setImageDrawable(td);
                        td.startTransition(200);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }

                    if (callback != null && target == callback.getTag()) {
                        callback.onArtworkLoaded(bitmap);
                    }
                }
            }
        }

        /**
         * The base target ends its own chain and reports failure. Each subclass returns false
         * because it goes on to another source, which reports for itself.
         */
        protected boolean shouldNotifyOnFailure() {
            return true;
        }

        @Override
        public void onBitmapFailed(final Drawable errorDrawable) {
            synchronized (pendingTargets) {
                pendingTargets.remove(this);
            }

            if (shouldNotifyOnFailure()) {
                if (callback != null && target == callback.getTag()) {
                    callback.onNoArtwork();
                }
            }

            if (AppLog.debugEnabled) {
                if (target instanceof Album) {
                    AppLog.debug("Image load failed for album [{0}].", ((Album) target).name);
                } else if (target instanceof Artist) {
                    AppLog.debug("Image load failed for artist [{0}].", ((Artist) target).name);
                }
            }
        }

        /**
         * Uses the view only while it is still alive. A collected view counts as absent, so only
         * the callback decides.
         */
        protected final boolean isStale() {
            return isTaskStale(imageRef == null ? null : imageRef.get(), callback, target);
        }

        // identity semantics, so every target is tracked and cancelled on its own
        @Override
        public boolean equals(final Object o) {
            return (o == this);
        }

        @Override
        public int hashCode() {
            // Identity hash pairs with the identity equals, so pendingTargets.remove(this) removes
            // exactly this target even if another target wraps the same item.
            return System.identityHashCode(this);
        }
    }

    /**
     * Target for local album files. fromFile tells which step failed: a failed artPath file moves
     * on to loadAlbumFallback (cache or folder scan), and a failed folder file moves on to the URL
     * chain.
     */
    class AlbumTarget extends ImageTarget<Album> {
        private final boolean isSmall;
        private final boolean fromFile;

        public AlbumTarget(ArtworkCallback callback, final ImageView imageView, final Album target, final boolean isSmall, final boolean fadeIn, final boolean fromFile) {
            super(callback, imageView, target, fadeIn);
            this.isSmall = isSmall;
            this.fromFile = fromFile;
        }

        @Override
        protected boolean shouldNotifyOnFailure() {
            return false;
        }

        @Override
        public void onBitmapFailed(final Drawable errorDrawable) {
            // Runs first only to drop this target from pendingTargets. With shouldNotifyOnFailure
            // false, it does not call onNoArtwork.
            super.onBitmapFailed(errorDrawable);

            if (!isStale()) {
                if (fromFile) {
                    loadAlbumFallback(target, callback, imageRef == null ? null : imageRef.get(), isSmall, fadeIn);
                } else {
                    if (isDownloadEnabled()) {
                        loadAlbumByUrl(target, callback, imageRef == null ? null : imageRef.get(), isSmall, fadeIn);
                    } else {
                        if (callback != null && target == callback.getTag()) {
                            callback.onNoArtwork();
                        }
                    }
                }
            }
        }
    }

    /**
     * Target for loading the album's existing artUrl from the network. On failure it runs a fresh
     * URL lookup, reading isDownloadAllowed again at failure time. AlbumUrlTask.applyAlbumUrl then
     * refuses a URL equal to the one that just failed.
     */
    class AlbumFallbackTarget extends ImageTarget<Album> {
        private final boolean isSmall;

        public AlbumFallbackTarget(ArtworkCallback callback, final ImageView imageView, final Album target, final boolean isSmall, final boolean fadeIn) {
            super(callback, imageView, target, fadeIn);
            this.isSmall = isSmall;
        }

        @Override
        protected boolean shouldNotifyOnFailure() {
            return false;
        }

        @Override
        public void onBitmapFailed(final Drawable errorDrawable) {
            super.onBitmapFailed(errorDrawable);

            if (!isStale()) {
                new AlbumUrlTask(target, callback, imageRef == null ? null : imageRef.get(), isDownloadAllowed(), isSmall, fadeIn).executeOnExecutor(ThreadPools.poolExecutor);
            }
        }
    }

    /**
     * Target for the artist's local artPath file. On failure it goes to the online fallback when
     * downloads are enabled, and otherwise calls onNoArtwork on a still-current callback.
     */
    class ArtistTarget extends ImageTarget<Artist> {
        private final boolean isSmall;

        public ArtistTarget(ArtworkCallback callback, final ImageView imageView, final Artist target, final boolean isSmall, final boolean fadeIn) {
            super(callback, imageView, target, fadeIn);
            this.isSmall = isSmall;
        }

        @Override
        protected boolean shouldNotifyOnFailure() {
            return false;
        }

        @Override
        public void onBitmapFailed(final Drawable errorDrawable) {
            super.onBitmapFailed(errorDrawable);

            if (!isStale()) {
                if (isDownloadEnabled()) {
                    loadArtistFallback(target, callback, imageRef == null ? null : imageRef.get(), isSmall, fadeIn);
                } else {
                    if (callback != null && target == callback.getTag()) {
                        callback.onNoArtwork();
                    }
                }
            }
        }
    }

    /**
     * Target for loading the artist's existing artUrl; on failure it looks up a new URL on the
     * secondary executor.
     */
    class ArtistFallbackTarget extends ImageTarget<Artist> {
        private final boolean isSmall;

        public ArtistFallbackTarget(ArtworkCallback callback, final ImageView imageView, final Artist target, final boolean isSmall, final boolean fadeIn) {
            super(callback, imageView, target, fadeIn);
            this.isSmall = isSmall;
        }

        @Override
        protected boolean shouldNotifyOnFailure() {
            return false;
        }

        @Override
        public void onBitmapFailed(final Drawable errorDrawable) {
            super.onBitmapFailed(errorDrawable);

            if (!isStale()) {
                new ArtistUrlTask(target, callback, imageRef == null ? null : imageRef.get(), isDownloadAllowed(), isSmall, fadeIn).executeOnExecutor(ThreadPools.secondaryPoolExecutor);
            }
        }
    }

    public Bitmap getCachedAlbumBitmap(Album album, boolean isSmall) {
        if (album == null || !isArtworkEnabled()) {
            return null;
        }

        // check local art cover
        if (!TextUtils.isEmpty(album.artPath)) {
            String uri = Uri.fromFile(new File(album.artPath)).toString();
            String cacheKey;
            if (isSmall) {
                // String.valueOf keeps MessageFormat from applying locale grouping to the number,
                // which would turn 1200 into "1,200" and the key would then never match.
                cacheKey = MessageFormat.format("{0}\nresize:{1}x{1}\ncenterCrop\n", uri, String.valueOf(imageSize));
            } else {
                cacheKey = uri + "\n";
            }

            return bitmapCache.get(cacheKey);
        }

        String cover = null;
        if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
            cover = albumFileCache.get(album.name + "$" + album.artist);
        }

        if (!TextUtils.isEmpty(cover)) {
            String uri = Uri.fromFile(new File(cover)).toString();
            String cacheKey;
            if (isSmall) {
                cacheKey = MessageFormat.format("{0}\nresize:{1}x{1}\ncenterCrop\n", uri, String.valueOf(imageSize));
            } else {
                cacheKey = uri + "\n";
            }

            Bitmap bitmap = bitmapCache.get(cacheKey);
            if (bitmap != null) {
                return bitmap;
            }
        }

        // fall back to the downloaded art, if it is still in memory
        if (!isDownloadEnabled()) {
            return null;
        }

        // Side effect: fills album.artUrl from albumUrlCache when the album has none, which later
        // loads also use.
        if (TextUtils.isEmpty(album.artUrl)) {
            String cachedUrl = null;
            if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
                cachedUrl = albumUrlCache.get(album.name + "$" + album.artist);
            }
            if (cachedUrl != null) {
                album.artUrl = cachedUrl;
            }
        }

        String url = null;
        if (!TextUtils.isEmpty(album.artUrl)) {
            url = album.artUrl;
        }

        if (url != null) {
            String cacheKey;
            if (isSmall) {
                cacheKey = MessageFormat.format("{0}\nresize:{1}x{1}\ncenterCrop\n", url, String.valueOf(imageSize));
            } else {
                cacheKey = url + "\n";
            }

            return bitmapCache.get(cacheKey);
        }

        return null;
    }

    /**
     * Never starts a lookup. It returns the cached URL unless that is missing or empty, then falls
     * back to the album's own artUrl, which may also be null or empty.
     */
    public static String peekAlbumUrl(Album album) {
        String url = null;
        if (album != null) {
            if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
                url = albumUrlCache.get(album.name + "$" + album.artist);
            }

            if (TextUtils.isEmpty(url)) {
                url = album.artUrl;
            }
        }
        return url;
    }

    /**
     * An empty entry (folder scanned, nothing usable) is returned as null, the same as "not
     * scanned".
     */
    public static String peekAlbumFile(Album album) {
        if (album == null) {
            return null;
        }

        String file = null;
        if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
            file = albumFileCache.get(album.name + "$" + album.artist);
        }

        return !TextUtils.isEmpty(file) ? file : null;
    }

    /**
     * Memory cache first. On a miss, with fetchIfMissing it queries the providers, which can block
     * on the network, and saves a new non-empty URL to the ArtworkStore when the context provides
     * one. Without fetchIfMissing it reads only the stored URL. Any non-null result, empty
     * included, is cached when the album has both a name and an artist. album must not be null.
     */
    public String findAlbumUrl(Album album, boolean fetchIfMissing) {
        String key = null;
        if (!TextUtils.isEmpty(album.name) && !TextUtils.isEmpty(album.artist)) {
            key = album.name + "$" + album.artist;
        }

        String url = null;
        if (key != null) {
            url = albumUrlCache.get(key);
        }

        if (url == null) {
            if (fetchIfMissing) {
                for (ArtworkUrlProvider provider : coverSources) {
                    url = provider.getAlbumArtUrl(album);
                    if (!TextUtils.isEmpty(url)) {
                        break;
                    }
                }
                if (contextRef.get() instanceof ArtworkStoreProvider) {
                    if (!TextUtils.isEmpty(url) && !TextUtils.equals(url, album.artUrl)) {
                        ArtworkStore.saveAlbumUrl(((ArtworkStoreProvider) contextRef.get()).getDatabase(), album, url);
                    }
                }
            } else {
                if (contextRef.get() instanceof ArtworkStoreProvider) {
                    url = ArtworkStore.loadAlbumUrl(((ArtworkStoreProvider) contextRef.get()).getDatabase(), album);
                }
            }
            if (url != null && key != null) {
                albumUrlCache.put(key, url);
            }
        }
        return url;
    }

    /**
     * Same idea as getCachedAlbumBitmap, without the folder step: artPath first, then the URL from
     * artistUrlCache or artist.artUrl. A cached URL overwrites artist.artUrl as a side effect.
     */
    public Bitmap getCachedArtistBitmap(Artist artist, boolean isSmall) {
        if (artist == null || !isArtworkEnabled()) {
            return null;
        }

        // check local art cover
        if (!TextUtils.isEmpty(artist.artPath)) {
            String uri = Uri.fromFile(new File(artist.artPath)).toString();
            String cacheKey;
            if (isSmall) {
                cacheKey = MessageFormat.format("{0}\nresize:{1}x{1}\ncenterCrop\n", uri, String.valueOf(imageSize));
            } else {
                cacheKey = uri + "\n";
            }

            return bitmapCache.get(cacheKey);
        }

        // fall back to the downloaded art, if it is still in memory
        if (!isDownloadEnabled()) {
            return null;
        }

        String url = null;
        if (!TextUtils.isEmpty(artist.name)) {
            url = artistUrlCache.get(artist.name);
        }

        if (url != null) {
            artist.artUrl = url;
        }

        String artistUrl = null;
        if (!TextUtils.isEmpty(artist.artUrl)) {
            artistUrl = artist.artUrl;
        }

        if (artistUrl != null) {
            String cacheKey;
            if (isSmall) {
                cacheKey = MessageFormat.format("{0}\nresize:{1}x{1}\ncenterCrop\n", artistUrl, String.valueOf(imageSize));
            } else {
                cacheKey = artistUrl + "\n";
            }

            return bitmapCache.get(cacheKey);
        }

        return null;
    }

    /**
     * Both settings default to true when never set.
     */
    private boolean isArtworkEnabled() {
        return preferences.getBoolean("showArtwork", true);
    }

    private boolean isDownloadEnabled() {
        return preferences.getBoolean("downloadArtwork", true);
    }

    /**
     * With the WiFi-only setting on (the default), the result is the context's isNetworkConnected
     * value. If the context does not implement WifiStateProvider or has been collected, downloads
     * are allowed.
     */
    public boolean isDownloadAllowed() {
        if (!isDownloadEnabled()) {
            return false;
        }

        boolean downloadAllowed = true;
        boolean downloadWiFiOnly = preferences.getBoolean("downloadWiFi", true);
        if (downloadWiFiOnly) {
            if (contextRef.get() instanceof WifiStateProvider) {
                downloadAllowed = ((WifiStateProvider) contextRef.get()).isNetworkConnected();
            }
        }
        return downloadAllowed;
    }

    /**
     * Ends quietly if the view or callback has moved on or the URL is empty. With
     * isDownloadAllowed false, the OFFLINE policy lets Picasso serve only a cached copy. The plain
     * ImageTarget ends the chain and reports failure through onNoArtwork.
     */
    private void loadFromUrl(String url, ArtworkCallback callback, ImageView imageView, boolean isDownloadAllowed, Object target, boolean isSmall, boolean animate) {
        if (isTaskStale(imageView, callback, target) || TextUtils.isEmpty(url)) {
            return;
        }

        RequestCreator builder = imageLoader.load(url)
                .config(Bitmap.Config.RGB_565)
                .noFade()
                .tag(requestTag);

        if (isSmall) {
            builder.resize(imageSize, imageSize).centerCrop();
        }

        if (!isDownloadAllowed) {
            builder.networkPolicy(NetworkPolicy.OFFLINE);
        }

        if (imageView != null) {
            builder.into(new ImageTarget(callback, imageView, target, animate));
        } else if (callback != null) {
            // With no view, the target gets a null view and delivers only to the callback.
            builder.into(new ImageTarget(callback, null, target, animate));
        }
    }

    /**
     * Tags are compared by identity, not equals, so an equal but different album object counts as
     * stale. A request with neither a view nor a callback is always stale.
     */
    private static boolean isTaskStale(ImageView imageView, ArtworkCallback callback, Object target) {
        if (imageView == null && callback == null) {
            if (AppLog.debugEnabled) {
                AppLog.info("TaskNotActual: both callback and image view are null, no need to continue. tag " + (target == null ? "null" : target));
            }
            return true;
        } else if (imageView != null && imageView.getTag() != target) {
            if (AppLog.debugEnabled) {
                AppLog.info("TaskNotActual: image view already changed, ignore it. tag " + (target == null ? "null" : target));
            }
            return true;
        } else if (callback != null && callback.getTag() != target) {
            if (AppLog.debugEnabled) {
                AppLog.info("TaskNotActual: callback already changed, ignore it. tag " + (target == null ? "null" : target));
            }
            return true;
        }

        return false;
    }

    /**
     * Background task for one album or artist that returns a String (a folder file path or a URL)
     * to its post-execute step. It holds the view weakly and the callback strongly.
     */
    abstract class BaseArtTask<T> extends BaseLoaderTask<Void, Void, String> {
        protected final WeakReference<ImageView> imageRef;
        protected final T item;
        protected final ArtworkCallback callback;

        public BaseArtTask(int priority, T item, ArtworkCallback callback, ImageView imageView) {
            super(priority);
            this.item = item;
            this.callback = callback;
            if (imageView != null) {
                imageRef = new WeakReference<>(imageView);
            } else {
                imageRef = null;
            }
        }

        /**
         * Default priority 11, used by the URL tasks; AlbumScanTask passes 10.
         */
        public BaseArtTask(T item, ArtworkCallback callback, ImageView imageView) {
            this(11, item, callback, imageView);
        }

        /**
         * Blocks while the loader is paused, then reports whether the target is stale. An
         * interrupt during the wait returns true at once. The flag is re-read under the lock, and
         * resume clears it before taking that lock. A task therefore either sees false or is
         * already waiting when notifyAll runs, so no wake-up is missed.
         */
        protected final boolean shouldStop() {
            if (paused.get()) {
                synchronized (pauseLock) {
                    if (paused.get()) {
                        if (AppLog.debugEnabled) {
                            AppLog.debug("Load image task is paused.");
                        }
                        try {
                            pauseLock.wait();
                        } catch (final InterruptedException e) {
                            return true;
                        }

                        if (AppLog.debugEnabled) {
                            AppLog.debug("Load image task is resumed.");
                        }
                    }
                }
            }

            final boolean shouldStop;
            if (AppLog.debugEnabled) {
                // Both branches compute the same value; the debug branch only adds a log line.
                shouldStop = isTargetStale();
                if (shouldStop) {
                    AppLog.debug("Load image task is canceled.");
                }
            } else {
                shouldStop = isTargetStale();
            }
            return shouldStop;
        }


        /**
         * Unlike isTaskStale, a view collected while the callback is null counts as stale, and a
         * collected view is otherwise ignored rather than compared.
         */
        private boolean isTargetStale() {
            return (callback == null && (imageRef == null || imageRef.get() == null))
                    || (imageRef != null && imageRef.get() != null && item != imageRef.get().getTag())
                    || (callback != null && item != callback.getTag());
        }
    }


    /**
     * Finds a cover image in the album's folder on a background thread. The result is recorded in
     * albumFileCache, and applyScanResult then loads the file or moves on to the URL chain.
     */
    class AlbumScanTask extends BaseArtTask<Album> {
        /**
         * Files are accepted from 4096 bytes up to, but not including, 1572864 bytes (1.5 MiB).
         */
        private final long minSize = 4096;
        private final long maxSize = 1572864;
        private final boolean isSmall;
        private final boolean animate;

        public AlbumScanTask(Album album, ArtworkCallback callback, ImageView imageView, boolean isSmall, boolean animate) {
            super(10, album, callback, imageView);
            this.isSmall = isSmall;
            this.animate = animate;
        }

        @Override
        protected String runInBackground(Void... params) {
            return scanAlbumFolder(params);
        }

        @Override
        protected void onPostExecute(final String result) {
            applyScanResult(result);
        }

        protected String scanAlbumFolder(Void... params) {
            // AlbumResolver decides which folder belongs to the album. A null or empty answer
            // gives a null result, which applyScanResult treats as nothing found.
            String coverFolder = AlbumResolver.findAlbumFolder(contextRef.get(), item);
            if (TextUtils.isEmpty(coverFolder)) {
                return null;
            }

            if (AppLog.debugEnabled) {
                AppLog.info("Album cover scanning for album [" + item.name + "] in folder: " + coverFolder);
            }

            try {
                File directory = new File(coverFolder);
                final File[] files = directory.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // The match ignores case, so Folder.JPG or AlbumArt_Small.jpg are accepted
                        // too.
                        filename = filename.toLowerCase();
                        return (filename.equals("folder.jpg") ||
                                filename.equals("cover.jpg") ||
                                (filename.endsWith(".jpg") && filename.startsWith("albumart")));
                    }
                });

                if (files != null && files.length > 0) {
                    if (files.length > 1) {
                        // Sorted by descending priority: folder.jpg 3, cover.jpg 2,
                        // albumart...large.jpg 1, any other albumart...jpg 0. Files of equal
                        // priority keep the order listFiles gave them.
                        Arrays.sort(files, new Comparator<File>() {
                            @Override
                            public int compare(final File object1, final File object2) {
                                return compareFiles(object1, object2);
                            }

                            public int compareFiles(File o1, File o2) {
                                int priorityA = priorityOf(o1.getName().toLowerCase());
                                int priorityB = priorityOf(o2.getName().toLowerCase());
                                return priorityA > priorityB ? -1 : (priorityA == priorityB) ? 0 : 1;
                            }

                            private int priorityOf(String name) {
                                int priority = 0;
                                if (name.equals("folder.jpg")) {
                                    priority = 3;
                                } else if (name.equals("cover.jpg")) {
                                    priority = 2;
                                } else if (name.startsWith("albumart") && name.endsWith("large.jpg")) {
                                    priority = 1;
                                }
                                return priority;
                            }
                        });
                    }
                    // The first file in priority order that fits the size range wins. For example,
                    // a 2 KB folder.jpg is skipped and a 200 KB cover.jpg is returned.
                    for (File file : files) {
                        long size = file.length();
                        if (size >= minSize && size < maxSize) {
                            return file.getPath();
                        }
                    }
                }
            } catch (Throwable e) {
                AppLog.logException(e);
            }
            return null;
        }

        /**
         * An empty result is stored as "" so later loads skip the scan, and then the URL chain
         * starts or onNoArtwork is called. A found path is stored and loaded. Neither is stored
         * when the album lacks a name or an artist.
         */
        protected void applyScanResult(final String file) {
            if (TextUtils.isEmpty(file)) {
                if (!TextUtils.isEmpty(item.name) && !TextUtils.isEmpty(item.artist)) {
                    albumFileCache.put(item.name + "$" + item.artist, "");
                }

                if (isDownloadEnabled()) {
                    loadAlbumByUrl(item, callback, imageRef == null ? null : imageRef.get(), isSmall, animate);
                } else {
                    if (callback != null && item == callback.getTag()) {
                        callback.onNoArtwork();
                    }
                }
            } else {
                if (AppLog.debugEnabled) {
                    AppLog.info("Album cover found for album [" + item.name + "] with path: " + file);
                }

                if (!TextUtils.isEmpty(item.name) && !TextUtils.isEmpty(item.artist)) {
                    albumFileCache.put(item.name + "$" + item.artist, file);
                }

                if (!isTaskStale(imageRef == null ? null : imageRef.get(), callback, item)) {
                    RequestCreator builder = imageLoader.load(new File(file))
                            .config(Bitmap.Config.RGB_565)
                            .noFade();
                    if (lowEndDevice) {
                        builder.tag(requestTag);
                    }
                    if (isSmall) {
                        builder.resize(imageSize, imageSize).centerCrop();
                    }
                    // fromFile=false, so if this file fails to decode the chain goes to the URL
                    // step rather than scanning again.
                    builder.into(new AlbumTarget(callback, imageRef != null ? imageRef.get() : null, item, isSmall, animate, false));
                }
            }
        }
    }

    /**
     * Looks up an album art URL off the main thread through findAlbumUrl. Providers are queried
     * only when isDownloadAllowed was true at creation, and otherwise only the stored URL is read.
     */
    class AlbumUrlTask extends BaseArtTask<Album> {
        private final boolean isDownloadAllowed;
        private final boolean isSmall;
        private final boolean animate;

        public AlbumUrlTask(Album album, ArtworkCallback callback, ImageView imageView, boolean isDownloadAllowed, boolean isSmall, boolean animate) {
            super(album, callback, imageView);
            this.isDownloadAllowed = isDownloadAllowed;
            this.isSmall = isSmall;
            this.animate = animate;
        }

        @Override
        protected String runInBackground(Void... params) {
            return loadAlbumUrl(params);
        }

        @Override
        protected void onPostExecute(final String result) {
            applyAlbumUrl(result);
        }

        protected String loadAlbumUrl(Void[] params) {
            // shouldStop can block here while the loader is paused, and returns true if the
            // album's view or callback has moved on.
            if (isCancelled() || item == null || shouldStop()) {
                return null;
            }

            return findAlbumUrl(item, isDownloadAllowed);
        }

        protected void applyAlbumUrl(String url) {
            // A new URL is loaded only if it differs from the one already on the album. If the
            // lookup returns the same URL that just failed in AlbumFallbackTarget, loading it
            // again would fail the same way and start another lookup, so the callback gets
            // onNoArtwork instead. A null or empty URL also ends with onNoArtwork.
            if (!TextUtils.isEmpty(url) && (item.artUrl == null || !TextUtils.equals(url, item.artUrl))) {
                item.artUrl = url;
                loadFromUrl(url, callback, imageRef == null ? null : imageRef.get(), isDownloadAllowed, item, isSmall, animate);
            } else if (callback != null && item == callback.getTag()) {
                callback.onNoArtwork();
            }
        }
    }

    /**
     * Artist counterpart of AlbumUrlTask with the lookup written inline. An artist without a name
     * gets null and so ends with onNoArtwork. Non-null results, empty included, go into
     * artistUrlCache by name.
     */
    class ArtistUrlTask extends BaseArtTask<Artist> {
        private final boolean isDownloadAllowed;
        private final boolean isSmall;
        private final boolean animate;

        public ArtistUrlTask(Artist artist, ArtworkCallback callback, ImageView imageView, boolean isDownloadAllowed, boolean isSmall, boolean animate) {
            super(artist, callback, imageView);
            this.isDownloadAllowed = isDownloadAllowed;
            this.animate = animate;
            this.isSmall = isSmall;
        }

        @Override
        protected String runInBackground(Void... params) {
            return loadArtistUrl(params);
        }

        @Override
        protected void onPostExecute(final String result) {
            applyArtistUrl(result);
        }

        protected String loadArtistUrl(Void[] params) {
            String url = null;
            if (isCancelled() || item == null) {
                return null;
            }

            if (TextUtils.isEmpty(item.name)) {
                return null;
            }

            if (shouldStop()) {
                return null;
            }

            url = artistUrlCache.get(item.name);
            if (url == null) {
                if (isDownloadAllowed) {
                    for (ArtworkUrlProvider provider : coverSources) {
                        url = provider.getArtistArtUrl(item);
                        if (!TextUtils.isEmpty(url)) {
                            break;
                        }
                    }
                    if (contextRef.get() instanceof ArtworkStoreProvider) {
                        if (!TextUtils.isEmpty(url) && !TextUtils.equals(url, item.artUrl)) {
                            ArtworkStore.saveArtistUrl(((ArtworkStoreProvider) contextRef.get()).getDatabase(), item, url);
                        }
                    }
                } else {
                    if (contextRef.get() instanceof ArtworkStoreProvider) {
                        url = ArtworkStore.loadArtistUrl(((ArtworkStoreProvider) contextRef.get()).getDatabase(), item);
                    }
                }
                if (url != null) {
                    artistUrlCache.put(item.name, url);
                }
            }

            return url;
        }

        protected void applyArtistUrl(String url) {
            // Same rule as applyAlbumUrl: only a new, non-empty URL that differs from the artist's
            // current artUrl is loaded, and anything else ends with onNoArtwork on a callback
            // still tagged with this artist.
            if (!TextUtils.isEmpty(url) && (item.artUrl == null || !TextUtils.equals(url, item.artUrl))) {
                item.artUrl = url;
                loadFromUrl(url, callback, imageRef == null ? null : imageRef.get(), isDownloadAllowed, item, isSmall, animate);
            } else if (callback != null && item == callback.getTag()) {
                callback.onNoArtwork();
            }
        }
    }

    /**
     * Picasso holds requests tagged with requestTag, and background URL tasks block at their next
     * shouldStop. Untagged local-file requests, used on devices with four or more cores, keep
     * running.
     */
    public void pause() {
        paused.set(true);
        imageLoader.pauseTag(requestTag);
    }

    /**
     * The flag is cleared before notifyAll under the lock, so any task waiting in shouldStop wakes
     * and finds the loader running again.
     */
    public void resume() {
        paused.set(false);
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }

        imageLoader.resumeTag(requestTag);
    }

    /**
     * Cancels only requests tagged with requestTag. Untagged local-file requests are not
     * cancelled, and queued or running background tasks are not stopped. Clearing the list drops
     * the strong references to every pending target.
     */
    public void cancelAll() {
        try {
            imageLoader.cancelTag(requestTag);
        } catch (final Throwable e) {
            AppLog.logException(e);
        }

        synchronized (pendingTargets) {
            pendingTargets.clear();
        }
    }

}

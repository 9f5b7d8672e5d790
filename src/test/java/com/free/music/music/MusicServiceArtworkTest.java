/*
 * Checks that the playing song's artwork reaches every place the service shows it: the activity's
 * background image, the media session metadata, the home screen widget, the mini player and the
 * notifications. Each test creates a widget, then prepares and launches the service through Start,
 * plays a song by title and waits with ArtworkLoaderTest.settle for the loader's work. Art is
 * compared by the label that ArtworkLoaderTest.art gives a bitmap or image view. The loader and
 * the static DeviceUtils.romType are reset around every test, so what one test loaded or set does
 * not carry into the next.
 */
package com.free.music.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.free.music.MainActivity;
import com.free.music.MusicWidget;
import com.free.music.Start;
import com.free.music.model.Song;

import androidx.test.platform.app.InstrumentationRegistry;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AlbumResolver;
import unnamed.ArtworkLoaderTest;
import unnamed.DeviceUtils;
import unnamed.PlaybackModeUtils;
import unnamed.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real bitmaps, which the artwork labels are read from.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicServiceArtworkTest {

    private MainActivity activity;
    private MusicService service;
    private ServiceController<MusicService> controller;
    private List<Song> songs;

    @Before
    public void setUp() {
        ArtworkLoaderTest.resetLoader();
        // Tests that do not copy their own files play the samples in place from samples/music.
        Start.fillMediaStore(new File("samples/music"));
    }

    @After
    public void tearDown() {
        ArtworkLoaderTest.resetLoader();
        // The vendor-ROM test sets a system property and clears this static field before starting;
        // clearing it again here keeps whatever it then held out of later tests.
        ReflectionHelpers.setStaticField(DeviceUtils.class, "romType", null);
    }

    private void play(String title) {
        // The whole song list becomes the queue, starting at the matching title, with false as the
        // last argument; a title that is not found leaves the queue unchanged.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).title.equals(title)) {
                service.setQueueAt(new ArrayList<>(songs), i, false);
            }
        }
        ArtworkLoaderTest.settle();
    }

    private Bitmap sessionArt() {
        // What the session holds (Robolectric's framework session does not hand it back to controllers)
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
        // Checking the title first makes sure the art returned belongs to the current queue entry
        // and not to an earlier song.
        assertEquals(service.getQueue().get(service.getQueuePosition()).title, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        return metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
    }

    private void start() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // The widget is created before the service is prepared, so an instance exists to be
        // updated when a song plays.
        shadowOf(widgets).createWidget(MusicWidget.class, R.layout.widget_music);
        controller = Start.prepareService();
        activity = Start.launch(controller);
        service = controller.get();
        songs = AlbumResolver.getSongs(activity);
    }

    @Test
    public void playingSongsArtReachesDrawerSessionWidgetAndNotification() {
        start();
        play("Sunrise");

        // Each assert reads a different output of the same playback, so all of them must agree on
        // the song's art label.
        assertEquals("gold", ArtworkLoaderTest.art((ImageView) activity.findViewById(R.id.background)));
        assertEquals("gold", ArtworkLoaderTest.art(sessionArt()));
        assertEquals("gold", widgetArt());
        // The notification is read only after leaving the app; the outputs test shows that no
        // notification is posted while a screen is open.
        leaveApp();
        assertEquals("gold", notificationArt());
    }

    @Test
    public void lockScreenArtworkOffKeepsArtOutOfTheSessionOnly() {
        start();
        // commit rather than apply makes the preference visible before play builds the session
        // metadata.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("lockScreenArtwork", false).commit();
        play("Neon Road");

        // The setting keeps art out of the session only; the widget still gets Neon Road's art.
        assertNull(sessionArt());
        assertEquals("blue", widgetArt());
    }

    // A song with no album tag brings the placeholders back
    @Test
    public void aSongWithNoAlbumTagLeavesNoArtOfTheSongBefore() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // Copies the samples into external storage and strips the album tag from one file, then
        // reloads the media store so the service sees the song without an album.
        AudioFile quarry = AudioFileIO.read(new File(Start.copySamples(music), "basalt/stone_songs/02_quarry.mp3"));
        quarry.getTag().deleteField(FieldKey.ALBUM);
        quarry.commit();
        Start.fillMediaStore(music);
        start();
        // Sunrise plays first, so the asserts below would catch its art if it lingered while
        // Quarry plays.
        play("Sunrise");
        play("Quarry");

        Fragment miniPlayer = activity.getSupportFragmentManager().findFragmentById(R.id.player);
        assertEquals("none", ArtworkLoaderTest.art((ImageView) miniPlayer.getView().findViewById(R.id.image)));
        assertEquals("none", ArtworkLoaderTest.art((ImageView) activity.findViewById(R.id.background)));
        assertNull(sessionArt());
        assertEquals("none", widgetArt());
    }

    // A vendor ROM's notification keeps the song's art when it is paused
    @Test
    public void theMiuiNotificationKeepsTheSongsArtWhenPaused() {
        // The property override together with the cleared romType is what the test relies on for
        // DeviceUtils to see this vendor's ROM when the service starts.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        ReflectionHelpers.setStaticField(DeviceUtils.class, "romType", null);
        start();
        play("Sunrise");
        leaveApp();
        assertEquals("gold", miuiNotificationArt());

        // A pause command is delivered as a start intent, as a notification button would deliver
        // it, with flags 0 and start id 2.
        controller.withIntent(new Intent("com.free.music.cmd").putExtra("command", "pause")).startCommand(0, 2);
        ArtworkLoaderTest.settle();
        assertEquals(PlaybackModeUtils.STATE_PAUSED, service.getState());
        assertEquals("gold", miuiNotificationArt());
    }

    private String miuiNotificationArt() {
        // Applied as the system would, without the activity's AppCompat views
        Context system = activity.getApplicationContext();
        // Reads the custom content view, not the large icon that notificationArt uses.
        View views = notification().contentView.apply(system, new FrameLayout(system));
        return ArtworkLoaderTest.art((ImageView) views.findViewById(R.id.image));
    }

    private String widgetArt() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        // Takes the first MusicWidget id; start creates exactly one.
        int id = widgets.getAppWidgetIds(new ComponentName(activity, MusicWidget.class))[0];
        return ArtworkLoaderTest.art((ImageView) shadowOf(widgets).getViewFor(id).findViewById(R.id.image));
    }

    /** The user leaves the app: the service takes over the notification. */
    private void leaveApp() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        ArtworkLoaderTest.settle();
    }

    private String notificationArt() {
        // The large icon is loaded back into a BitmapDrawable to get the bitmap that the service
        // put there.
        return ArtworkLoaderTest.art(((BitmapDrawable) notification().getLargeIcon().loadDrawable(activity)).getBitmap());
    }

    /** The notification that the service posted. */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 100 is the id the service posts its notification under; the outputs test reads the
        // same id.
        return shadowOf(nm).getNotification(100);
    }
}

/*
 * Tests what the playback service sends out and what it accepts from outside the player. This
 * covers its notification and foreground state, media buttons and the session callback, the home
 * screen widget, progress listeners, play-from-search intents, scrobble broadcasts and handing
 * playback over to a cast device. Each test gets a fresh PlaybackRig, which owns the app, service,
 * controller, sorted song list and the media players it created, and moves simulated time with
 * advance. Pending intents are sent by starting their saved intent and then calling deliver so
 * that the service handles them. Private session objects are reached by reflection through
 * PlaybackRig.field.
 */
package com.free.music.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.free.music.MainActivity;
import com.free.music.MusicWidget;
import com.free.music.Start;
import com.free.music.model.Song;
import com.googles.android.gms.cast.CastActionProvider;
import com.googles.android.gms.cast.CastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PlaybackListener;
import unnamed.QueueChange;
import unnamed.R;
import unnamed.RepeatMode;
import unnamed.SongListChange;
import unnamed.SongQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.PlaybackModeUtils.STATE_PAUSED;
import static unnamed.PlaybackModeUtils.STATE_PLAYING;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceOutputsTest {
    private PlaybackRig rig;
    private MusicService service;

    @Before
    public void setUp() {
        // A new rig per test keeps players, queue and preferences from leaking between tests.
        rig = new PlaybackRig();
        service = rig.service;
    }

    private Notification posted() {
        // Returns null once the notification is cancelled, which several asserts rely on.
        return shadowOf(rig.app.getSystemService(NotificationManager.class)).getNotification(100);
    }

    private void send(PendingIntent intent) {
        // The saved intent is started as a service directly, the way the system acts on a
        // notification or widget pending intent.
        rig.app.startService(shadowOf(intent).getSavedIntent());
        rig.deliver();
    }

    private static String command(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent().getStringExtra("command");
    }

    private MediaSessionCompat session() throws Exception {
        return (MediaSessionCompat) PlaybackRig.field(service, "mediaSession");
    }

    /** The callback Android calls when a controller or a media button reaches the session. */
    private MediaSession.Callback sessionCallback() throws Exception {
        MediaSession platform = (MediaSession) session().getMediaSession();
        // mCallback is read at two levels to reach the callback that controllers and media buttons
        // call.
        return (MediaSession.Callback) PlaybackRig.field(PlaybackRig.field(platform, "mCallback"), "mCallback");
    }

    private static Intent button(int keyCode) {
        // Wraps a single down event for the key as a media button intent.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void theNotificationCarriesTheCommandsWhileNoScreenIsOpenAndTheSessionFollows() throws Exception {
        // Index 1 of the sorted songs is Granite.
        rig.play(1);
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Granite", playing.extras.getString(Notification.EXTRA_TITLE));
        List<String> commands = new ArrayList<>();
        for (Notification.Action action : playing.actions) {
            commands.add(command(action.actionIntent));
        }
        // The action order fixes the index used below: index 2 is the play/pause slot.
        assertEquals(Arrays.asList("widget_shuffle", "back", "pause", "next", "widget_repeat"), commands);

        send(playing.actions[2].actionIntent);
        assertEquals(STATE_PAUSED, service.getState());
        // Pausing leaves the notification up but drops foreground state, and the same slot now
        // carries "play".
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("play", command(posted().actions[2].actionIntent));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session().getController().getPlaybackState().getState());
        MediaMetadataCompat metadata = (MediaMetadataCompat) PlaybackRig.field(PlaybackRig.field(session(), "mImpl"), "mMetadata");
        assertEquals("Granite", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // Five tracks is the queue length, since play queues the whole list.
        assertEquals(5, metadata.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS));

        // The notification is cancelled while a screen is open and comes back once that screen
        // pauses and stops.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        rig.deliver();
        assertNull(posted());
        screen.pause().stop();
        Start.settle();
        assertNotNull(posted());

        // Dismissing the notification fires its delete intent, which stops the service and clears
        // the notification.
        send(posted().deleteIntent);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(posted());
    }

    @Test
    public void mediaButtonsReachTheServiceAndHookPressesAreCounted() throws Exception {
        rig.play(1);
        // These go out as broadcasts, unlike the hook presses below, which go through the session
        // callback.
        rig.app.sendBroadcast(button(KeyEvent.KEYCODE_MEDIA_NEXT));
        rig.deliver();
        // Next from Granite is Neon Road.
        assertEquals("Neon Road", rig.current());
        rig.app.sendBroadcast(button(KeyEvent.KEYCODE_MEDIA_PAUSE));
        rig.deliver();
        assertEquals(STATE_PAUSED, service.getState());

        // Play from a Bluetooth device that just connected is ignored while disableAutoplay is set.
        rig.prefs().edit().putBoolean("disableAutoplay", true).commit();
        // Play is ignored right after the connect broadcast; after 5000 ms the same button works.
        rig.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        rig.app.sendBroadcast(button(KeyEvent.KEYCODE_MEDIA_PLAY));
        rig.deliver();
        assertEquals(STATE_PAUSED, service.getState());
        rig.advance(5000);
        rig.app.sendBroadcast(button(KeyEvent.KEYCODE_MEDIA_PLAY));
        rig.deliver();
        assertEquals(STATE_PLAYING, service.getState());

        MediaSession.Callback session = sessionCallback();
        for (int presses = 1; presses <= 3; presses++) {
            for (int i = 0; i < presses; i++) {
                session.onMediaButtonEvent(button(KeyEvent.KEYCODE_HEADSETHOOK));
            }
            // Waiting 600 ms after each burst closes the press count: one press toggles play, two
            // skip forward to Quarry and three go back to Neon Road.
            rig.advance(600);
            assertEquals(presses == 2 ? "Quarry" : "Neon Road", rig.current());
        }
        // The test expects a paused state after all three bursts.
        assertEquals(STATE_PAUSED, service.getState());
    }

    @Test
    public void theWidgetShowsTheSongAndItsButtonsDriveTheService() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(rig.app);
        int id = shadowOf(widgets).createWidget(MusicWidget.class, R.layout.widget_music);
        rig.deliver();
        // Before anything is queued, the widget shows the app name as its title.
        assertEquals(rig.app.getString(R.string.app_name), ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.title)).getText().toString());

        service.addToQueue(rig.songs);
        // The play button starts the queue from its first song; the widget then shows the title
        // and the artist.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.play).performClick();
        rig.deliver();
        assertEquals("First Light", rig.current());
        assertEquals(STATE_PLAYING, service.getState());
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("First Light", ((TextView) widget.findViewById(R.id.title)).getText().toString());
        assertEquals("Aurora Lane", ((TextView) widget.findViewById(R.id.content)).getText().toString());

        widget.findViewById(R.id.shuffle).performClick();
        rig.deliver();
        assertTrue(service.isShuffle());
        // The widget view is fetched again after each deliver so that the click and the checks use
        // the latest update.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.repeat).performClick();
        rig.deliver();
        // One repeat click moves from none to repeat all.
        assertEquals(RepeatMode.REPEAT_ALL, service.getRepeatMode());
        shadowOf(widgets).getViewFor(id).findViewById(R.id.play).performClick();
        rig.deliver();
        assertEquals(STATE_PAUSED, service.getState());
    }

    @Test
    public void listenersHearTheSongTheQueueAndAProgressTickEachSecond() {
        final List<SongListChange> songs = new ArrayList<>();
        final List<String> ticks = new ArrayList<>();
        PlaybackListener listener = new PlaybackListener() {
            @Override
            public void onSongListChanged(SongListChange change) {
                songs.add(change);
            }

            @Override
            public void onQueueChanged(QueueChange change) {
                ticks.add(change.state + " " + change.position);
            }
        };
        rig.gapless(false);
        rig.play(2);
        // After registering, the listener receives the current song: Neon Road, index 2 of 5, with
        // its album attached.
        service.addProgressListener(listener, true);
        Start.settle();
        SongListChange first = songs.get(songs.size() - 1);
        assertEquals("Neon Road", first.song.title);
        assertEquals(2, first.index);
        assertEquals(5, first.count);
        assertEquals(first.song.albumId, first.album.id);

        ticks.clear();
        rig.advance(3000);
        // Ticks come once a second and carry the position in ms, so 3000 ms of advance gives 1000,
        // 2000 and 3000.
        assertEquals(Arrays.asList("STATE_PLAYING 1000", "STATE_PLAYING 2000", "STATE_PLAYING 3000"), ticks.subList(ticks.size() - 3, ticks.size()));
        rig.command("next");
        assertEquals("Quarry", songs.get(songs.size() - 1).song.title);
        rig.command("pause");
        // Pausing sends one more tick, which carries the paused state.
        assertTrue(ticks.get(ticks.size() - 1).startsWith("STATE_PAUSED"));

        service.removeProgressListener(listener);
        ticks.clear();
        rig.command("play");
        rig.advance(2000);
        // After removal, two seconds of playing send nothing.
        assertTrue(ticks.isEmpty());
    }

    private static Intent search(String query, String focus, String key) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, query);
        // Without a focus only the query is set, which is the unstructured form; with a focus, the
        // query is also put under the artist or album key.
        return focus == null ? intent : intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, focus).putExtra(key, query);
    }

    @Test
    public void playFromSearchPlaysWhatTheQueryNames() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                search("Basalt", MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_ARTIST)).setup();
        rig.deliver();
        assertEquals(Arrays.asList("Granite", "Quarry"), rig.titles());
        assertEquals(STATE_PLAYING, service.getState());

        // The album name here is lower case, and the queue shows it still matches.
        screen.newIntent(search("morning lights", MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_ALBUM));
        Start.settle();
        assertEquals(Arrays.asList("Sunrise", "First Light"), rig.titles());
        screen.newIntent(search("neon road", null, null));
        Start.settle();
        assertEquals(Arrays.asList("Neon Road"), rig.titles());

        // An empty query plays all five songs, shuffled.
        sessionCallback().onPlayFromSearch("", new Bundle());
        Start.settle();
        assertEquals(5, rig.titles().size());
        assertTrue(service.isShuffle());
        assertEquals(STATE_PLAYING, service.getState());
    }

    private Intent lastBroadcast(String action) {
        // Scans the whole broadcast history and keeps the last match, or returns null if none was
        // sent.
        Intent last = null;
        for (Intent intent : shadowOf(rig.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void scrobbleBroadcastsFollowThePreferenceAndFinishedSongsCountAsPlays() {
        rig.gapless(false);
        // The first scrobble format sends metachanged and playstatechanged intents with a boolean
        // playing extra.
        rig.prefs().edit().putString("scrobble", "last.fm").commit();
        rig.play(1);
        Intent started = lastBroadcast("fm.last.android.metachanged");
        assertEquals("Granite", started.getStringExtra("track"));
        assertTrue(started.getBooleanExtra("playing", false));
        rig.command("pause");
        assertFalse(lastBroadcast("fm.last.android.playstatechanged").getBooleanExtra("playing", true));

        // The second format sends one action with an integer state and the app name; 1 is the
        // value seen on resume.
        rig.prefs().edit().putString("scrobble", "simple.last.fm").commit();
        rig.command("play");
        Intent resumed = lastBroadcast("com.adam.aslfms.notify.playstatechanged");
        assertEquals(1, resumed.getIntExtra("state", -1));
        assertEquals("Granite", resumed.getStringExtra("track"));
        assertEquals(rig.app.getString(R.string.app_name), resumed.getStringExtra("app-name"));

        // 3100 ms is enough to end Granite; the last two broadcasts are Granite with state 3 and
        // Neon Road starting with state 0.
        rig.advance(3100);
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(rig.app).getBroadcastIntents()) {
            sent.add(intent.getStringExtra("track") + " " + intent.getIntExtra("state", -1));
        }
        assertEquals(Arrays.asList("Granite 3", "Neon Road 0"), sent.subList(sent.size() - 2, sent.size()));
        // Granite is played and finished again, then Neon Road finishes after 4100 ms, so Granite
        // has two finished plays and Neon Road one, the top-track order asserted.
        rig.play(1);
        rig.advance(3100);
        rig.advance(4100);
        List<String> top = new ArrayList<>();
        for (Song song : SongQuery.getTopTracks(rig.app.getContentResolver(), service.getDatabase())) {
            top.add(song.title);
        }
        assertEquals(Arrays.asList("Granite", "Neon Road"), top);
    }

    @Test
    public void castingTakesOverWithPositionAndStateAndHandsBackOnDisconnect() {
        PackageInfo services = new PackageInfo();
        // The package is installed before the restart so that the rebuilt service can cast when
        // the button is pressed.
        services.packageName = "com.google.android.gms";
        shadowOf(rig.app.getPackageManager()).installPackage(services);
        service = rig.restart();
        CastActionProvider castButton = new CastActionProvider(rig.app);
        try {
            // Quarry plays for 2000 ms before the cast button connects.
            rig.play(3);
            rig.advance(2000);
            castButton.onPerformDefaultAction();
            Start.settle();
            CastManager cast = CastManager.getInstance();
            assertTrue(cast.isConnected());
            assertEquals(2000, cast.getCurrentMediaPosition());
            assertEquals(STATE_PLAYING, service.getState());
            // Once cast takes over, the local player is released, while the service still reports
            // playing and the cast media starts from 2000 ms.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(rig.players.get(0)).getState());

            rig.advance(1000);
            // The position keeps moving while casting: 2000 + 1000 = 3000.
            assertEquals(3000, service.getCurrentPosition());
            castButton.onPerformDefaultAction();
            Start.settle();
            assertFalse(cast.isConnected());
            // Disconnecting hands playback back, paused at the same position, and play resumes
            // from there.
            assertEquals(STATE_PAUSED, service.getState());
            assertEquals(3000, service.getCurrentPosition());
            rig.command("play");
            assertEquals(STATE_PLAYING, service.getState());
            assertEquals(3000, service.getCurrentPosition());
        } finally {
            // Destroying the controller in finally tears down the restarted service even when an
            // assert fails.
            rig.controller.destroy();
        }
    }
}

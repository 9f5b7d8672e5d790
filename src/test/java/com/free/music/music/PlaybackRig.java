/*
 * Drives MusicService under Robolectric for playback tests. The constructor loads the sample
 * library into the media store, reads its songs and binds the service. After that, play, command
 * and deliver push work in, and current and titles read the queue back. Every step that hands
 * something to the service ends with Start.settle(), so callers see the service after it has
 * acted. players fills through a static create listener, so it records every MediaPlayer made
 * after construction, including the ones the service makes itself.
 */
package com.free.music.music;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.free.music.Start;
import com.free.music.model.Song;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.AlbumResolver;
import unnamed.ServiceBinder;

import static org.robolectric.Shadows.shadowOf;

/** MusicService on the sample music, bound as MusicActivity binds it; commands go in as Android delivers them. */
class PlaybackRig {
    final Application app = RuntimeEnvironment.getApplication();
    /** Every MediaPlayer made, in order. */
    final List<MediaPlayer> players = new ArrayList<>();
    /** By title: First Light 5.1 s, Granite 3.1 s, Neon Road 4.1 s, Quarry 6.1 s, Sunrise 4.1 s. */
    final List<Song> songs;
    /**
     * Replaced on every bind(), so restart() destroys only the instance made by the latest bind.
     */
    ServiceController<MusicService> controller;
    MusicService service;

    PlaybackRig() {
        Start.fillMediaStore(new File("samples/music"));
        // Set before bind() so that players the service creates while starting are recorded too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        songs = AlbumResolver.getSongs(app);
        bind();
    }

    MusicService bind() {
        controller = Start.prepareService();
        // A one-slot array, because the anonymous connection can only write to an effectively
        // final local. It is read only after Start.settle(), and comes back as null if the
        // callback never ran.
        final MusicService[] bound = new MusicService[1];
        app.bindService(new Intent(app, MusicService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        Start.settle();
        return service = bound[0];
    }

    /** The service is killed and started again: it restores from the "music" prefs. */
    MusicService restart() {
        // The old instance is destroyed first, so the instance that bind() brings up cannot pick
        // up anything the old one held in memory.
        controller.destroy();
        return bind();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    void gapless(boolean on) {
        // commit() writes synchronously rather than in the background, so the next read of the
        // preference sees the new value.
        prefs().edit().putBoolean("gaplessPlayback", on).commit();
    }

    void play(int index) {
        service.setQueueAt(songs, index, false);
        Start.settle();
    }

    /** A com.free.music.cmd start, as the notification, widget and receivers send. */
    void command(String command) {
        // Every call uses flags 0 and start id 1; the action and the "command" extra carry the
        // instruction.
        controller.withIntent(new Intent(app, MusicService.class).setAction("com.free.music.cmd").putExtra("command", command))
                .startCommand(0, 1);
        Start.settle();
    }

    /** Hands the started-service intents to the service, as Android does. */
    void deliver() {
        // The first settle lets pending work issue its startService calls. Robolectric only
        // records those intents, so they are drained here one by one until none are left. The last
        // settle then runs whatever they set off.
        Start.settle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            controller.withIntent(intent).startCommand(0, 1);
        }
        Start.settle();
    }

    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Start.settle();
    }

    String current() {
        // Throws if the queue position lies outside the queue.
        return service.getQueue().get(service.getQueuePosition()).title;
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Song song : service.getQueue()) {
            titles.add(song.title);
        }
        return titles;
    }

    Song song(String title) {
        for (Song song : songs) {
            if (song.title.equals(title)) {
                return song;
            }
        }
        // Unknown titles fail at once; with duplicate titles, the first match in songs wins.
        throw new IllegalArgumentException(title);
    }

    DataSource source(String title) {
        return DataSource.toDataSource(app, Uri.fromFile(new File(song(title).path)));
    }

    /** A private field, for what Android keeps out of reach (the media session's inside). */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, so the search walks up
        // the superclasses. A name found nowhere up to the top of the chain rethrows the last
        // NoSuchFieldException.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}

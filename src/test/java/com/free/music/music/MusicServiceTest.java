/*
 * Covers the playback service's core behaviour: playing a list from a row, pause and resume,
 * seeking and closing, next and previous, queue edits, shuffle and repeat, and what happens when a
 * song ends or fails. It also covers gapless chaining, the sleep timer and audio focus. A
 * PlaybackRig per test builds the service over five sample songs, sorted First Light, Granite,
 * Neon Road, Quarry, Sunrise, and rig.play(i) plays index i of that order. Time moves only through
 * rig.advance, so the lengths the tests rely on show in the advance values: Granite about 3 s,
 * Neon Road and Sunrise about 4 s, First Light about 5 s and Quarry about 6 s.
 */
package com.free.music.music;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import com.free.music.MainActivity;
import com.free.music.SettingsActivity;
import com.free.music.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.PlaybackHelper;
import unnamed.R;
import unnamed.RepeatMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.PlaybackModeUtils.STATE_PAUSED;
import static unnamed.PlaybackModeUtils.STATE_PLAYING;
import static unnamed.PlaybackModeUtils.STATE_STOPPED;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private PlaybackRig rig;
    private MusicService service;

    @Before
    public void setUp() {
        rig = new PlaybackRig();
        service = rig.service;
    }

    @Test
    public void aSongRowPlaysTheListThenPausesResumesTogglesSeeksAndCloses() {
        MainActivity activity = Start.launch(rig.controller);
        Start.selectTab(activity, "Songs");
        // Row 3 on the Songs tab is Quarry; tapping it queues all five songs and starts playback
        // there.
        Start.visibleList(activity).getChildAt(3).findViewById(R.id.ripple).performClick();
        Start.settle();
        assertEquals("Quarry", rig.current());
        assertEquals(5, service.getQueue().size());
        assertEquals(STATE_PLAYING, service.getState());

        rig.advance(2000);
        rig.command("pause");
        long paused = service.getCurrentPosition();
        // The position is at least 2000 ms, since the pause lands after the advance.
        assertTrue(paused >= 2000);
        rig.advance(1000);
        assertEquals(STATE_PAUSED, service.getState());
        // A paused player does not move with time.
        assertEquals(paused, service.getCurrentPosition());
        rig.command("play");
        assertEquals(STATE_PLAYING, service.getState());
        assertTrue(service.getCurrentPosition() >= paused);
        rig.command("play_pause");
        assertEquals(STATE_PAUSED, service.getState());
        rig.command("play_pause");
        assertEquals(STATE_PLAYING, service.getState());

        // Pause is sent before the seek completes; the position must still land at 1000 and stay
        // there while paused.
        service.seek(1000);
        rig.command("pause"); // while the seek is under way
        rig.advance(1000);
        assertEquals(STATE_PAUSED, service.getState());
        assertEquals(1000, service.getCurrentPosition());

        rig.command("close");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(STATE_STOPPED, service.getState());
        // Closing saves the playing song's id and the position in the "music" preferences.
        assertEquals(rig.song("Quarry").id, rig.app.getSharedPreferences("music", 0).getLong("playing", -1));
        assertEquals(1000, rig.app.getSharedPreferences("music", 0).getInt("position", 0));
    }

    @Test
    public void nextWrapsAndPreviousRestartsTheSongPastFiveSeconds() {
        rig.play(3);
        // Past 5 s, back restarts the same song at 0; at 1 s into it, back goes to the previous
        // song.
        rig.advance(5500);
        rig.command("back");
        assertEquals("Quarry", rig.current());
        assertEquals(0, service.getCurrentPosition());
        rig.advance(1000);
        rig.command("back");
        assertEquals("Neon Road", rig.current());
        rig.command("next");
        rig.command("next");
        rig.command("next");
        // From Neon Road, three nexts go to Quarry, Sunrise and then wrap to First Light; back
        // from the first song wraps round to Sunrise.
        assertEquals("First Light", rig.current());
        rig.command("back");
        assertEquals("Sunrise", rig.current());
        assertEquals(STATE_PLAYING, service.getState());
    }

    @Test
    public void queueEditsKeepTheCurrentSongAndComeBackAfterARestart() {
        // Queues all the songs at index 2 without starting playback.
        service.replaceQueue(rig.songs, 2, false);
        Start.settle();
        assertEquals("Neon Road", rig.current());
        assertFalse(STATE_PLAYING == service.getState());
        service.addToQueue(Collections.singletonList(rig.song("Granite")));
        // addToQueue appends at the end and playNext puts Sunrise right after the current song,
        // which gives the seven titles below.
        service.playNext(rig.song("Sunrise"));
        assertEquals(Arrays.asList("First Light", "Granite", "Neon Road", "Sunrise", "Quarry", "Sunrise", "Granite"), rig.titles());
        // Removing a song removes every copy of it; with the two entries before the current song
        // gone, Neon Road moves from index 2 to 0.
        service.removeFromQueue(Arrays.asList(rig.song("First Light"), rig.song("Granite")));
        List<String> kept = Arrays.asList("Neon Road", "Sunrise", "Quarry", "Sunrise");
        assertEquals(kept, rig.titles());
        assertEquals(0, service.getQueuePosition());

        service.play();
        rig.advance(1500);
        rig.command("pause");
        // After a restart, the queue, the current song and the 1500 ms position all come back, and
        // play resumes from there.
        service = rig.restart();
        assertEquals(kept, rig.titles());
        assertEquals("Neon Road", rig.current());
        assertEquals(1500, service.getCurrentPosition());
        rig.command("play");
        assertEquals(STATE_PLAYING, service.getState());
        assertEquals(1500, service.getCurrentPosition());
    }

    @Test
    public void shuffleKeepsTheOriginalOrderAndRepeatCyclesBothSurvivingARestart() {
        rig.play(2);
        rig.command("widget_shuffle");
        assertTrue(service.isShuffle());
        assertEquals(rig.app.getString(R.string.shuffle_on), ShadowToast.getTextOfLatestToast());
        // Turning shuffle on moves the current song to position 0 and keeps the original order as
        // ids, which is the order that turning it off restores.
        assertEquals(0, service.getQueuePosition());
        assertEquals("Neon Road", rig.current());
        assertArrayEquals(PlaybackHelper.toIds(rig.songs), service.getShuffleOrder());
        List<String> shuffled = rig.titles();
        assertEquals(5, shuffled.size());
        assertTrue(shuffled.containsAll(Arrays.asList("First Light", "Granite", "Quarry", "Sunrise")));

        // Repeat cycles from none to all to one, then back to none.
        rig.command("widget_repeat");
        assertEquals(RepeatMode.REPEAT_ALL, service.getRepeatMode());
        assertEquals(rig.app.getString(R.string.repeat_all), ShadowToast.getTextOfLatestToast());
        rig.command("widget_repeat");
        assertEquals(RepeatMode.REPEAT_ONE, service.getRepeatMode());

        service = rig.restart();
        assertTrue(service.isShuffle());
        assertEquals(shuffled, rig.titles());
        assertEquals(RepeatMode.REPEAT_ONE, service.getRepeatMode());
        rig.command("widget_repeat");
        assertEquals(RepeatMode.REPEAT_NONE, service.getRepeatMode());
        rig.command("widget_shuffle");
        assertFalse(service.isShuffle());
        // Turning shuffle off brings back the sorted order, with Neon Road still current and the
        // saved order cleared.
        assertEquals(Arrays.asList("First Light", "Granite", "Neon Road", "Quarry", "Sunrise"), rig.titles());
        assertEquals("Neon Road", rig.current());
        assertNull(service.getShuffleOrder());
    }

    @Test
    public void aFinishedSongLeadsOnByTheRepeatMode() {
        rig.gapless(false);
        rig.play(3);
        // 6100 ms ends Quarry and Sunrise follows; 4100 ms later the end of the queue leaves First
        // Light selected but stopped, since repeat is off.
        rig.advance(6100);
        assertEquals("Sunrise", rig.current());
        assertEquals(STATE_PLAYING, service.getState());
        rig.advance(4100);
        assertEquals("First Light", rig.current());
        assertEquals(STATE_STOPPED, service.getState());

        service.setRepeatMode(RepeatMode.REPEAT_ONE);
        rig.play(1);
        // With repeat one, Granite starts again near zero instead of moving on.
        rig.advance(3100);
        assertEquals("Granite", rig.current());
        assertEquals(STATE_PLAYING, service.getState());
        assertTrue(service.getCurrentPosition() < 100);

        service.setRepeatMode(RepeatMode.REPEAT_ALL);
        rig.play(4);
        // With repeat all, the last song wraps to First Light and keeps playing.
        rig.advance(4100);
        assertEquals("First Light", rig.current());
        assertEquals(STATE_PLAYING, service.getState());
    }

    @Test
    public void aSongThatFailsIsSkippedAndPlaybackGivesUpWhenNoneCanPlay() {
        rig.gapless(false);
        // A queued exception makes the shadow player fail on that source, so Granite fails at once
        // and Neon Road plays instead.
        ShadowMediaPlayer.addException(rig.source("Granite"), new IOException("bad file"));
        rig.play(1);
        assertEquals("Neon Road", rig.current());
        assertEquals(STATE_PLAYING, service.getState());
        // An error from the running player skips again, this time to Quarry.
        shadowOf(rig.players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        Start.settle();
        assertEquals("Quarry", rig.current());
        assertEquals(STATE_PLAYING, service.getState());

        ShadowMediaPlayer.addException(rig.source("First Light"), new IOException("bad file"));
        ShadowMediaPlayer.addException(rig.source("Neon Road"), new IOException("bad file"));
        service.setRepeatMode(RepeatMode.REPEAT_ALL);
        // Now all three of the first songs fail, and even with repeat all the service ends stopped
        // with a toast.
        service.setQueueAt(rig.songs.subList(0, 3), 0, false);
        Start.settle();
        assertEquals(STATE_STOPPED, service.getState());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("songs cannot play"));
    }

    @Test
    public void gaplessChainsTheNextSongOnlyWhileTheSettingIsOn() throws Exception {
        rig.play(0);
        // Gapless mode prepares a second player with the next song, Granite, alongside the first.
        assertEquals(2, rig.players.size());
        assertEquals(rig.source("Granite"), shadowOf(rig.players.get(1)).getDataSource());

        SettingsActivity settings = Start.open(SettingsActivity.class, new Intent(rig.app, SettingsActivity.class), rig.controller);
        Preference gapless = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_fragment)).findPreference("gaplessPlayback");
        // The settings listener is called directly; turning gapless off releases the waiting
        // player.
        gapless.getOnPreferenceChangeListener().onPreferenceChange(gapless, false);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(rig.players.get(1)).getState());
        rig.advance(5100);
        assertEquals("Granite", rig.current());
        assertEquals(2, rig.players.size());
        // After First Light ends, Granite plays on the first player and no new player is made.
        assertEquals(rig.source("Granite"), shadowOf(rig.players.get(0)).getDataSource());

        gapless.getOnPreferenceChangeListener().onPreferenceChange(gapless, true);
        // Turning gapless back on prepares a third player for Neon Road.
        assertEquals(3, rig.players.size());
        assertEquals(rig.source("Neon Road"), shadowOf(rig.players.get(2)).getDataSource());
        rig.advance(3100);
        assertEquals("Neon Road", rig.current());
        // When Neon Road takes over, the finished player 0 is released and a fourth player is
        // prepared for Quarry.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(rig.players.get(0)).getState());
        assertEquals(4, rig.players.size());
        assertEquals(rig.source("Quarry"), shadowOf(rig.players.get(3)).getDataSource());
    }

    @Test
    public void theSleepTimerStopsAfterItsMinutesOrAfterThisSongAndCanBeTurnedOff() {
        MainActivity activity = Start.launch(rig.controller);
        rig.play(3);
        // Item 2 of the timer list sets 30 minutes; the remaining time is read right after, so it
        // lies between 29 and 30 minutes.
        sleepTimer(activity, 2);
        long left = service.getSleepTimerRemaining();
        assertTrue(left > 29 * 60000 && left <= 30 * 60000);
        shadowOf(activity).clickMenuItem(R.id.menu_timer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Start.settle();
        assertEquals(-1, service.getSleepTimerRemaining());

        // Item 0 stops at the end of the current song: Quarry ends after 6100 ms, playback stops
        // and Quarry stays current.
        sleepTimer(activity, 0);
        rig.advance(6100);
        assertEquals(STATE_STOPPED, service.getState());
        assertEquals("Quarry", rig.current());
        assertEquals(-1, service.getSleepTimerRemaining());

        rig.play(0);
        // Item 1 is a timed stop; after 15 minutes playback is stopped and the timer reads -1
        // again.
        sleepTimer(activity, 1);
        rig.advance(15 * 60000);
        assertEquals(STATE_STOPPED, service.getState());
        assertEquals(-1, service.getSleepTimerRemaining());
    }

    private void sleepTimer(MainActivity activity, int item) {
        shadowOf(activity).clickMenuItem(R.id.menu_timer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item index is passed as both the position and the id.
        dialog.getListView().performItemClick(null, item, item);
        Start.settle();
    }

    @Test
    public void audioFocusDucksPausesAndResumesAndUnpluggedHeadphonesPause() {
        rig.play(0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(rig.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        ShadowMediaPlayer player = shadowOf(rig.players.get(0));
        // Ducking lowers the volume to 0.2 without pausing; a gain brings it back to full.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, player.getLeftVolume(), 0.001);
        assertEquals(STATE_PLAYING, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0.001);
        // A transient loss pauses, and the next gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(STATE_PAUSED, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(STATE_PLAYING, service.getState());

        // The noisy broadcast sent when headphones come out pauses playback.
        rig.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        rig.deliver();
        assertEquals(STATE_PAUSED, service.getState());
    }
}

/*
 * Drives the main screen's mini player and the full player screen under Robolectric, checking what
 * they show against the live MusicService. Every test starts from the same state: the sample
 * folder is loaded into the media store, a service is prepared, and MainActivity is launched bound
 * to it. The UI is then exercised through clicks, seek-bar callbacks and service intents, and each
 * step is checked through service.get() (state, position, queue, modes). Commands that the app
 * would send to the service as intents are delivered by hand through the ServiceController,
 * because a started service is only recorded, not run.
 */
package com.free.music;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.free.music.music.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import unnamed.PlaybackModeUtils;
import unnamed.R;
import unnamed.RepeatMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mini player on the main screen and the player screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * Controller for the one MusicService that both screens talk to. Tests read its state through
     * service.get() and deliver intents to it with startCommand.
     */
    private ServiceController<MusicService> service;
    private MainActivity main;

    @Before
    public void setUp() {
        // The media store must hold the samples before the service and activity start, because
        // both read it while launching.
        Start.fillMediaStore(new File("samples/music"));
        service = Start.prepareService();
        main = Start.launch(service);
    }

    /** Plays the Songs tab from its first song, First Light. */
    private void playSongs() {
        Start.selectTab(main, "Songs");
        // The list is in title order, so child 0 is First Light. Clicking its ripple view starts
        // playback of the whole tab from that song.
        Start.visibleList(main).getChildAt(0).findViewById(R.id.ripple).performClick();
        Start.settle();
    }

    /**
     * Each click is followed by Start.settle(), so the asserts after a click read the state that
     * click produced.
     */
    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        Start.settle();
    }

    /**
     * String.valueOf turns the CharSequence into a String, so it compares equal to a literal and a
     * null text becomes "null" instead of throwing.
     */
    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /** Sends the service a command as the notification does. */
    private void command(String command) {
        // The action and the "command" extra are the same ones the notification sends. The 0 is
        // the flags and the 2 is the start id.
        service.withIntent(new Intent("com.free.music.cmd").putExtra("command", command)).startCommand(0, 2);
        Start.settle();
    }

    @Test
    public void miniPlayerShowsThePlayingSongControlsItAndOpensThePlayer() {
        Fragment mini = main.getSupportFragmentManager().findFragmentById(R.id.player);
        // The mini player stays hidden until something plays, and hides again after the close
        // command at the end.
        assertTrue(mini.isHidden());
        playSongs();
        assertFalse(mini.isHidden());
        assertEquals("First Light", text(mini.getView(), R.id.text1));
        assertEquals("Aurora Lane", text(mini.getView(), R.id.text2));
        // Main-looper time is advanced by two seconds. For the five-second First Light, the bar
        // then holds max 5 and progress 2, so both values are whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(5, (int) ReflectionHelpers.getField(mini.getView().findViewById(R.id.progress), "max"));
        assertEquals(2, (int) ReflectionHelpers.getField(mini.getView().findViewById(R.id.progress), "progress"));

        // button3 moves to the next song (Granite), button1 moves back, and button2 toggles
        // between paused and playing.
        click(mini.getView(), R.id.button3);
        assertEquals("Granite", text(mini.getView(), R.id.text1));
        click(mini.getView(), R.id.button1);
        assertEquals("First Light", text(mini.getView(), R.id.text1));
        click(mini.getView(), R.id.button2);
        assertEquals(PlaybackModeUtils.STATE_PAUSED, service.get().getState());
        click(mini.getView(), R.id.button2);
        assertEquals(PlaybackModeUtils.STATE_PLAYING, service.get().getState());

        mini.getView().performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());

        // Close stops the service outright, and stopping also hides the mini player.
        command("close");
        assertEquals(PlaybackModeUtils.STATE_STOPPED, service.get().getState());
        assertTrue(mini.isHidden());
    }

    @Test
    public void playerScreenShowsTheSongSeeksAndControlsPlayback() {
        playSongs();
        main.getSupportFragmentManager().findFragmentById(R.id.player).getView().performClick();
        // The player is opened from the intent that the mini player's click started, so it gets
        // the same extras the app passed.
        PlayerActivity player = Start.open(PlayerActivity.class, shadowOf(main).getNextStartedActivity(), service);
        View screen = player.getWindow().getDecorView();
        assertEquals("First Light", text(screen, R.id.title));
        assertEquals("Aurora Lane", text(screen, R.id.subtitle));
        assertEquals("Morning Lights", text(screen, R.id.info));
        assertEquals("0:05", text(screen, R.id.duration));
        assertNotNull(((ImageView) player.findViewById(R.id.image)).getDrawable());

        // Dragging the seek bar to 3 s.
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seek_bar);
        // The callbacks are called in the order a real drag produces them. A move with fromUser
        // true between start and stop only updates the position label (3000 ms shows as "0:03"),
        // and the seek happens on stop.
        player.onStartTrackingTouch(seekBar);
        seekBar.setProgress(3000);
        player.onProgressChanged(seekBar, 3000, true);
        assertEquals("0:03", text(screen, R.id.position));
        player.onStopTrackingTouch(seekBar);
        Start.settle();
        long position = service.get().getCurrentPosition();
        // The upper bound of 3500 leaves room for playback to run on after the seek during settle.
        assertTrue("position " + position, position >= 3000 && position < 3500);

        click(screen, R.id.button3);
        assertEquals("Granite", text(screen, R.id.title));
        click(screen, R.id.button1);
        assertEquals("First Light", text(screen, R.id.title));
        click(screen, R.id.button2);
        assertEquals(PlaybackModeUtils.STATE_PAUSED, service.get().getState());
        click(screen, R.id.button2);
        assertEquals(PlaybackModeUtils.STATE_PLAYING, service.get().getState());

        // Shuffle and repeat go to the service as commands.
        click(screen, R.id.shuffle);
        // The click only asks for the service to be started, so the test hands that recorded
        // intent to the service itself. Start ids 3 and 4 continue the count after the earlier
        // command.
        service.withIntent(shadowOf(player).getNextStartedService()).startCommand(0, 3);
        assertTrue(service.get().isShuffle());
        assertEquals("Shuffle on", player.findViewById(R.id.shuffle).getContentDescription());
        click(screen, R.id.repeat);
        service.withIntent(shadowOf(player).getNextStartedService()).startCommand(0, 4);
        assertEquals(RepeatMode.REPEAT_ALL, service.get().getRepeatMode());
        assertEquals("Repeat all", player.findViewById(R.id.repeat).getContentDescription());

        shadowOf(player).clickMenuItem(R.id.menu_queue);
        assertEquals(QueueActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }
}

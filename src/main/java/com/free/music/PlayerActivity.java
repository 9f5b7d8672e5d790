/*
 * Shows the current song and drives playback through the bound service. initContent inflates the
 * layout, wires the buttons and shows the song passed in the intent. Once the service binds,
 * onServiceConnected reads shuffle and repeat. After that, onSongListChanged swaps the song and
 * rereads the modes, and onQueueChanged moves the play-pause icon and the seek bar. Transport
 * buttons call PlayerControls directly, while shuffle and repeat go to MusicService as intent
 * commands and are mirrored locally at once. The seeking flag links the seek bar listener to
 * onQueueChanged, so progress updates do not overwrite a drag in progress.
 */
package com.free.music;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.view.ViewCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.free.music.model.Album;
import com.free.music.model.Song;
import com.free.music.music.MusicService;

import unnamed.DeviceUtils;
import unnamed.PlayPauseDrawable;
import unnamed.PlaybackModeUtils;
import unnamed.PlayerControls;
import unnamed.QueueChange;
import unnamed.R;
import unnamed.RepeatMode;
import unnamed.SongListChange;
import unnamed.TintedIconDrawable;

/**
 * The now-playing screen (extras "song", "album", "orientation"): art, title, artist, album,
 * a seek bar, previous/play-pause/next, shuffle, repeat and a way to the queue.
 */
public class PlayerActivity extends MusicActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private ImageView artworkView;
    private TextView titleView;
    private TextView artistText;
    private TextView albumText;
    private TextView positionView;
    private TextView durationView;
    private SeekBar seekBar;
    private ImageView playPauseButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    /**
     * Shared with onQueueChanged, which animates it toward the state the service reports.
     */
    private PlayPauseDrawable playPauseDrawable;

    /**
     * Start as the intent's extras and are replaced by onSongListChanged; either may be null.
     */
    private Song song;
    private Album album;
    /**
     * Local copies of the service's modes. showModes draws from these, so onClick can flip them
     * before the service has handled the command.
     */
    private boolean shuffle;
    private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;
    /**
     * True while the user drags the seek bar; onQueueChanged leaves the bar and the position label
     * alone meanwhile.
     */
    private boolean seeking;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.player);
        artworkView = (ImageView) findViewById(R.id.image);
        titleView = (TextView) findViewById(R.id.title);
        // TextView runs a marquee only while selected, so this lets a long title scroll when the
        // layout asks for one.
        titleView.setSelected(true);
        artistText = (TextView) findViewById(R.id.subtitle);
        albumText = (TextView) findViewById(R.id.info);
        positionView = (TextView) findViewById(R.id.position);
        durationView = (TextView) findViewById(R.id.duration);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);

        // Both icon buttons and the play-pause drawable use the same two theme colors, a normal
        // tint and an accent.
        int accentColor = DeviceUtils.getThemeAttrValue(this, R.attr.colorAccent);
        int normalColor = DeviceUtils.getThemeAttrValue(this, R.attr.buttonNormalTint);
        setupButton(R.id.button1, R.drawable.ve_back, R.string.previous, normalColor, accentColor);
        setupButton(R.id.button3, R.drawable.ve_next, R.string.next, normalColor, accentColor);
        playPauseDrawable = new PlayPauseDrawable(normalColor, accentColor);
        playPauseButton = (ImageView) findViewById(R.id.button2);
        playPauseButton.setImageDrawable(playPauseDrawable);
        playPauseButton.setContentDescription(getString(R.string.play));
        playPauseButton.setOnClickListener(this);
        shuffleButton = (ImageView) findViewById(R.id.shuffle);
        shuffleButton.setOnClickListener(this);
        repeatButton = (ImageView) findViewById(R.id.repeat);
        repeatButton.setOnClickListener(this);
        // Draws the defaults (shuffle off, REPEAT_NONE) until readModes gets the real values from
        // the service.
        showModes();

        song = (Song) DeviceUtils.getParcelableFromBundle(getIntent(), "song");
        album = (Album) DeviceUtils.getParcelableFromBundle(getIntent(), "album");
        // The mini player's art flies in only when the screen kept the orientation it was sent from.
        if (song != null && getIntent().getIntExtra("orientation", -1) == getResources().getConfiguration().orientation) {
            // Naming the artwork view lets the activity transition pair it with a same-named view
            // on the previous screen.
            ViewCompat.setTransitionName(artworkView, "shared_playback_image_" + song.albumId);
        }
        showSong();
    }

    /**
     * Wraps the vector icon in a TintedIconDrawable with the two colors, sets the spoken label and
     * routes clicks to onClick.
     */
    private void setupButton(int id, int iconRes, int descriptionRes, int normalColor, int accentColor) {
        ImageView button = (ImageView) findViewById(id);
        button.setImageDrawable(new TintedIconDrawable(VectorDrawableCompat.create(getResources(), iconRes, getTheme()), normalColor, accentColor));
        button.setContentDescription(getString(descriptionRes));
        button.setOnClickListener(this);
    }

    /**
     * With no song (a missing extra) the views stay as inflated. The seek bar max is the duration
     * cast to int, so positions from onQueueChanged must use the same unit as song.duration.
     */
    private void showSong() {
        if (song == null) {
            return;
        }
        titleView.setText(song.title);
        artistText.setText("<unknown>".equals(song.artist) ? getString(R.string.unknown_artist) : song.artist);
        albumText.setText(song.album);
        seekBar.setMax((int) song.duration);
        durationView.setText(DeviceUtils.formatDuration(song.duration));
        artworkLoader.loadSong(song, album, null, artworkView, R.drawable.img_album, true);
    }

    private void showModes() {
        shuffleButton.setImageResource(shuffle ? R.drawable.notification_shuffle : R.drawable.notification_shuffle_off);
        shuffleButton.setContentDescription(getString(shuffle ? R.string.shuffle_on : R.string.shuffle_off));
        repeatButton.setImageResource(repeatMode == RepeatMode.REPEAT_ALL ? R.drawable.notification_loop
                : repeatMode == RepeatMode.REPEAT_ONE ? R.drawable.notification_loop_one : R.drawable.notification_loop_off);
        // The spoken label comes from the mode itself, so it follows repeatMode.next() with no
        // separate mapping.
        repeatButton.setContentDescription(getString(repeatMode.getLabelRes()));
    }

    /**
     * Does nothing before the service binds; onServiceConnected and onSongListChanged call it
     * again later.
     */
    private void readModes() {
        PlayerControls service = getMusicService();
        if (service != null) {
            shuffle = service.isShuffle();
            repeatMode = service.getRepeatMode();
            showModes();
        }
    }

    /**
     * Sends a command the same way the widget's PendingIntents do: startService with the shared
     * action and a "command" extra.
     */
    private void sendServiceCommand(String command) {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.free.music.cmd");
        intent.putExtra("command", command);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        // Without a bound service the click is ignored, so a tap during startup has no effect.
        PlayerControls service = getMusicService();
        if (service == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.button1) {
            service.skipPrevious();
        } else if (id == R.id.button2) {
            // Chooses by the service's current state rather than by the drawable, so the button
            // acts correctly even while the drawable is animating.
            if (PlaybackModeUtils.isPlayingState(service.getState())) {
                service.pause();
            } else {
                service.play();
            }
        } else if (id == R.id.button3) {
            service.skipNext();
        } else if (id == R.id.shuffle) {
            // The service switches when it handles the command; the button shows the outcome now.
            sendServiceCommand("widget_shuffle");
            shuffle = !shuffle;
            showModes();
        } else if (id == R.id.repeat) {
            sendServiceCommand("widget_repeat");
            // Shows the mode one press ahead; readModes replaces it with the service's value on
            // the next song list change or reconnect.
            repeatMode = repeatMode.next();
            showModes();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        // With the binding in place, the real shuffle and repeat values replace the defaults drawn
        // in initContent.
        readModes();
    }

    @Override
    public void onSongListChanged(SongListChange change) {
        super.onSongListChanged(change);
        // A change without a song keeps the current one on screen; the modes are reread either
        // way.
        if (change.song != null) {
            song = change.song;
            album = change.album;
            showSong();
        }
        readModes();
    }

    @Override
    public void onQueueChanged(QueueChange change) {
        super.onQueueChanged(change);
        // Final so the anonymous callback can read it; the callback compares the wanted state with
        // the drawable's current one.
        final boolean playing = PlaybackModeUtils.isPlayingState(change.state);
        playPauseDrawable.animateTo(true, new PlayPauseDrawable.StateCallback() {
            @Override
            public boolean check() {
                return playing == playPauseDrawable.isPlaying();
            }
        });
        playPauseButton.setContentDescription(getString(playing ? R.string.pause : R.string.play));
        // -1 carries no position (buffering); a drag in progress keeps its own.
        if (change.position != -1 && !seeking) {
            seekBar.setProgress((int) change.position);
            positionView.setText(DeviceUtils.formatDuration(change.position));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label here; the programmatic setProgress in onQueueChanged
        // sets the label itself.
        if (fromUser) {
            positionView.setText(DeviceUtils.formatDuration(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek is sent once, on release, with the final progress. Clearing seeking first lets
        // the next progress update move the bar again.
        seeking = false;
        PlayerControls service = getMusicService();
        if (service != null) {
            service.seek(seekBar.getProgress());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The queue entry always sits in the overflow menu, never on the action bar.
        menu.add(0, R.id.menu_queue, 0, R.string.playing_queue).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes this screen instead of navigating to a declared parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_queue) {
            Intent intent = new Intent(this, QueueActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

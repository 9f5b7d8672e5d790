/*
 * Drives the mini player bar: title, artist, artwork, a progress bar in seconds, and previous,
 * play-pause and next buttons wired to the service that MusicActivity exposes. Playback callbacks
 * feed it: onSongListChanged fills in the song, loads artwork, shows the bar and starts a
 * background check that hides the bar when a local song's file is gone, while onQueueChanged
 * animates play-pause, moves progress and hides the bar on stop. A tap or an upward fling opens
 * PlayerActivity, with a shared-image transition when artwork is already cached. Artwork
 * preferences are read again on resume and trigger an artwork reload when they change.
 */
package com.free.music.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.music.MusicActivity;
import com.free.music.PlayerActivity;
import com.free.music.model.Album;
import com.free.music.model.Song;
import com.free.music.view.ProgressView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AlbumResolver;
import unnamed.AppLog;
import unnamed.ArtworkLoader;
import unnamed.DeviceUtils;
import unnamed.PlayerControls;
import unnamed.PlayPauseDrawable;
import unnamed.PlaybackListener;
import unnamed.PlaybackModeUtils;
import unnamed.QueueChange;
import unnamed.R;
import unnamed.RatingPrompt;
import unnamed.SongListChange;
import unnamed.ThemeUtils;
import unnamed.ThreadPools;
import unnamed.TintedIconDrawable;

public class PlaybackFragment extends Fragment implements PlaybackListener {

    /**
     * Last-read artwork preferences; onResume compares fresh values against these to detect a
     * change.
     */
    private boolean showArtwork = true;
    private boolean downloadArtwork = true;
    /**
     * False until the first onQueueChanged; passed to every animateTo call.
     */
    private boolean hasState;
    /**
     * 30 dp in pixels, used as both the minimum fling distance and the minimum vertical speed.
     */
    private int minFlingDistance;

    private TextView titleView;
    private TextView subtitleView;
    private ImageView artworkView;
    private ImageView playPauseButton;
    private ProgressView progressView;

    private PlayPauseDrawable playPauseDrawable;

    /**
     * Current song and album, set by onSongListChanged and read by openPlayer, the file check and
     * the artwork callback.
     */
    private Song song;
    private Album album;
    private AsyncTask<Void, Void, Boolean> fileCheckTask;
    private ArtworkLoader artworkLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasState = false;
        artworkLoader = new ArtworkLoader(getActivity());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showArtwork = preferences.getBoolean("showArtwork", true);
        downloadArtwork = preferences.getBoolean("downloadArtwork", true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // E.g. density 2.0 gives 60 pixels; density 1.5 gives 45.
        minFlingDistance = Math.round(30 * metrics.density);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playback, group, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayer();
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {

            private final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent start, MotionEvent end, float vX, float vY) {
                    // Opens the player only for a mostly vertical, upward fling (y shrinks going
                    // up) past both thresholds; e.g. at density 2.0, y from 500 to 400 with x
                    // moving 20 gives diffY -100, which passes if |vY| exceeds 60.
                    boolean consumed = false;
                    float diffY = end.getY() - start.getY();
                    float diffX = end.getX() - start.getX();
                    if (Math.abs(diffX) <= Math.abs(diffY) && Math.abs(diffY) > minFlingDistance && Math.abs(vY) > minFlingDistance && diffY < 0) {
                        consumed = true;
                        openPlayer();
                    }
                    return consumed;
                }
            });

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Passing on the detector's result leaves unconsumed touches to the view, so the
                // plain tap listener still works.
                return detector.onTouchEvent(event);
            }
        });

        titleView = view.findViewById(R.id.text1);
        // The selected state is what lets a marquee-ellipsized TextView scroll.
        titleView.setSelected(true);
        subtitleView = view.findViewById(R.id.text2);

        artworkView = view.findViewById(R.id.image);
        ImageView backward = view.findViewById(R.id.button1);
        playPauseButton = view.findViewById(R.id.button2);
        ImageView forward = view.findViewById(R.id.button3);
        progressView = view.findViewById(R.id.progress);

        int accentColor = DeviceUtils.getThemeAttrValue(getActivity(), R.attr.colorAccent);
        int normalColor = DeviceUtils.getThemeAttrValue(getActivity(), R.attr.buttonNormalTint);
        VectorDrawableCompat forwardIcon = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ve_next, getActivity().getTheme());
        forward.setImageDrawable(new TintedIconDrawable(forwardIcon, normalColor, accentColor));
        forward.setContentDescription(getString(R.string.next));
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null unless the host is a MusicActivity with a service; the buttons then do
                // nothing.
                PlayerControls controls = getService();
                if (controls != null) {
                    controls.skipNext();
                    RatingPrompt.showRatePromptIfNeeded(getActivity());
                }
            }
        });

        VectorDrawableCompat backwardIcon = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ve_back, getActivity().getTheme());
        backward.setImageDrawable(new TintedIconDrawable(backwardIcon, normalColor, accentColor));
        backward.setContentDescription(getString(R.string.previous));
        backward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerControls controls = getService();
                if (controls != null) {
                    controls.skipPrevious();
                    RatingPrompt.showRatePromptIfNeeded(getActivity());
                }
            }
        });

        playPauseDrawable = new PlayPauseDrawable(normalColor, accentColor);
        playPauseButton.setImageDrawable(playPauseDrawable);
        playPauseButton.setContentDescription(getString(R.string.play));
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerControls controls = getService();
                if (controls != null) {
                    // Toggles by the service's current state, not by the icon, so a stale icon
                    // cannot send the wrong command.
                    if (PlaybackModeUtils.isPlayingState(controls.getState())) {
                        controls.pause();
                    } else {
                        controls.play();
                        RatingPrompt.showRatePromptIfNeeded(getActivity());
                    }
                }
            }
        });

        // Placeholder artwork over the theme's image background at 92% opacity until the loader
        // delivers a bitmap.
        artworkView.setImageResource(R.drawable.img_album);
        int background = DeviceUtils.getThemeAttrValue(getActivity(), R.attr.imageBackground);
        background = ThemeUtils.applyAlpha(background, 0.92f);
        ColorDrawable placeholder = new ColorDrawable(background);
        ViewCompat.setBackground(artworkView, placeholder);

        return view;
    }

    private void openPlayer() {
        Activity activity = getActivity();
        // Needs a current song; album may be null and is passed as is.
        if (activity != null && song != null) {
            Intent intent = new Intent(activity, PlayerActivity.class);
            DeviceUtils.putParcelableInBundle(intent, "song", song);
            DeviceUtils.putParcelableInBundle(intent, "album", album);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // The shared-element transition needs API 21 and a cached bitmap for the song or
            // album, so the player has an image ready; otherwise a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (artworkLoader.getCachedSongBitmap(song) != null || artworkLoader.getCachedAlbumBitmap(album, false) != null)) {
                intent.putExtra("orientation", getResources().getConfiguration().orientation);

                List<Pair<View, String>> elements = new ArrayList<>();
                View decorView = (activity.getWindow() != null && activity.getWindow().getDecorView() != null) ? activity.getWindow().getDecorView() : null;
                // The navigation bar background is shared under its platform transition name, so
                // it stays put during the transition.
                View navBar = decorView != null ? decorView.findViewById(android.R.id.navigationBarBackground) : null;
                if (navBar != null)
                    elements.add(Pair.create(navBar, "android:navigation:background"));
                // The transition name is built from the album id, e.g. album 42 gives
                // "shared_playback_image_42".
                elements.add(Pair.create(artworkView, "shared_playback_image_" + song.albumId));

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, elements.toArray(new Pair[elements.size()]));
                try {
                    ActivityCompat.startActivity(activity, intent, options.toBundle());
                } catch (Throwable error) {
                    AppLog.logException(error);
                    // If the animated start throws, the error is logged and the player opens
                    // without animation.
                    startActivity(intent);
                }
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean newShowArtwork = preferences.getBoolean("showArtwork", true);
        boolean newDownloadArtwork = preferences.getBoolean("downloadArtwork", true);
        // Artwork is reloaded only when either preference changed since it was last read; the new
        // values are then stored.
        if (newShowArtwork != showArtwork || newDownloadArtwork != downloadArtwork) {
            if (artworkView != null && song != null)
                artworkLoader.loadSong(song, album, null, artworkView, R.drawable.img_album, true);
            showArtwork = newShowArtwork;
            downloadArtwork = newDownloadArtwork;
        }
    }

    @Override
    public void onQueueChanged(QueueChange change) {
        // Ignored while detached, since the views may not exist.
        if (isAdded()) {
            playPauseDrawable.animateTo(hasState, new PlayPauseDrawable.StateCallback() {
                @Override
                public boolean check() {
                    // The callback reports whether the service's playing state still matches what
                    // the drawable shows.
                    return getService() != null && PlaybackModeUtils.isPlayingState(getService().getState()) == playPauseDrawable.isPlaying();
                }
            });
            hasState = true;

            // The description names what a press will do: "pause" while playing, "play" otherwise.
            playPauseButton.setContentDescription(PlaybackModeUtils.isPlayingState(change.state) ? getText(R.string.pause) : getString(R.string.play));
            long position = change.position;
            // -1 means no position; otherwise it gets the same /1000 scaling as setMax, e.g. 83500
            // gives 83.
            if (position != -1)
                progressView.setProgress((int) (position / 1000));

            if (change.state == PlaybackModeUtils.STATE_STOPPED)
                hideControls();
        }
    }

    public PlayerControls getService() {
        if (getActivity() instanceof MusicActivity)
            return ((MusicActivity) getActivity()).getMusicService();

        return null;
    }

    @Override
    public void onSongListChanged(SongListChange change) {
        // Stored even while detached; a null song leaves the views as they were.
        song = change.song;
        if (song != null && isAdded()) {
            titleView.setText(song.title);
            // The literal "<unknown>" artist is shown as the localized unknown-artist text.
            subtitleView.setText("<unknown>".equals(song.artist) ? getText(R.string.unknown_artist) : song.artist);
            progressView.setMax((int) (song.duration / 1000));

            album = change.album;
            // The callback is keyed by song id, so a late result for an earlier song is ignored.
            artworkLoader.loadSong(song, album, new SongArtworkCallback(song.id, artworkView), artworkView, null, true);
            showControls();

            // A cancelled task never runs onPostExecute, so the previous song's result cannot hide
            // the bar for this one.
            if (fileCheckTask != null) {
                AsyncTask.Status status = fileCheckTask.getStatus();
                if (status != AsyncTask.Status.FINISHED) fileCheckTask.cancel(true);
            }

            fileCheckTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return checkFileExists(params);
                }

                @Override
                protected void onPostExecute(Boolean exists) {
                    handleFileCheck(exists);
                }

                // Only local songs are checked against the resolver; non-local songs count as
                // present, a null song as missing, and a detached fragment leaves the default
                // true.
                protected Boolean checkFileExists(Void... params) {
                    boolean exists = true;
                    if (song != null) {
                        if (song.local) {
                            if (getActivity() != null) {
                                ContentResolver resolver = getActivity().getContentResolver();
                                exists = AlbumResolver.songFileExists(resolver, song.id);
                            }
                        } else {
                            exists = true;
                        }
                    } else {
                        exists = false;
                    }
                    return exists;
                }

                protected void handleFileCheck(Boolean exists) {
                    // Only an explicit false hides the bar; true or null leaves it shown.
                    if (Boolean.FALSE.equals(exists))
                        hideControls();
                }
            };
            fileCheckTask.executeOnExecutor(ThreadPools.newThreadExecutor);
        }
    }

    @SuppressLint("PrivateResource")
    private void showControls() {
        try {
            if (getFragmentManager() != null && !isStateSaved()) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                int noAnim = 0;
                transaction.setCustomAnimations(noAnim, noAnim);
                transaction.show(PlaybackFragment.this).commit();
            }
        } catch (Exception error) {
            AppLog.logException(error);
        }
    }

    @SuppressLint("PrivateResource")
    private void hideControls() {
        try {
            if (getFragmentManager() != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                int noAnim = 0;
                transaction.setCustomAnimations(noAnim, noAnim);
                transaction.hide(PlaybackFragment.this).commit();
            }
        } catch (Exception error) {
            AppLog.logException(error);
        }
    }

    /**
     * Holds the image view weakly so a pending artwork load does not keep the view alive; a loaded
     * bitmap needs no action here.
     */
    class SongArtworkCallback extends ArtworkLoader.ArtworkCallback {

        private final long songId;
        private final WeakReference<ImageView> artworkView;

        public SongArtworkCallback(long songId, ImageView artworkView) {
            this.songId = songId;
            this.artworkView = new WeakReference<>(artworkView);
        }

        @Override
        public void onArtworkLoaded(Bitmap bitmap) {
        }

        @Override
        public void onNoArtwork() {
            if (song != null && song.id == songId) { //ignore results for a song that is no longer current
                ImageView artworkView = this.artworkView.get();
                if (artworkView != null)
                    artworkView.setImageResource(R.drawable.img_album);
            }
        }
    }
}

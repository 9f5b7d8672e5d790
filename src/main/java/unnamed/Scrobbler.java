/*
 * Reports playback changes to an external scrobbling app by broadcasting Intents. Callers map a
 * player state to a ScrobbleState with toScrobbleState and pass it to scrobble. scrobble skips
 * repeats of the last song and state and picks the broadcast format from the scrobble preference.
 * Both methods share the last song and state: toScrobbleState reads them to tell a resume from a
 * fresh start, and scrobble updates them.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.free.music.model.Song;

public class Scrobbler {

    private ScrobbleState lastState;
    private Song lastSong;
    /**
     * Checked once at construction, so installing or removing the app later doesn't change which
     * format auto picks.
     */
    private boolean serviceInstalled;

    public Scrobbler(Context context) {
        this.serviceInstalled = DeviceUtils.isPackageInstalled(context, "com.adam.aslfms");
    }

    public void scrobble(Context context, Song song, ScrobbleState state, long duration) {

        // Repeats are dropped: the song and the state are both compared by identity, so the same
        // Song object in the same state sends nothing.
        if (song != null && state != null && context != null && (lastSong != song || lastState != state)) {

            if (AppLog.debugEnabled)
                AppLog.info("Scrobbler: " + song.title + " status: " + state.name());

            try {
                String target = PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getString("scrobble", "auto");

                // With auto, the broadcast for the installed app is preferred and the other format
                // is the fallback. An unknown preference value sends nothing, though the last song
                // and state are still recorded below.
                if ("auto".equals(target)) {
                    if (serviceInstalled)
                        sendAslfmsBroadcast(context, song, state);
                    else
                        sendLastFmBroadcast(context, song, state, duration);
                } else if ("last.fm".equals(target)) {
                    sendLastFmBroadcast(context, song, state, duration);
                } else if ("simple.last.fm".equals(target)) {
                    sendAslfmsBroadcast(context, song, state);
                }

            } catch (Exception e) {
                AppLog.logException(e);
            }

            // Recorded even when sending threw, so a failed broadcast isn't retried for the same
            // song and state.
            lastSong = song;
            lastState = state;
        }
    }

    public enum ScrobbleState {
        START(0),
        RESUME(1),
        PAUSE(2),
        COMPLETE(3);

        /**
         * Sent as the state extra of the second broadcast format.
         */
        private int code;

        ScrobbleState(int code) {
            this.code = code;
        }
    }

    public ScrobbleState toScrobbleState(Song song, PlaybackModeUtils state) {

        ScrobbleState result = null;
        // Any other player state gives null, which scrobble then ignores.
        if (state == PlaybackModeUtils.STATE_PLAYING) {
            //前回が停止で、曲IDが同じならば再開
            if (lastState == ScrobbleState.PAUSE && song != null && lastSong != null && song.id == lastSong.id) {
                result = ScrobbleState.RESUME;
            } else {
                result = ScrobbleState.START;
            }
        } else if (state == PlaybackModeUtils.STATE_PAUSED) {
            result = ScrobbleState.PAUSE;
        } else if (state == PlaybackModeUtils.STATE_STOPPED) {
            result = ScrobbleState.COMPLETE;
        }
        return result;
    }

    private void sendLastFmBroadcast(Context context, Song song, ScrobbleState state, long duration) {
        String action = null;

        // START announces a new track; the other three states are play-state changes, and the
        // playing extra tells play from pause.
        if (state == ScrobbleState.START)
            action = "fm.last.android.metachanged";
        else if (state == ScrobbleState.COMPLETE || state == ScrobbleState.PAUSE || state == ScrobbleState.RESUME)
            action = "fm.last.android.playstatechanged";

        if (action != null) {
            final Intent intent = new Intent(action);
            intent.putExtra("artist", song.artist);
            intent.putExtra("album", song.album);
            intent.putExtra("track", song.title);
            // The position extra carries the duration argument passed to scrobble, while duration
            // carries the song's own length.
            intent.putExtra("position", duration);
            intent.putExtra("duration", song.duration);
            intent.putExtra("playing", state == ScrobbleState.START || state == ScrobbleState.RESUME);
            context.sendBroadcast(intent);
        }
    }

    private void sendAslfmsBroadcast(Context context, Song song, ScrobbleState state) {
        final Intent intent = new Intent("com.adam.aslfms.notify.playstatechanged");
        intent.putExtra("state", state.code);
        intent.putExtra("app-name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        intent.putExtra("app-package", context.getPackageName());
        intent.putExtra("artist", song.artist);
        intent.putExtra("album", song.album);
        intent.putExtra("track", song.title);
        // Divided by 1000 and truncated to int, so 245999 becomes 245.
        intent.putExtra("duration", (int) (song.duration / 1000L));
        context.sendBroadcast(intent);
    }
}

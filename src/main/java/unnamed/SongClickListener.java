package unnamed;

import android.view.View;

import com.free.music.MusicActivity;
import com.free.music.model.Song;

import java.util.List;

/**
 * Row click: if this song is the queue's current item and playback is active, it pauses.
 * Otherwise it plays the list starting at this song.
 */
public class SongClickListener implements View.OnClickListener {

    protected final Song song;
    protected final List<Song> songs;

    public SongClickListener(Song song, List<Song> songs) {
        this.song = song;
        this.songs = songs;
    }

    @Override
    public void onClick(View view) {
        // Does nothing outside a MusicActivity or while the service is null.
        if (view.getContext() instanceof MusicActivity) {
            PlayerControls service = ((MusicActivity) view.getContext()).getMusicService();
            if (service == null) {
                return;
            }

            boolean isPlaying = PlaybackModeUtils.isPlayingState(service.getState());
            List<Song> list = service.getQueue();

            int pos = service.getQueuePosition();
            Song current = null;
            // Bounds check covers a position of -1 or a queue shorter than the stored position.
            if (pos >= 0 && pos < list.size()) {
                current = list.get(pos);
            }

            if (current != null && song.id == current.id && isPlaying) {
                service.pause();
            } else {
                PlaybackHelper.play(view.getContext(), songs, song);
            }
        }
    }

}

/*
 * Redraws the home-screen widget from whatever playback state the given Context can supply.
 * onUpdate only forwards the widget ids to MusicService as a "widget_update" command. Song, play
 * state, shuffle and repeat are read only when the Context passed to update or updateWidgets is
 * the MusicService itself. updateWidgets builds one RemoteViews for all ids, points every button
 * at a PendingIntent that sends a command string back to the service, and pushes the views through
 * AppWidgetManager. The artwork field is the only state kept between redraws.
 */
package com.free.music;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.free.music.model.Song;
import com.free.music.music.MusicService;

import java.util.List;

import unnamed.PlaybackModeUtils;
import unnamed.R;
import unnamed.RepeatMode;

/**
 * Home-screen widget. The system's update broadcast asks MusicService to redraw ("widget_update"),
 * and the service draws it through update and updateWidgets with its current song and state.
 */
public class MusicWidget extends AppWidgetProvider {

    private static MusicWidget instance;

    /**
     * Last artwork drawn; null shows the placeholder. Kept because every update redraws the views.
     */
    private Bitmap artwork;

    /**
     * Lazily creates one shared instance; synchronized so two threads calling at once cannot each
     * create their own.
     */
    public static synchronized MusicWidget getInstance() {
        if (instance == null) {
            instance = new MusicWidget();
        }
        return instance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("com.free.music.cmd");
        intent.putExtra("command", "widget_update");
        intent.putExtra("widget_ids", appWidgetIds);
        context.startService(intent);
    }

    /**
     * True when at least one widget of this provider is placed; a null id array and an empty one
     * both count as none.
     */
    public boolean hasWidgets(Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MusicWidget.class));
        return ids != null && ids.length > 0;
    }

    /**
     * Redraws every placed widget of this provider; with none placed, updateWidgets returns at
     * once.
     */
    public void update(Context context, boolean updateArtwork, Bitmap bitmap) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MusicWidget.class));
        updateWidgets(context, ids, updateArtwork, bitmap);
    }

    /**
     * With updateArtwork the given bitmap (null for the placeholder) replaces the artwork shown.
     */
    public void updateWidgets(Context context, int[] ids, boolean updateArtwork, Bitmap bitmap) {
        // Returns before the cached artwork is touched, so artwork sent while no widget is placed
        // is not kept.
        if (ids == null || ids.length == 0) {
            return;
        }
        if (updateArtwork) {
            artwork = bitmap;
        }

        // Any other Context draws the idle view: app name, empty artist line, play icon, shuffle
        // off and REPEAT_NONE.
        MusicService service = context instanceof MusicService ? (MusicService) context : null;
        Song song = null;
        boolean playing = false;
        boolean shuffle = false;
        RepeatMode repeat = RepeatMode.REPEAT_NONE;
        if (service != null) {
            List<Song> queue = service.getQueue();
            int pos = service.getQueuePosition();
            // A position outside the queue, such as -1 or an index past a shrunken queue, leaves
            // song null instead of throwing.
            if (pos >= 0 && pos < queue.size()) {
                song = queue.get(pos);
            }
            playing = PlaybackModeUtils.isPlayingState(service.getState());
            shuffle = service.isShuffle();
            repeat = service.getRepeatMode();
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);
        if (song != null) {
            views.setTextViewText(R.id.title, song.title);
            // The stored artist "<unknown>" is replaced by the localized unknown-artist text.
            views.setTextViewText(R.id.content, "<unknown>".equals(song.artist) ? context.getString(R.string.unknown_artist) : song.artist);
        } else {
            views.setTextViewText(R.id.title, context.getString(R.string.app_name));
            views.setTextViewText(R.id.content, "");
        }

        if (artwork != null) {
            views.setImageViewBitmap(R.id.image, artwork);
        } else {
            views.setImageViewResource(R.id.image, R.drawable.img_notify);
        }

        views.setImageViewResource(R.id.play, playing ? R.drawable.notification_pause : R.drawable.notification_play);
        views.setImageViewResource(R.id.shuffle, shuffle ? R.drawable.notification_shuffle : R.drawable.notification_shuffle_off);
        // Three-way choice: REPEAT_ALL shows the loop icon, REPEAT_ONE the loop-one icon, any
        // other mode the off icon.
        views.setImageViewResource(R.id.repeat, repeat == RepeatMode.REPEAT_ALL ? R.drawable.notification_loop
                : repeat == RepeatMode.REPEAT_ONE ? R.drawable.notification_loop_one : R.drawable.notification_loop_off);

        // Each button has its own request code, 200 to 205. Intents that differ only in extras
        // match, so with one shared code FLAG_UPDATE_CURRENT would merge them into one intent
        // carrying the last command. While playing, the play button sends "pause"; otherwise it
        // sends "widget_play".
        views.setOnClickPendingIntent(R.id.play, playing ? command(context, 201, "pause") : command(context, 200, "widget_play"));
        views.setOnClickPendingIntent(R.id.next, command(context, 202, "next"));
        views.setOnClickPendingIntent(R.id.back, command(context, 203, "back"));
        views.setOnClickPendingIntent(R.id.shuffle, command(context, 204, "widget_shuffle"));
        views.setOnClickPendingIntent(R.id.repeat, command(context, 205, "widget_repeat"));

        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the artwork opens MainActivity; NEW_TASK is required because the start comes
        // from outside any activity task.
        views.setOnClickPendingIntent(R.id.image, PendingIntent.getActivity(context, 206, open, PendingIntent.FLAG_UPDATE_CURRENT));

        AppWidgetManager.getInstance(context).updateAppWidget(ids, views);
    }

    /**
     * Builds a service PendingIntent with the shared action and the command under the "command"
     * extra; FLAG_UPDATE_CURRENT rewrites the extras of an existing intent with the same request
     * code.
     */
    private static PendingIntent command(Context context, int requestCode, String command) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("com.free.music.cmd");
        intent.putExtra("command", command);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

/*
 * Turns a media-button broadcast into a command string and starts MusicService with it. Only
 * key-down events are acted on, so one press sends one command. Key codes without a mapping leave
 * command null, and nothing is sent for them.
 */
package com.free.music.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives media buttons sent to the app (before Lollipop, or once the session is gone) and
 * forwards each key press to MusicService as a command.
 */
public class MusicReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast other than a media-button one is ignored.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press arrives as a down event and an up event; using only the down event keeps one
        // press from running the command twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        String command = null;
        switch (event.getKeyCode()) {
            // The single headset button toggles, the same as a play/pause key.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command = "play_pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = "play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // The stop key sends "close" rather than "pause".
                command = "close";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = "next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = "back";
                break;
        }

        // Keys that were not matched above, such as volume keys, fall through here with command
        // still null.
        if (command != null) {
            Intent service = new Intent(context, MusicService.class);
            service.setAction("com.free.music.cmd");
            service.putExtra("command", command);
            // startService delivers the intent to the service and starts the service first if it
            // is not running.
            context.startService(service);
        }
    }
}

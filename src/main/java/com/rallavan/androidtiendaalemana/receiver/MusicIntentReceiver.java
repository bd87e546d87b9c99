package com.rallavan.androidtiendaalemana.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.rallavan.androidtiendaalemana.service.MusicService;

/**
 * Receives media button presses and the "audio becoming noisy" broadcast (headphones unplugged)
 * and turns them into commands for {@link MusicService}, which acts on its current book.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            // headphones unplugged: pause instead of playing out loud
            action = MusicService.ACTION_PAUSE;
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    action = MusicService.ACTION_TOGGLE_PLAYBACK;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = MusicService.ACTION_PLAY;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = MusicService.ACTION_PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = MusicService.ACTION_STOP;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = MusicService.ACTION_NEXT;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = MusicService.ACTION_PREVIOUS;
                    break;
            }
        }
        if (action != null) {
            // no "book" extra: the service applies the command to the book it already holds
            context.startService(new Intent(action).setClass(context, MusicService.class));
        }
    }
}

package sova.x.audio.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import sova.x.audio.AudioFacade;

/**
 * The headset's and media keys' buttons (the media session names this receiver): play/pause, next, previous. Two
 * presses of the headset button within 400 ms are a double click (the media session skips to the next track on it).
 */
public final class MediaButtonEventReceiver extends BroadcastReceiver {
    private static final long DOUBLE_CLICK_MS = 400;
    private static long lastClick;

    /** Whether this press follows the last one within the double-click time; each call counts as a press. */
    static synchronized boolean isDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean dbl = now - lastClick < DOUBLE_CLICK_MS;
        lastClick = dbl ? 0 : now;
        return dbl;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                AudioFacade.togglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                AudioFacade.play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                AudioFacade.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                AudioFacade.nextTrack();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                AudioFacade.previousTrack();
                break;
        }
    }
}

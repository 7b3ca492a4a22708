package sova.x.audio.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import sova.x.audio.utils.ServiceBinder;

/**
 * The music player's service: it holds the PlayerController (and the tracks saved on the device) for as long as it
 * runs; PlayerServiceClient binds to it.
 */
public final class PlayerService extends Service {
    private final ServiceBinder.LocalBinder<PlayerService> binder = new ServiceBinder.LocalBinder<>(this);
    private PlayerController controller;

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new PlayerController(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        controller.release();
        super.onDestroy();
    }

    public PlayerController getController() {
        return controller;
    }

    public SavedTracks getSavedTracks() {
        return SavedTracks.get(this);
    }
}

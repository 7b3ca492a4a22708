/*
 * Binds to AudioMessagePlayerService through ServiceBinder and forwards listener registration to
 * the bound service. While getService returns null, additions and removals are queued in two sets
 * instead of being lost. When ServiceBinder calls flushPending, the queues are replayed against
 * the service and then cleared.
 */
package sova.app.media.audio;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import sova.x.AudioMessagePlayerService;
import sova.x.audio.utils.ServiceBinder;

public final class AudioMessageConnection extends ServiceBinder<AudioMessagePlayerService> {
    // Listeners queued while the service is not yet connected
    private final Set<AudioMessageListener> pendingAdd = new HashSet<>();
    private final Set<AudioMessageListener> pendingRemove = new HashSet<>();

    /**
     * True from the end of onStart until the start of onStop.
     */
    private boolean active;

    public AudioMessageConnection(ServiceBinder.ServiceBinderListener listener) {
        super(listener);
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected final Intent createBindIntent() {
        return new Intent(getContext(), AudioMessagePlayerService.class);
    }

    @Override
    protected final Intent createServiceIntent() {
        return new Intent(getContext(), AudioMessagePlayerService.class);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected final void onStop() {
        active = false;
        super.onStop();
    }

    @Override
    protected final void flushPending() {
        // Adds are replayed before removes. So a listener that was both added and removed while
        // disconnected ends up removed, whatever order the calls came in.
        for (AudioMessageListener listener : pendingAdd) addListener(listener);
        for (AudioMessageListener listener : pendingRemove) removeListener(listener);
        pendingAdd.clear();
        pendingRemove.clear();
    }

    public final void addListener(AudioMessageListener listener) {
        AudioMessagePlayerService service = getService();
        // Queued in a set, so adding the same listener twice before connecting registers it once.
        if (service == null) {
            pendingAdd.add(listener);
        } else {
            service.addListener(listener);
        }
    }

    public final void removeListener(AudioMessageListener listener) {
        AudioMessagePlayerService service = getService();
        if (service == null) {
            pendingRemove.add(listener);
        } else {
            service.removeListener(listener);
        }
    }
}

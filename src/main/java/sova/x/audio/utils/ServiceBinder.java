package sova.x.audio.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

/**
 * A client's binding to one of the app's own services: bind(context) starts the service (createServiceIntent,
 * so it outlives the binding) and binds to it (createBindIntent); once it is connected getService() gives
 * it, onServiceConnected() runs (onStart() and flushPending()); unbind() (or the service going away) runs
 * onServiceDisconnecting() (onStop()) and tells the listener onUnbound(). The service returns a LocalBinder from its onBind.
 */
public abstract class ServiceBinder<S extends Service> {

    public interface ServiceBinderListener {
        default void onConnected() {
        }

        default void onUnbound() {
        }
    }

    /** What a bindable service returns from onBind: it hands the service itself to the client. */
    public static class LocalBinder<S extends Service> extends Binder {
        private final S service;

        public LocalBinder(S service) {
            this.service = service;
        }

        public S getService() {
            return service;
        }
    }

    private final ServiceBinderListener listener;
    private Context context;
    private S service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof LocalBinder)) {
                // no binder of this process's own service: nothing to connect to
                return;
            }
            service = ((LocalBinder<S>) binder).getService();
            ServiceBinder.this.onServiceConnected();
            if (listener != null) {
                listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onServiceDisconnecting();
            service = null;
            if (listener != null) {
                listener.onUnbound();
            }
        }
    };

    protected ServiceBinder(ServiceBinderListener listener) {
        this.listener = listener;
    }

    protected abstract Intent createBindIntent();

    /** The intent that starts the service before binding; null: the service lives only while bound. */
    protected Intent createServiceIntent() {
        return null;
    }

    /** The intent that starts the service before binding: createServiceIntent(). */
    protected Intent createStartIntent() {
        return createServiceIntent();
    }

    /** bind() asked for the service. */
    protected void onBind() {
    }

    /** unbind() let the service go. */
    protected void onUnbind() {
    }

    /** The service is connected (getService() gives it): onStart(), then what was asked for meanwhile. */
    protected void onServiceConnected() {
        onStart();
        flushPending();
    }

    /** The service goes (unbound, or gone) while getService() still gives it: onStop(). */
    protected void onServiceDisconnecting() {
        onStop();
    }

    /** The service is connected (getService() gives it). */
    protected void onStart() {
    }

    /** The service goes: unbound, or gone. */
    protected void onStop() {
    }

    /** Hands the service what was asked for while it was not connected yet. */
    protected void flushPending() {
    }

    protected final Context getContext() {
        return context;
    }

    /** The connected service, or null. */
    protected final S getService() {
        return service;
    }

    public final boolean isBound() {
        return bound;
    }

    public final void bind(Context context) {
        this.context = context.getApplicationContext();
        Intent start = createStartIntent();
        if (start != null) {
            this.context.startService(start);
        }
        bound = this.context.bindService(createBindIntent(), connection, Context.BIND_AUTO_CREATE);
        onBind();
    }

    public final void unbind() {
        if (!bound) {
            return;
        }
        bound = false;
        if (service != null) {
            onServiceDisconnecting();
            service = null;
        }
        context.unbindService(connection);
        onUnbind();
        if (listener != null) {
            listener.onUnbound();
        }
    }
}

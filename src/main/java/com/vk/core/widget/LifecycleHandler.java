/*
 * Gives an activity one fragment without a view, found by tag, that passes the activity's start,
 * resume, pause, stop, destroy and configuration callbacks on to registered listeners. Listeners
 * are added to and removed from the instance that install returns. Activity results are routed by
 * request code. Each code is first tied to a listener id, and its result goes once, only to
 * listeners with that id. After destroy the list is emptied, so uninstall can then take the
 * fragment out.
 */
package com.vk.core.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * A fragment without a view that an activity carries: it tells {@link LifecycleListener}s of the
 * activity's resume, pause and end, and routes activity results to the listener that asked for them.
 */
public final class LifecycleHandler extends Fragment {

    /**
     * The fragment manager tag that install uses to look the handler up.
     */
    private static final String TAG = "LifecycleHandler";

    /**
     * Registered listeners in the order they were added, each at most once as judged by equals.
     */
    private final ArrayList<LifecycleListener> listeners = new ArrayList<>();
    /**
     * Maps a request code to a listener id; an entry lasts until its result arrives, and
     * registering the same code again replaces the id.
     */
    private final SparseArray<String> requests = new SparseArray<>();

    /** The activity's handler; installed on first use. */
    public static LifecycleHandler install(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        LifecycleHandler handler = (LifecycleHandler) fm.findFragmentByTag(TAG);
        if (handler == null) {
            handler = new LifecycleHandler();
            // State loss is allowed so install also works after the activity has saved its state;
            // the add is only queued here.
            fm.beginTransaction().add(handler, TAG).commitAllowingStateLoss();
            try {
                // Runs the queued add now, so the next install finds the fragment by tag instead
                // of adding another.
                fm.executePendingTransactions();
            } catch (IllegalStateException inTransaction) {
                // asked for while the fragment manager runs a transaction (a screen building its views): added with it
            }
        }
        return handler;
    }

    public static LifecycleHandler get(Activity activity) {
        return install(activity);
    }

    public static LifecycleHandler forActivity(Activity activity) {
        return install(activity);
    }

    public static LifecycleHandler from(Activity activity) {
        return install(activity);
    }

    /** Takes the handler out of the activity once no listener is left on it. */
    public static void uninstall(Activity activity, LifecycleHandler handler) {
        // Only a handler that has no listeners and is still attached is removed; after onDestroy
        // the list is already empty.
        if (handler.listeners.isEmpty() && handler.isAdded()) {
            activity.getFragmentManager().beginTransaction().remove(handler).commitAllowingStateLoss();
        }
    }

    public void addListener(LifecycleListener listener) {
        // Duplicates are ignored, so a listener added twice still gets each callback once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void register(LifecycleListener listener) {
        addListener(listener);
    }

    public void removeListener(LifecycleListener listener) {
        listeners.remove(listener);
    }

    public void unregister(LifecycleListener listener) {
        removeListener(listener);
    }

    /** The result of requestCode goes to the listener with that id. */
    public void registerRequest(String id, int requestCode) {
        requests.put(requestCode, id);
    }

    public void startActivityForResult(String id, Intent intent, int requestCode) {
        // The code is mapped before starting so the result can be routed when it comes back.
        registerRequest(id, requestCode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String id = requests.get(requestCode);
        // Results for codes never registered, or already delivered, are dropped.
        if (id == null) {
            return;
        }
        // Removing the entry means each registered code is delivered at most once.
        requests.remove(requestCode);
        // A copy is walked here and in every callback, so a listener may add or remove listeners
        // from inside its own callback.
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            if (id.equals(listener.getId())) {
                listener.onActivityResult(id, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            // Only listeners that are ConfigurationHandlers hear configuration changes; the others
            // are skipped.
            if (listener instanceof ConfigurationHandler) {
                ((ConfigurationHandler) listener).onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onActivityResumed(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onActivityStarted(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onActivityStopped(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onActivityPaused(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onActivityDestroyed(getActivity());
        }
        // Emptied after the destroy callbacks, so no listener is kept past the activity and
        // uninstall may then take the handler out.
        listeners.clear();
    }
}

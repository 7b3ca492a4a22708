/*
 * Keeps a static list of weakly held image views and, when asked, refreshes each view still alive
 * on the main thread after a one-second delay, then empties the list.
 */
package com.vk.imageloader;

import android.os.Handler;
import android.os.Looper;

import com.vk.imageloader.view.VKImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class ImageViewRegistry {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak references, so being registered does not by itself keep a view alive.
     */
    private static final ArrayList<WeakReference<VKImageView>> registeredViews = new ArrayList<>();

    public static void register(VKImageView view) {
        boolean exists = false;
        // Duplicates are detected by identity, so a view is listed only once.
        for(int i = 0; i < registeredViews.size(); ++i) {
            if(registeredViews.get(i).get() == view) {
                exists = true;
                break;
            }
        }

        if(!exists) {
            registeredViews.add(new WeakReference<>(view));
        }

        // drop references to views that were already collected
        removeCleared();
    }

    public static void scheduleRefresh() {
        // refresh every registered view after a delay, then forget them
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < registeredViews.size(); ++i) {
                    VKImageView view = registeredViews.get(i).get();
                    if(view != null) {
                        view.refresh();
                    }
                }
                // Views registered before this runs are refreshed too. Clearing means a view must
                // register again to be refreshed by a later call, and a second pending run finds
                // the list empty.
                registeredViews.clear();
            }
        } , 1000);
    }

    private static void removeCleared() {
        Iterator<WeakReference<VKImageView>> iterator = registeredViews.iterator();
        while(iterator.hasNext()) {
            if(iterator.next().get() == null) {
                iterator.remove();
            }
        }
    }
}

/*
 * Keeps one value per Activity in a HashMap and drops each entry when that activity is destroyed.
 * The lifecycle callback object is registered on the application only while the map holds entries:
 * putForActivity registers it on a put that finds the map empty, and onActivityDestroyed
 * unregisters it once the last entry is gone.
 */
package sova.app.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;

public final class ActivityScopedCache<T>
{
    /**
     * The map keeps each activity reachable until its destroy callback removes it; getForActivity
     * returns null for an activity that was never put or was already destroyed.
     */
    private HashMap<Activity, T> valuesByActivity = new HashMap<Activity, T>();

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
    {
        @Override
        public final void onActivityCreated(Activity activity, Bundle state)
        {    	
        }

        @Override
        public final void onActivityStarted(Activity activity)
        {    	
        }

        @Override
        public final void onActivityStopped(Activity activity)
        {    	
        }

        @Override
        public final void onActivityResumed(Activity activity)
        {    	
        }

        @Override
        public final void onActivityPaused(Activity activity)
        {
        }

        @Override
        public final void onActivityDestroyed(Activity activity)
        {
            valuesByActivity.remove(activity);

            // Stop listening once no activity holds a value any more
            if (valuesByActivity.size() == 0)
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle state)
        {
        }
    };

    public final T getForActivity(Activity activity)
    {
        return valuesByActivity.get(activity);
    }

    public final void putForActivity(Activity activity, T value)
    {
        // Size is checked before the put, so only a put into an empty map registers the callbacks,
        // and a second activity finds size 1 and skips it; a null activity never registers.
        if (valuesByActivity.size() == 0 && activity != null)
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);

        valuesByActivity.put(activity, value);
    }
}

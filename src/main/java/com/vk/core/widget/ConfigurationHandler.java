package com.vk.core.widget;

import android.content.res.Configuration;

/**
 * A {@link LifecycleListener} that also hears configuration changes (rotation, resize) of the
 * activity its {@link LifecycleHandler} is installed in.
 */
public abstract class ConfigurationHandler extends LifecycleListener {
    public abstract void onConfigurationChanged(Configuration newConfig);
}

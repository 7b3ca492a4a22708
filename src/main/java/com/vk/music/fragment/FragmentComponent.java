package com.vk.music.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Part of a fragment that supplies a view, follows resume and pause, and keeps its state in a
 * Bundle.
 */
public abstract class FragmentComponent
{
    @NonNull
    abstract View getView();

    abstract void restoreState(@NonNull final Bundle p0);

    abstract void onResume();

    abstract void onPause();

    @NonNull
    abstract Bundle saveState();

    /** The fragment's view goes away; the component may drop what it holds of it. */
    void destroyView() {
    }

    /** The fragment is destroyed for good. */
    void destroy() {
    }
}

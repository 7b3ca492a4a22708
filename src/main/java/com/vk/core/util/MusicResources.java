/*
 * Looks up the music search bar elevation in whole pixels and the music tab text color list from
 * the application context's resources.
 */
package com.vk.core.util;

import android.content.res.ColorStateList;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import sova.x.R;
import sova.x.VKApplication;

public final class MusicResources {

    public static int getMusicSearchBarElevation(@DimenRes int def) {
        return VKApplication.appContext.getResources().getDimensionPixelSize(R.dimen.music_search_bar_elevation);
    }

    @NonNull
    public static ColorStateList getMusicTabTextColors(@ColorRes int def) {
        return ContextCompat.getColorStateList(VKApplication.appContext, R.color.music_tab_text);
    }
}

/*
 * Static slot for a Context, read by ToastUtils; it stays null until assigned.
 */
package com.vk.core.util;

import android.content.Context;

public final class AppContextHolder {

    public static Context appContext;
}

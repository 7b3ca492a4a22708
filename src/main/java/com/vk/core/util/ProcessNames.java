/*
 * Finds this process's name by matching its pid among the running app processes. If the service or
 * the list is missing, or no entry matches, the package name is returned.
 */
package com.vk.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

/** The name of the process the code runs in. */
public final class ProcessNames {

    private ProcessNames() {
    }

    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }
}

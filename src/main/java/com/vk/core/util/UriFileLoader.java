package com.vk.core.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.vk.core.thread.ThreadPools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked item (the data of another app's pick result) into a file of this app: a file:// uri
 * as it is unless it lies in this app's data directory, a content:// one copied into the cache; the
 * callback gets the file, or onError when there is none, it can't be read or it is private, on the
 * main thread.
 */
public final class UriFileLoader {

    public interface Callback {
        void onFileLoaded(File file);

        void onError();
    }

    private UriFileLoader() {
    }

    private static boolean isInDataDir(Activity activity, File file) {
        try {
            String path = file.getCanonicalPath();
            String dir = new File(activity.getApplicationInfo().dataDir).getCanonicalPath();
            return path.equals(dir) || path.startsWith(dir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    public static void load(final Activity activity, final Intent data, final Callback callback) {
        final Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            callback.onError();
            return;
        }
        if ("file".equals(uri.getScheme())) {
            final File picked = new File(uri.getPath());
            if (isInDataDir(activity, picked)) {
                callback.onError();
                return;
            }
            callback.onFileLoaded(picked);
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        ThreadPools.asyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final File file = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis());
                boolean loaded = false;
                try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                    if (in != null) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                        loaded = true;
                    }
                } catch (Exception ignored) {
                }
                final boolean ok = loaded;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            callback.onFileLoaded(file);
                        } else {
                            callback.onError();
                        }
                    }
                });
            }
        });
    }
}

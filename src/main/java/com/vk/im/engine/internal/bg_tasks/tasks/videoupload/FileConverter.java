/*
 * Converts a uri through a UriConverter when the converter supports it, running the conversion as
 * a blocking engine command. Otherwise it returns the uri unchanged.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.videoupload;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.vk.im.engine.EngineApi;
import com.vk.im.engine.commands.CallableCommand;
import com.vk.im.engine.exceptions.ImEngineException;
import com.vk.im.engine.internal.OnChangeListener;
import com.vk.im.engine.internal.futures.ConvertResultHelper;
import com.vk.im.engine.models.UriConverter;

import java.io.File;

final class FileConverter {

    @NonNull
    public static Uri convert(EngineApi api, Uri uri, File cacheDir, UriConverter converter, String commandQualifier,
                              OnChangeListener listener) throws InterruptedException, ImEngineException {
        // When the converter does not support the uri, the cache directory is not checked at all.
        if (converter.supports(uri)) {
            try {
                // These directory checks throw inside the try, so, like any converter failure,
                // they reach the caller wrapped in ImEngineException.
                if (cacheDir == null) {
                    throw new IllegalStateException("Temp directory is null");
                }
                if (!cacheDir.exists()) {
                    throw new IllegalStateException("Temp directory is not exists. Dir: " + cacheDir);
                }
                if (!cacheDir.isDirectory()) {
                    throw new IllegalStateException("Temp directory is not a directory. Dir: " + cacheDir);
                }
                if (!cacheDir.canWrite()) {
                    throw new IllegalStateException("Temp directory is not writable. Dir: " + cacheDir);
                }

                // Run command
                return api.executeBlocking(null, new CallableCommand<Uri>(
                        new FileConvertCallable(uri, cacheDir, converter, listener), commandQualifier));
            } catch (InterruptedException e) {
                // Interruption is caught ahead of the generic catch and rethrown as is, so it is
                // not turned into an ImEngineException.
                throw e;
            } catch (Exception e) {
                throw new ImEngineException("Unable to convert file", e);
            }
        } else {
            return uri;
        }
    }
}

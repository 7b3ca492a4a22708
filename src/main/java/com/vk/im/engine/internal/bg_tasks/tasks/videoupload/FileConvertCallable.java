/*
 * Wraps one call to UriConverter.convert so it can run as a CallableCommand. call returns whatever
 * the converter returns for the uri, the file and the listener.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.videoupload;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.vk.im.engine.internal.OnChangeListener;
import com.vk.im.engine.models.UriConverter;

import java.io.File;
import java.util.concurrent.Callable;

final class FileConvertCallable implements Callable {

    private final Uri uri;

    private final File file;

    private final UriConverter converter;

    private final OnChangeListener listener;

    /**
     * FileConverter passes its cache directory as file.
     */
    public FileConvertCallable(Uri uri, File file, UriConverter converter, OnChangeListener listener) {
        this.uri = uri;
        this.file = file;
        this.converter = converter;
        this.listener = listener;
    }

    @Override
    @NonNull
    public Object call() throws Exception {
        return converter.convert(uri, file, listener);
    }
}

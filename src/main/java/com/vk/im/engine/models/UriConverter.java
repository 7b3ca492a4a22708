/*
 * Declares a converter that checks whether it handles a Uri and then converts the source into a
 * destination file.
 */
package com.vk.im.engine.models;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.exceptions.FileConversionException;
import com.vk.im.engine.internal.OnChangeListener;

import java.io.File;
import java.io.FileNotFoundException;

public interface UriConverter
{
    boolean supports(@NonNull Uri uri);
    /**
     * Returns the Uri of the result; a listener, when given, is passed to the conversion, and
     * failures surface as the checked exceptions declared here.
     */
    @NonNull
    Uri convert(@NonNull Uri sourceUri, @NonNull File dst, @Nullable OnChangeListener onChangeListener)
            throws InterruptedException, FileNotFoundException, FileConversionException;
}

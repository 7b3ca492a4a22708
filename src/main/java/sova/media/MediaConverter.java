package sova.media;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Converts a picked media file (image, video) into a file ready to upload in the given directory.
 */
public interface MediaConverter {
    /** Whether the uri resolves to a file this converter can read. */
    boolean hasFilePath(Uri uri);

    @NonNull
    Uri convert(Uri sourceUri, File fileDirectory, ConversionProgressListener progressListener)
            throws InterruptedException, FileNotFoundException, MediaConverterException;
}

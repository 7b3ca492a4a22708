/*
 * Converts an image from a content or file URI into a JPEG in a given directory, named from the
 * current time in milliseconds. convert reads the image size without decoding pixels and
 * subsamples the decode when the long side exceeds 2500 px. It then rotates by the angle from
 * MediaStore, or else from EXIF, writes at quality 90, and copies a fixed set of EXIF tags when
 * the source has a file path. Failures while querying rotation, reading EXIF or copying tags are
 * logged and leave rotation 0 or the tags absent. Progress is reported only at 0 and 100 of 100.
 */
package sova.x.media.image;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.vk.core.files.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import sova.media.ConversionProgressListener;
import sova.media.MediaConverter;
import sova.media.MediaConverterException;
import sova.app.utils.L;

public class ImageConverter implements MediaConverter {
    private static final String logTag = "a";

    private static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * TAG_ORIENTATION is not in this list, so the output carries no orientation tag that would
     * turn the already-rotated pixels a second time.
     */
    private static final List<String> exifTags = Arrays.asList(
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_DATETIME
    );

    private final Context context;

    public ImageConverter(final Context context) {
        this.context = context;
    }

    @Override
    public final boolean hasFilePath(final Uri uri) {
        // True when the URI resolves to a file path; convert still works without one, but then it
        // skips the EXIF copy and the EXIF rotation lookup.
        return FileUtils.resolveUri(context, uri) != null;
    }

    @Override
    @NonNull
    public final Uri convert(final Uri sourceUri, final File fileDirectory,
                             final ConversionProgressListener progressListener) throws InterruptedException, FileNotFoundException, MediaConverterException {
        if (progressListener != null) {
            progressListener.onProgress(0, 100);
        }

        // Two conversions in the same millisecond into one directory get the same name, and the
        // second overwrites the first.
        final String fileName = String.format(Locale.US, "im-upload-image-%d.jpg", System.currentTimeMillis());
        final File outputFile = new File(fileDirectory, fileName);

        // Null when the URI has no file path; in that case no EXIF tags are copied.
        final String inputFile = FileUtils.resolveUri(context, sourceUri);

        FileOutputStream outputStream = null;
        AssetFileDescriptor assetFileDescriptor = null;

        try {
            assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(sourceUri, "r");
            if (assetFileDescriptor == null) {
                throw new FileNotFoundException("Cannot open uri: " + sourceUri);
            }
            //noinspection ConstantConditions
            if (assetFileDescriptor.getLength() == AssetFileDescriptor.UNKNOWN_LENGTH || assetFileDescriptor.getLength() <= 0) {
                throw new MediaConverterException("Incorrect fileSize: " + assetFileDescriptor.getLength());
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // size check and the choice of scale cost no bitmap memory.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, bounds);

            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new MediaConverterException("Unable to decode image (width or height is less or equal than 0): " + bounds.outWidth + "x" + bounds.outHeight);
            }

            final int width = bounds.outWidth;
            final int height = bounds.outHeight;
            // A square image counts as landscape; either way the side compared with 2500 is the
            // longer one.
            final boolean isPortrait = width < height;
            Bitmap bitmap;
            // Example: 6000x4000 is landscape with long side 6000, scale 2.4 and inSampleSize 2,
            // giving about 3000x2000. BitmapFactory rounds the sample size down to a power of two,
            // so 8000 (scale 3.2, size 3) is also halved, and the result can stay above 2500.
            if (!isPortrait && width > 2500 || isPortrait && height > 2500) {
                final float photoW = !isPortrait ? width : height;
                final float scaleFactor = photoW / 2500;
                final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = (int) Math.floor(scaleFactor);
                bitmap = BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, bmOptions);
            } else {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, bmOptions);
            }

            if (bitmap == null) {
                throw new MediaConverterException("Unable to decode image: " + sourceUri);
            }

            final int rotateDegrees = getRotation(sourceUri);
            Bitmap result = bitmap;
            // The rotated copy replaces the decoded bitmap, which is recycled at once to lower
            // peak memory; with no rotation, the decoded bitmap itself is compressed.
            if (rotateDegrees != 0) {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotateDegrees);
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                bitmap.recycle();
            }

            outputStream = new FileOutputStream(outputFile);
            result.compress(compressFormat, 90, outputStream);
            result.recycle();

            if (inputFile != null) {
                copyExifInfo(inputFile, outputFile.getAbsolutePath());
            }
        } finally {
            // Both handles are closed whatever happened; close failures are logged and not thrown,
            // so they never hide an exception from the body.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    L.d(logTag, "Unable to close FileOutputStream", e);
                }
            }
            if (assetFileDescriptor != null) {
                try {
                    assetFileDescriptor.close();
                } catch (IOException e) {
                    L.d(logTag, "Unable to close AssetFileDescriptor", e);
                }
            }
        }

        if (progressListener != null) {
            progressListener.onProgress(100, 100);
        }

        return Uri.parse("file://" + outputFile.getAbsolutePath());
    }

    /**
     * Returns degrees from the MediaStore ORIENTATION column for content URIs, and falls back to
     * EXIF only when that gives 0 or fails.
     */
    private int getRotation(final Uri uri) {
        int rotate = 0;

        if (uri.getScheme().equalsIgnoreCase("content")) {
            Cursor cursor = null;
            try {
                String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};

                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    rotate = cursor.getInt(0);
                }
            } catch (Exception e) {
                L.d(logTag, "Unable to request rotation via getContentResolver", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // A stored 0 can't be told apart from a failed query, so both fall through to EXIF.
        if (rotate == 0) {
            String filePath = FileUtils.resolveUri(context, uri);
            if (filePath != null) {
                try {
                    final ExifInterface exif = new ExifInterface(filePath);

                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    // Mirrored and transposed orientations match no branch and give 0, so such
                    // images are written without any turn or flip.
                    if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                        rotate = 0;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        rotate = 180;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        rotate = 90;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotate = 270;
                    }
                } catch (Exception e) {
                    L.d(logTag, "Unable to get orientation from exif. Possibly, not a jpeg-file: %s", e);
                }
            }
        }

        return rotate;
    }

    /**
     * Copies each listed tag that the source has; tags missing from the source stay unset, and any
     * failure is logged and leaves the output without the copied tags.
     */
    private static void copyExifInfo(final String inputFileName, final String resultFileName) {
        try {
            final ExifInterface exifInput = new ExifInterface(inputFileName);
            final ExifInterface exifOut = new ExifInterface(resultFileName);

            for (String exifTag : exifTags) {
                if (exifInput.getAttribute(exifTag) != null) {
                    exifOut.setAttribute(exifTag, exifInput.getAttribute(exifTag));
                }
            }
            exifOut.saveAttributes();
        } catch (Exception e) {
            L.d(logTag, "Unable to copy EXIF info. Possibly, not a jpeg-file.", e);
        }
    }
}

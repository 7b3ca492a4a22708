/*
 * The engine asks supports first, then convert. A bounds-only decode checks that the source is an
 * image and gives its size. A second decode reads it subsampled by a power of two, a final scale
 * brings the longer side to the limit, and the JPEG goes to dst or to a new file in it.
 */
package sova.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.exceptions.FileConversionException;
import com.vk.im.engine.internal.OnChangeListener;
import com.vk.im.engine.models.UriConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shrinks a photo attachment before it is uploaded: the longer side is brought down to at most
 * MAX_SIDE pixels and the picture is written as a JPEG.
 */
public final class PhotoAttachConverter implements UriConverter {
    private static final int MAX_SIDE = 2560;
    private static final int QUALITY = 90;

    private final Context context;

    public PhotoAttachConverter(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean supports(@NonNull Uri uri) {
        // The resolver's MIME type decides first; GIF is left out, so an animated picture is not
        // turned into a still JPEG.
        String type = context.getContentResolver().getType(uri);
        if (type != null) {
            return type.startsWith("image/") && !type.equals("image/gif");
        }
        // Without a type only the path's extension decides, and a URI without a path is refused.
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".webp");
    }

    @NonNull
    @Override
    public Uri convert(@NonNull Uri sourceUri, @NonNull File dst, @Nullable OnChangeListener onChangeListener)
            throws InterruptedException, FileNotFoundException, FileConversionException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
        // outHeight, which stay -1 for data that is not an image.
        bounds.inJustDecodeBounds = true;
        decode(sourceUri, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new FileConversionException(new IllegalArgumentException("Not an image: " + sourceUri));
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Example: a 6000x4000 photo gets inSampleSize 2, because 6000/4 = 1500 falls below 2560.
        // It decodes at 3000x2000 and is then scaled to 2560x1707.
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        // Decodes at the largest power-of-two reduction that still keeps MAX_SIDE pixels.
        while (side / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(sourceUri, options);
        if (bitmap == null) {
            throw new FileConversionException(new IllegalArgumentException("Can't decode " + sourceUri));
        }
        // Checked after the costly decode; Thread.interrupted also clears the flag.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > MAX_SIDE) {
            float scale = MAX_SIDE / (float) longer;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            // createScaledBitmap can hand back the same bitmap when the size is unchanged, so the
            // original is recycled only when a distinct one was made.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        // A directory gets a new timestamped file inside it; any other dst is written to as the
        // target file itself.
        File out = dst.isDirectory() ? new File(dst, "photo_" + System.currentTimeMillis() + ".jpg") : dst;
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os);
        } catch (IOException e) {
            throw new FileConversionException(e);
        } finally {
            // The bitmap is recycled whether or not writing succeeds.
            bitmap.recycle();
        }
        if (onChangeListener != null) {
            // Progress is reported just once, as complete, after the file is written.
            onChangeListener.onProgress(100, 100);
        }
        return Uri.fromFile(out);
    }

    @Nullable
    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(is, null, options);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            return null;
        }
    }
}

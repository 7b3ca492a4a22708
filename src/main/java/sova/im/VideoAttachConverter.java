/*
 * Lets the IM engine compress video attachments before upload by wrapping a VideoMediaConverter
 * that uses default encoder settings. supports decides on each call from a preference and the
 * converter's path check. convert turns the converter's progress into percent and falls back to
 * the source URI when conversion fails.
 */
package sova.im;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.vk.core.files.FileUtils;
import com.vk.im.engine.exceptions.FileConversionException;
import com.vk.im.engine.internal.OnChangeListener;
import com.vk.im.engine.models.UriConverter;

import java.io.File;
import java.io.FileNotFoundException;

import sova.media.ConversionProgressListener;
import sova.media.MediaConverter;
import sova.media.MediaConverterException;
import sova.x.media.video.VideoEncoderSettings;
import sova.x.media.video.VideoMediaConverter;

public final class VideoAttachConverter implements UriConverter {
    private final Context context;
    private final MediaConverter videoConverter;

    public VideoAttachConverter(Context context) {
        this.context = context;
        this.videoConverter = new VideoMediaConverter(context, VideoEncoderSettings.DEFAULT);
    }

    @Override
    public final boolean supports(Uri srcUri) {
        // Read on every call, so a settings change applies to the next attachment. A missing key
        // counts as enabled.
        boolean compressEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("compressVideos", true);
        boolean supportsMedia = videoConverter.hasFilePath(srcUri);
        return compressEnabled && supportsMedia;
    }

    @Override
    @NonNull
    public final Uri convert(Uri srcUri, File targetDir, final OnChangeListener listener) throws InterruptedException, FileNotFoundException, FileConversionException {
        final ConversionProgressListener conversionListener;
        if (listener == null) {
            conversionListener = null;
        } else {
            conversionListener = new ConversionProgressListener() {
                @Override
                public final void onProgress(int aProgress, int aProgressMax) {
                    // Scaled in long to avoid int overflow: 50 of 200 gives 100*50/200 = 25,
                    // reported out of 100. A non-positive maximum reports 0.
                    listener.onProgress(aProgressMax > 0 ? (int) (100L * aProgress / aProgressMax) : 0, 100);
                }
            };
        }
        try {
            return videoConverter.convert(srcUri, targetDir, conversionListener);
        } catch (MediaConverterException error) {
            // Fall back to the original file if it still resolves
            if (FileUtils.resolveUri(context, srcUri) == null) {
                // Conversion failed and the source no longer resolves, so there is nothing to
                // send.
                throw new FileNotFoundException();
            }
            return srcUri;
        }
    }
}

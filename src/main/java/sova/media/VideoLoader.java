/*
 * Fetches a video by owner, id and access key, then either shows a toast saying why it can't be
 * opened or hands it to the factory.
 */
package sova.media;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.vk.core.util.ToastUtils;
import com.vk.video.ApiErrorObserver;

import sova.x.R;
import sova.api.VideoFile;
import sova.api.video.VideoGetById;
import sova.x.functions.ViewFactory;

public final class VideoLoader {

    public static ApiErrorObserver<VideoFile> loadVideo(final Context context, int ownerId, int id, String accessKey, @NonNull final ViewFactory<Void, VideoFile> factory) {
        return new VideoGetById(ownerId, id, accessKey).toUiObservable().subscribeWith(new ApiErrorObserver<VideoFile>(context) {
            @Override
            public void onSuccess(VideoFile videoFile) {
                // Checks run in order and the first match wins: missing video, processing with no
                // player URL, restricted content, then blocked. Only a video passing all four
                // reaches the factory; a processing video that already has a playerUrl passes the
                // second check.
                if (videoFile == null) {
                    Toast.makeText(context, R.string.post_not_found, Toast.LENGTH_SHORT).show();
                } else if (videoFile.processing && TextUtils.isEmpty(videoFile.playerUrl)) {
                    ToastUtils.showToast(MediaHelper.errorMessageRes(4));
                } else if (videoFile.contentRestricted) {
                    ToastUtils.showToast(MediaHelper.errorMessageRes(6));
                } else if(videoFile.isBlocked()) {
                    ToastUtils.showToast(MediaHelper.errorMessageRes(7));
                } else {
                    factory.create(videoFile);
                }
            }
        });
    }

}

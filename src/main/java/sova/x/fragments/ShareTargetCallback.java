/*
 * Receives the photos prepared for a share and sends them to the target named by val$target.
 * "wall" posts the text and all photos via shareToWall; "im" sends the text with the first photo
 * via shareToIm. Any other target, or an API error, ends in onShareResult("fail").
 */
package sova.x.fragments;

import com.vk.dto.photo.Photo;

import java.util.ArrayList;

import sova.api.ApiCallback2;
import sova.api.ApiRequest2.ApiError;
import sova.app.utils.L;

final class ShareTargetCallback extends ApiCallback2 {
    final String val$finalMessage;
    final String val$target;
    final String val$text;
    final HtmlGameFragment this$0;

    ShareTargetCallback(HtmlGameFragment htmlGameFragment, String str, String str2, String str3) {
        this.this$0 = htmlGameFragment;
        this.val$target = str;
        this.val$text = str2;
        this.val$finalMessage = str3;
    }

    @Override
    public final void onResult(Object result) {
        ArrayList photos = (ArrayList) result;
        // When the fragment is detached, the result is dropped and no share result is reported.
        if (this.this$0.getActivity() != null) {
            int i;
            String str = this.val$target;
            // Each case compares the hash first and then the exact string. A matching hash with
            // different text falls through to the next case and finally to -1.
            switch (str.hashCode()) {
                case 3364:
                    if (str.equals("im")) {
                        i = 1;
                        break;
                    }
                case 3641802:
                    if (str.equals("wall")) {
                        i = 0;
                        break;
                    }
                default:
                    i = -1;
                    break;
            }
            switch (i) {
                case 0:
                    this.this$0.shareToWall(this.val$text, photos, this.val$finalMessage);
                    return;
                case 1:
                    // Only the first photo is sent to a message.
                    this.this$0.shareToIm(this.val$text, (Photo) photos.get(0));
                    return;
                default:
                    L.d("vk", "Unknown share target " + this.val$target);
                    this.this$0.onShareResult("fail");
                    return;
            }
        }
    }

    @Override
    public final void onError(ApiError error) {
        super.onError(error);
        this.this$0.onShareResult("fail");
    }
}

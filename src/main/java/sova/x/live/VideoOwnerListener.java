/*
 * Callback that receives a changed VideoOwner.
 */
package sova.x.live;

import sova.x.api.models.VideoOwner;

public interface VideoOwnerListener {
    void onVideoOwnerChanged(VideoOwner owner);
}

/*
 * Calls video.liveSubscribe or video.liveUnsubscribe, chosen by the flag, for the given owner.
 */
package sova.api.video;

import sova.api.ApiRequest;

public final class LiveSubscribeRequest extends ApiRequest {

    public LiveSubscribeRequest(int ownerId, boolean willSubscribe){
        super(willSubscribe ? "video.liveSubscribe" : "video.liveUnsubscribe");
        param("owner_id", ownerId);
    }
}

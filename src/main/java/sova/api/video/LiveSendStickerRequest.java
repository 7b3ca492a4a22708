/*
 * Posts a sticker to a live video through video.liveSendSticker, identified by owner, video and
 * sticker ids.
 */
package sova.api.video;

import org.json.JSONObject;

import sova.api.ApiRequest;

public final class LiveSendStickerRequest extends ApiRequest {

    /**
     * Both parse hooks return true without reading the reply, so the reply body never changes the
     * result.
     */
    @Override
    public final Boolean parseBoolean(JSONObject json){
        return true;
    }
    public LiveSendStickerRequest(int ownerId, int videoId, int stickerId){
        super("video.liveSendSticker");
        param("owner_id",ownerId);
        param("video_id",videoId);
        param("sticker_id",stickerId);
    }

    @Override
    public final Object parseResponse(JSONObject resp) throws Exception {
        return true;
    }
}

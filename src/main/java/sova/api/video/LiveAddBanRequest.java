/*
 * Sends the given owner ids to video.liveAddBan as one comma-separated owners_ids parameter, so
 * [5, -7] becomes "5,-7".
 */
package sova.api.video;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

import sova.api.ApiRequest;

public final class LiveAddBanRequest extends ApiRequest {

    /**
     * Both parse hooks return true without reading the reply, so the reply body never changes the
     * result.
     */
    @Override
    public final Boolean parseBoolean(JSONObject json){
        return true;
    }

    public LiveAddBanRequest(List<Integer> owners){
        super("video.liveAddBan");
        param("owners_ids", TextUtils.join(",",  owners));
    }

    @Override
    public final Object parseResponse(JSONObject resp) throws Exception {
        return true;
    }
}

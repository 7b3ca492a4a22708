package sova.x.api.masks;

import org.json.JSONObject;

import io.reactivex.functions.Consumer;
import sova.api.ApiRequest2;
import sova.app.utils.L;

/**
 * masks.getModel: the face model archive the mask engine of the given version needs (its url and
 * version).
 */
public final class MasksGetModel extends ApiRequest2<MasksGetModel.MasksGetModelResponse> {

    /** Logs which model the API offered before it is downloaded. */
    public static final Consumer<MasksGetModelResponse> RESPONSE_CONSUMER = new Consumer<MasksGetModelResponse>() {
        @Override
        public void accept(MasksGetModelResponse response) {
            L.d("masks model " + response.version + ": " + response.url);
        }
    };

    public MasksGetModel(int engineVersion) {
        super("masks.getModel");
        param("version", engineVersion);
    }

    @Override
    public Object parseResponse(JSONObject json) throws Exception {
        JSONObject r = json.getJSONObject("response");
        return new MasksGetModelResponse(r.optInt("version"), r.optString("url", null));
    }

    public static final class MasksGetModelResponse {
        public final int version;
        public final String url;

        public MasksGetModelResponse(int version, String url) {
            this.version = version;
            this.url = url;
        }
    }
}

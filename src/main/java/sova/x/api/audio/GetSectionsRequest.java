package sova.x.api.audio;

import com.vk.music.dto.Section;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.data.VKList;

/**
 * The sections of the recommended music (audio.getSections): each with its title, type and first tracks.
 */
public final class GetSectionsRequest extends ApiRequest2<VKList<Section>> {

    public GetSectionsRequest() {
        super("audio.getSections");
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        return new VKList<>(response.getJSONObject("response"), Section::new);
    }
}

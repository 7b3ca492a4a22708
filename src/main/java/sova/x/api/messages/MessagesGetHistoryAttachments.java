package sova.x.api.messages;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import com.vk.dto.photo.Photo;
import sova.api.ApiRequest2;
import sova.api.Document;
import sova.api.VideoFile;
import sova.x.data.ResponseParser;
import sova.x.data.VKList;

/**
 * messages.getHistoryAttachments of a conversation: a page of its photos, videos, documents or links (the
 * kind follows the item class), parsed with the given parser; the answer's next_from continues it.
 */
public final class MessagesGetHistoryAttachments {

    private MessagesGetHistoryAttachments() {
    }

    public static <T> ApiRequest2<VKList<T>> create(Class<T> cls, final ResponseParser<T> parser, int peerId, String nextFrom, int count) {
        final String type = cls == Photo.class ? "photo" : cls == VideoFile.class ? "video" : cls == Document.class ? "doc" : "link";
        ApiRequest2<VKList<T>> r = new ApiRequest2<VKList<T>>("messages.getHistoryAttachments") {
            @Override
            public Object parseResponse(JSONObject json) throws Exception {
                JSONObject response = json.getJSONObject("response");
                VKList<T> list = new VKList<>();
                JSONArray items = response.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject attachment = items.getJSONObject(i).optJSONObject("attachment");
                    JSONObject o = attachment != null ? attachment.optJSONObject(type) : null;
                    T item = o != null ? parser.parse(o) : null;
                    if (item != null) list.add(item);
                }
                list.setNextFrom(response.optString("next_from", null));
                list.setHasMore(list.getNextFrom() != null && list.getNextFrom().length() > 0);
                return list;
            }
        };
        r.param("peer_id", peerId);
        r.param("media_type", type);
        r.param("start_from", nextFrom);
        r.param("count", count);
        return r;
    }

    /** Where the next page starts; null when the list was the last page (or is no page of this request). */
    public static String getNextFrom(List<?> items) {
        return items instanceof VKList ? ((VKList<?>) items).getNextFrom() : null;
    }
}

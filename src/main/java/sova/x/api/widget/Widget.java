package sova.x.api.widget;

import com.vk.core.serialize.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A community's widget on its profile (the "widget" of its fields): a block of one kind under a title, with an
 * optional counter beside the title ("title_counter") and a "more" button ("more", "more_url"). The block's own
 * content is in "data"; fromJson makes the kind that "type" names.
 */
public class Widget extends Serializer.StreamParcelableAdapter {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_LIST = 2;
    public static final int TYPE_TABLE = 3;
    public static final int TYPE_TILES = 4;
    public static final int TYPE_COVER_LIST = 5;
    public static final int TYPE_DONATION = 6;
    public static final int TYPE_MATCH = 7;
    public static final int TYPE_MATCHES = 8;
    private static final String[] TYPES = {"text", "list", "table", "tiles", "cover_list", "donation", "match", "matches"};

    private final int type;
    private final String title;
    private final String titleUrl;
    private final String buttonText;
    private final String buttonUrl;
    private final Integer count;

    public Widget(JSONObject json) {
        type = typeOf(json.optString("type"));
        title = json.optString("title");
        titleUrl = json.optString("title_url", null);
        buttonText = json.optString("more", null);
        buttonUrl = json.optString("more_url", null);
        count = json.has("title_counter") ? json.optInt("title_counter") : null;
    }

    public Widget(Serializer s) {
        type = s.readInt();
        title = s.readString();
        titleUrl = s.readString();
        buttonText = s.readString();
        buttonUrl = s.readString();
        count = s.readBoolean() ? s.readInt() : null;
    }

    /** The widget of the JSON's kind; null for none or a kind the app does not show. */
    public static Widget fromJson(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        switch (typeOf(json.optString("type"))) {
            case TYPE_TEXT:
                return new WidgetText(json);
            case TYPE_LIST:
                return new WidgetList(json);
            case TYPE_TABLE:
                return new WidgetTable(json);
            case TYPE_TILES:
                return new WidgetTiles(json);
            case TYPE_COVER_LIST:
                return new WidgetCoverList(json);
            case TYPE_DONATION:
                return new WidgetDonation(json);
            case TYPE_MATCH:
                return new WidgetMatch(json);
            case TYPE_MATCHES:
                return new WidgetMatches(json);
            default:
                return null;
        }
    }

    private static int typeOf(String name) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleUrl() {
        return titleUrl;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getButtonUrl() {
        return buttonUrl;
    }

    /** The counter beside the title, or null for none. */
    public Integer getCount() {
        return count;
    }

    /** Writes the fields every widget has (a kind writes its own after them). */
    public void writeToParcel(Serializer s) {
        s.writeInt(type);
        s.writeString(title);
        s.writeString(titleUrl);
        s.writeString(buttonText);
        s.writeString(buttonUrl);
        s.writeBoolean(count != null);
        if (count != null) {
            s.writeInt(count);
        }
    }

    @Override
    public void serializeTo(Serializer s) {
        writeToParcel(s);
    }
}

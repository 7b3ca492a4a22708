package sova.x.api.widget;

import org.json.JSONException;
import org.json.JSONObject;

/** A single match widget ("data": {"match": {...}, "branding": {...}}). */
public final class WidgetMatch extends Widget {
    private final Match match;
    private final WidgetBranding branding;

    public WidgetMatch(JSONObject json) throws JSONException {
        super(json);
        JSONObject data = json.getJSONObject("data");
        match = new Match(data.getJSONObject("match"));
        branding = WidgetBranding.fromJson(data.optJSONObject("branding"));
    }

    public Match getMatch() {
        return match;
    }

    /** The sponsor's line under the match, or null. */
    public WidgetBranding getBranding() {
        return branding;
    }
}

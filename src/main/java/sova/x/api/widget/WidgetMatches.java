/*
 * Reads a matches widget: the shared header through Widget, then each object in data.matches as a
 * Match, then the optional branding. A missing "matches" array leaves the list empty, but a match
 * without a team throws JSONException and fails the whole widget.
 */
package sova.x.api.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A matches widget ("data": {"matches": [...], "branding": {...}}): one row a match. */
public final class WidgetMatches extends Widget {
    private final List<Match> matches = new ArrayList<>();
    private final WidgetBranding branding;

    public WidgetMatches(JSONObject json) throws JSONException {
        super(json);
        JSONObject data = json.getJSONObject("data");
        JSONArray list = data.optJSONArray("matches");
        for (int i = 0; list != null && i < list.length(); i++) {
            matches.add(new Match(list.getJSONObject(i)));
        }
        branding = WidgetBranding.fromJson(data.optJSONObject("branding"));
    }

    public List<Match> getMatches() {
        return matches;
    }

    /** The sponsor's line under the matches, or null. */
    public WidgetBranding getBranding() {
        return branding;
    }
}

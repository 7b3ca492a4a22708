/*
 * Requests the account's privacy settings and builds one PrivacyCategory per listed section, in
 * the answer's order. Settings are attached in a second pass, after all sections are read, so a
 * setting whose section was skipped or never listed is dropped.
 */
package sova.x.api.account;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.api.ApiRequest2;
import sova.x.data.PrivacyCategory;
import sova.x.data.PrivacySetting;

/**
 * The user's privacy settings grouped by section: {"response": {"sections": [{"name", "title"}], "settings": [{"key",
 * "title", "section", "value": {"category"}, "supported_categories": [...]}]}}. Without withStories the "stories" section
 * (for a user who cannot post stories) is left out.
 */
public class GetPrivacySettings extends ApiRequest2<ArrayList<PrivacyCategory>> {

    /**
     * Read only while parsing, to decide whether the "stories" section gets a category.
     */
    private final boolean withStories;

    public GetPrivacySettings(boolean withStories) {
        super("account.getPrivacySettings");
        this.withStories = withStories;
    }

    @Override
    public Object parseResponse(JSONObject json) throws Exception {
        JSONObject r = json.getJSONObject("response");
        ArrayList<PrivacyCategory> categories = new ArrayList<>();
        JSONArray sections = r.optJSONArray("sections");
        // A missing "sections" array gives an empty list, and then no setting is kept either.
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject s = sections.getJSONObject(i);
            if (!withStories && "stories".equals(s.optString("name"))) {
                continue;
            }
            PrivacyCategory c = new PrivacyCategory();
            c.id = s.optString("name");
            c.title = s.optString("title");
            categories.add(c);
        }
        JSONArray settings = r.optJSONArray("settings");
        for (int i = 0; settings != null && i < settings.length(); i++) {
            JSONObject s = settings.getJSONObject(i);
            // Each setting is checked against every category, so if two sections share a name, the
            // setting is added to both.
            for (PrivacyCategory c : categories) {
                if (c.id.equals(s.optString("section"))) {
                    c.settings.add(parseSetting(s));
                }
            }
        }
        return categories;
    }

    private static PrivacySetting parseSetting(JSONObject s) {
        PrivacySetting p = new PrivacySetting();
        p.key = s.optString("key");
        p.title = s.optString("title");
        JSONObject value = s.optJSONObject("value");
        // Only the value's single "category" becomes a rule, with null as its second argument; a
        // value without a category leaves the rules empty.
        if (value != null && value.has("category")) {
            p.rules.add(new PrivacySetting.PrivacyRule(value.optString("category"), null));
        }
        // Supported categories are copied in the answer's order, each read with optString.
        JSONArray supported = s.optJSONArray("supported_categories");
        for (int i = 0; supported != null && i < supported.length(); i++) {
            p.supportedValues.add(supported.optString(i));
        }
        return p;
    }
}

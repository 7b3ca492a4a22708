package sova.x.data;

import org.json.JSONObject;

/**
 * A wiki page of an owner: its id and title.
 */
public class Wiki {
    public int id;
    public String title;

    public Wiki(JSONObject o) {
        id = o.optInt("id");
        title = o.optString("title");
    }
}

/*
 * Pages through money transfers. The constructor sets the offset, the count and the profile
 * fields. parseResponse first maps the returned profiles by uid, then gives each transfer the
 * profile whose uid equals its peer id. GetTransfer reuses this parser to read a single transfer.
 */
package sova.x.api.money;

import android.util.SparseArray;

import com.vk.dto.money.MoneyTransfer;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.UserProfile;
import sova.x.data.VKList;

/**
 * The user's money transfers, newest first (money.getTransfers), each with the profile of the user on
 * the other side.
 */
public class GetTransfers extends ApiRequest2<VKList<MoneyTransfer>> {

    public GetTransfers(int offset, int count) {
        super("money.getTransfers");
        param("offset", offset).param("count", count);
        param("extended", 1);
        param("fields", "photo_100,first_name_gen,last_name_gen,first_name_dat,last_name_dat");
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        JSONObject r = response.getJSONObject("response");
        // Filled before the items loop because each transfer looks its peer up here; a peer
        // without a profile gets null.
        SparseArray<UserProfile> users = new SparseArray<>();
        JSONArray profiles = r.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            UserProfile p = new UserProfile(profiles.getJSONObject(i));
            users.put(p.uid, p);
        }
        JSONArray items = r.optJSONArray("items");
        VKList<MoneyTransfer> list = new VKList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            MoneyTransfer t = new MoneyTransfer(items.getJSONObject(i));
            t.setUser(users.get(t.getPeerId()));
            list.add(t);
        }
        // Without a count in the answer, the total falls back to the number of items parsed: for
        // example, 20 items and no count give 20.
        list.setTotal(r.optInt("count", list.size()));
        return list;
    }
}

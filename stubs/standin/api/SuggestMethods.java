/*
 * Part of the web API stand-in (ApiStandIn): the methods of the friend suggestions: the people near a place.
 */
package standin.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SuggestMethods {
    /** users.getNearby's radius codes 1-4, in metres. */
    private static final int[] RADIUS = {300, 2400, 18000, 150000};

    private SuggestMethods() {
    }

    static void register(ApiStandIn api) {
        // users.getNearby: latitude, longitude, radius (1-4) -> {count, items}: the other users whose "latitude" and
        // "longitude" lie within the radius, nearest first, with is_friend, friend_status (1 the user asked them, 2 they
        // asked the user, 3 friends), common_count and mutual {count, users}
        api.methods.put("users.getNearby", (me, p) -> {
            double lat = Double.parseDouble(p.getOrDefault("latitude", "0")), lon = Double.parseDouble(p.getOrDefault("longitude", "0"));
            int radius = RADIUS[Math.max(1, Math.min(4, Integer.parseInt(p.getOrDefault("radius", "1")))) - 1];
            List<JSONObject> rows = new ArrayList<>();
            JSONArray users = api.data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                int id = u.getInt("id");
                double distance = u.has("latitude") ? distance(lat, lon, u.getDouble("latitude"), u.getDouble("longitude")) : Double.MAX_VALUE;
                if (id != me.getInt("id") && distance <= radius) {
                    boolean friend = ApiStandIn.has(me.optJSONArray("friends"), id);
                    List<Integer> mutual = SocialMethods.mutual(api, me, id);
                    rows.add(ApiStandIn.profile(u).put("distance", distance)
                            .put("is_friend", friend ? 1 : 0)
                            .put("friend_status", friend ? 3 : SocialMethods.hasRequest(u, me.getInt("id")) ? 1 : SocialMethods.hasRequest(me, id) ? 2 : 0)
                            .put("common_count", mutual.size())
                            .put("mutual", new JSONObject().put("count", mutual.size()).put("users", new JSONArray(mutual))));
                }
            }
            rows.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
            return ApiStandIn.list(rows, Map.of());
        });
    }

    /** The distance in metres between two places on the earth. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

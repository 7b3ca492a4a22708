/*
 * Asks apps.getLeaderboard for a game's board among friends and turns the answer into
 * LeaderboardData. The answer's profiles are first indexed by user id so that each row can be
 * joined to its user. Rows keep the answer's order, and each one's place is its position plus one.
 * The result can be written to and read back from a Serializer, field by field in the same order.
 */
package sova.x.api.apps;

import com.vk.core.serialize.Serializer;
import com.vk.dto.games.GameLeaderboard;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.api.ApiRequest2;
import sova.x.UserProfile;
import sova.x.auth.AuthSession;

import sova.x.data.ApiApplication;

/**
 * A game's leaderboard (apps.getLeaderboard among the user's friends: levels when the game's leaderboardType is 1,
 * points otherwise) as the leaderboard dialog and the game card show it; the player's own result is its score.
 */
public final class AppsGetGameLeaderboard extends ApiRequest2<AppsGetGameLeaderboard.LeaderboardData> {
    /**
     * Kept so that parsing knows the board type and can put the game into the result.
     */
    private final ApiApplication app;

    public AppsGetGameLeaderboard(ApiApplication app) {
        super("apps.getLeaderboard");
        this.app = app;
        param("app_id", app.id);
        param("type", app.leaderboardType == 1 ? "level" : "points");
        param("global", 0);
        param("extended", 1);
        param("fields", "photo_100,sex");
    }

    @Override
    public Object parseResponse(JSONObject response) throws Exception {
        JSONObject r = response.getJSONObject("response");
        // Keyed by uid; a row whose user has no profile in the answer gets a null user.
        SparseArray<UserProfile> users = new SparseArray<>();
        JSONArray profiles = r.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            UserProfile p = new UserProfile(profiles.getJSONObject(i));
            users.put(p.uid, p);
        }
        LeaderboardData data = new LeaderboardData();
        data.app = app;
        JSONArray items = r.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            GameLeaderboard row = new GameLeaderboard();
            row.userId = o.optInt("user_id");
            row.user = users.get(row.userId);
            row.isPoints = app.leaderboardType != 1;
            // Points boards read "points", falling back to "score" and then to 0; level boards
            // read "level". For example, {"score": 40} on a points board gives 40.
            row.score = row.isPoints ? o.optInt("points", o.optInt("score")) : o.optInt("level");
            // The place comes from the row's position, not from a field: the third item gets place
            // 3.
            row.place = i + 1;
            data.leaderboards.add(row);
            // The score stays 0 when the current user has no row; if the user appears more than
            // once, the last row wins.
            if (AuthSession.isCurrentUser(row.userId)) {
                data.score = row.score;
            }
        }
        return data;
    }

    /** The game, the player's own result (score) and the rows of the board. */
    public static final class LeaderboardData extends Serializer.StreamParcelableAdapter {
        public ApiApplication app;
        public int score;
        public ArrayList<GameLeaderboard> leaderboards = new ArrayList<>();

        /**
         * The write order (app, score, rows) must match the read order in CREATOR below, or
         * reading back mixes up the fields.
         */
        @Override
        public void serializeTo(Serializer s) {
            s.writeStreamParcelable(app);
            s.writeInt(score);
            s.writeStreamParcelableList(leaderboards);
        }

        public static final Serializer.Creator<LeaderboardData> CREATOR = new Serializer.CreatorAdapter<LeaderboardData>() {
            @Override
            public LeaderboardData createFromSerializer(Serializer s) {
                LeaderboardData d = new LeaderboardData();
                d.app = s.readStreamParcelable(ApiApplication.CREATOR);
                d.score = s.readInt();
                d.leaderboards = s.readStreamParcelableList(GameLeaderboard.CREATOR);
                return d;
            }

            @Override
            public LeaderboardData[] newArray(int size) {
                return new LeaderboardData[size];
            }
        };
    }
}

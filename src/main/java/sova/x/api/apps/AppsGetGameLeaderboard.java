package sova.x.api.apps;

import com.vk.core.serialize.Serializer;
import com.vk.dto.games.GameLeaderboard;

import java.util.ArrayList;

import sova.x.data.ApiApplication;

/**
 * A game's leaderboard as the leaderboard dialog shows it. The request that loads it belongs to
 * HtmlGameFragment's old bridge, which is not built.
 */
public final class AppsGetGameLeaderboard {

    /** The game, the player's own result (score) and the rows of the board. */
    public static final class LeaderboardData extends Serializer.StreamParcelableAdapter {
        public ApiApplication app;
        public int score;
        public ArrayList<GameLeaderboard> leaderboards = new ArrayList<>();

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

/*
 * Parses one match of a match widget's JSON into final fields when it is constructed, and the
 * getters return those fields without parsing again. Both teams are required, so a missing
 * "team_a" or "team_b" makes the constructor throw JSONException. The state, score, icon and links
 * are optional. Score records whether a score object was present at all, which tells a 0 : 0 score
 * apart from none. The icon is looked up by width only when a non-empty image array came in.
 */
package sova.x.api.widget;

import com.vk.dto.common.Image;
import com.vk.dto.common.ImageSize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A match of a matches widget: two teams ("team_a", "team_b"), its state, its score ({"team_a", "team_b"}; none
 * before the match), the game's icon, a live broadcast's link ("live_url") and the match's link ("url", "target").
 */
public final class Match {
    private final Team teamA;
    private final Team teamB;
    private final String state;
    private final Score score;
    private final Image icon;
    private final String liveUrl;
    private final String url;
    private final String urlTarget;

    public Match(JSONObject json) throws JSONException {
        teamA = new Team(json.getJSONObject("team_a"));
        teamB = new Team(json.getJSONObject("team_b"));
        // optString without a fallback gives "" when "state" is absent, so getState never returns
        // null.
        state = json.optString("state");
        // A Score is always built, even without a "score" object: optJSONObject then passes null
        // and Score records that there is no value.
        score = new Score(json.optJSONObject("score"));
        JSONArray iconJson = json.optJSONArray("icon");
        icon = iconJson == null ? null : new Image(iconJson);
        // The null fallback makes getLiveUrl, getUrl and getUrlTarget return null, not "", when
        // their keys are absent.
        liveUrl = json.optString("live_url", null);
        url = json.optString("url", null);
        urlTarget = json.optString("target", null);
    }

    public Team getTeamA() {
        return teamA;
    }

    public Team getTeamB() {
        return teamB;
    }

    public String getState() {
        return state;
    }

    public Score getScore() {
        return score;
    }

    public boolean hasIcon() {
        return icon != null && !icon.isEmpty();
    }

    /**
     * Returns null instead of searching when there is no usable icon, so callers must check for
     * null.
     */
    public ImageSize getIcon(int width) {
        return hasIcon() ? icon.findClosestByWidth(width) : null;
    }

    public String getLiveUrl() {
        return liveUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlTarget() {
        return urlTarget;
    }

    public static final class Score {
        private final boolean hasValue;
        private final int teamAScore;
        private final int teamBScore;

        Score(JSONObject json) {
            // hasValue depends only on whether the object exists, so a present but empty score
            // object gives true with both scores 0, shown as "0 : 0".
            hasValue = json != null;
            teamAScore = json == null ? 0 : json.optInt("team_a");
            teamBScore = json == null ? 0 : json.optInt("team_b");
        }

        public boolean hasValue() {
            return hasValue;
        }

        public int getTeamAScore() {
            return teamAScore;
        }

        public int getTeamBScore() {
            return teamBScore;
        }

        /** "2 : 1", or a dash before the match. */
        @Override
        public String toString() {
            return hasValue ? teamAScore + " : " + teamBScore : "–";
        }
    }
}

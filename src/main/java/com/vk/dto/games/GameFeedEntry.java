package com.vk.dto.games;

import android.util.SparseArray;

import org.json.JSONObject;

import sova.x.UserProfile;
import sova.x.data.ApiApplication;

/**
 * An event of a friend in a game (the games' activity feed): the user reached a level, got an achievement or a score,
 * or installed the game; with its date. The row's built text is kept on the entry.
 */
public class GameFeedEntry {

    public enum Type {
        level, achievement, score, install
    }

    public UserProfile user;
    public ApiApplication app;
    public Type type;
    public int level;
    public String achievement;
    public int score;
    public int date;
    private CharSequence cachedText;

    /** An item of the activity: {type, user_id, app_id, date, level|score|text}; its user and game from the answer. */
    public GameFeedEntry(JSONObject o, SparseArray<UserProfile> users, SparseArray<ApiApplication> apps) {
        String t = o.optString("type");
        type = "level".equals(t) ? Type.level : "achievement".equals(t) ? Type.achievement : "score".equals(t) ? Type.score : Type.install;
        user = users.get(o.optInt("user_id"));
        app = apps.get(o.optInt("app_id"));
        date = o.optInt("date");
        level = o.optInt("level");
        score = o.optInt("score");
        achievement = o.optString("text");
    }

    public CharSequence getCachedText() {
        return cachedText;
    }

    public void setCachedText(CharSequence text) {
        cachedText = text;
    }
}

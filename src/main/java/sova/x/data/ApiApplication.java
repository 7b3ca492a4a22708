/*
 * Builds a catalog app or game from its API JSON. Its icon and banner come from numbered picture
 * keys, and the subtitle, game flags, badge and author come with fallbacks. serializeTo writes
 * every field in a fixed order, and CREATOR reads them back in that same order. Equality and hash
 * go by id alone.
 */
package sova.x.data;

import com.vk.core.serialize.Serializer;
import com.vk.dto.common.Image;
import com.vk.dto.common.ImageSize;

import com.vk.dto.photo.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An app or game of the catalog: names, icon and banner, and the user's relation to it.
 */
public class ApiApplication extends Serializer.StreamParcelableAdapter {

    public int id;
    public String title;
    public String description;
    public String shortDescription;
    /** The line under the title in catalog rows: the game's genre, else its short description. */
    public String subtitle;
    public Image icon;
    public Image photo;
    /** The widest banner picture (the catalog's banner carousel), or null. */
    public String bannerUrl;
    public boolean isHtmlGame;
    /** A game (type "game" or "html5_game"). */
    public boolean isGame;
    public boolean hasBubble;
    public int badgeCount;
    public boolean isFavorite;
    public boolean isInstalled;
    public boolean notificationsEnabled;
    public int groupId;
    public int leaderboardType;
    /** The game's screenshots (the card's strip). */
    public ArrayList<Photo> screenshots = new ArrayList<>();

    public ApiApplication() {
    }

    public ApiApplication(JSONObject o) {
        id = o.optInt("id");
        title = o.optString("title", "");
        description = o.optString("description", "");
        shortDescription = o.optString("short_description", "");
        icon = images(o, "icon_");
        photo = images(o, "banner_");
        // Asking for the size closest to Integer.MAX_VALUE picks the widest banner; with no
        // banner_ keys the Image is empty and the url stays null.
        bannerUrl = photo.isEmpty() ? null : photo.findClosestByWidth(Integer.MAX_VALUE).getUrl();
        // Without a genre, the short description is used, and that is itself empty when absent.
        subtitle = o.optString("genre", shortDescription);
        // Either type string marks an HTML game, and isGame is then also true, so a check of
        // isGame alone covers both kinds.
        isHtmlGame = "html5_game".equals(o.optString("type")) || "html".equals(o.optString("type"));
        isGame = isHtmlGame || "game".equals(o.optString("type"));
        // badge_count wins over requests_count, and with neither the count is 0; for example
        // requests_count 3 with no badge_count gives 3 and a bubble.
        badgeCount = o.optInt("badge_count", o.optInt("requests_count"));
        hasBubble = badgeCount > 0;
        isFavorite = o.optBoolean("is_favorite");
        // When installed is not a boolean, the fallback reads it as an int, so the number 1 gives
        // true and a missing key gives false.
        isInstalled = o.optBoolean("installed", o.optInt("installed") == 1);
        notificationsEnabled = o.optBoolean("are_notifications_enabled");
        // The author community comes from author_group, else author_owner_id, else 0.
        groupId = o.optInt("author_group", o.optInt("author_owner_id"));
        leaderboardType = o.optInt("leaderboard_type");
        JSONArray shots = o.optJSONArray("screenshots");
        // A missing array leaves the list empty, and entries that are not objects are skipped.
        for (int i = 0; shots != null && i < shots.length(); i++) {
            if (shots.optJSONObject(i) != null) screenshots.add(new Photo(shots.optJSONObject(i)));
        }
    }

    /** The square pictures prefix + N ("icon_75", "icon_150" ...) as one Image of sizes N x N. */
    private static Image images(JSONObject o, String prefix) {
        List<ImageSize> sizes = new ArrayList<>();
        java.util.Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys such as icon_150 give a 150 by 150 size, while a suffix that is not a number
            // throws NumberFormatException and is skipped.
            if (!key.startsWith(prefix)) continue;
            try {
                int side = Integer.parseInt(key.substring(prefix.length()));
                // Sizes are added in the JSON's key order, not sorted by side.
                sizes.add(new ImageSize(o.optString(key), side, side));
            } catch (NumberFormatException ignored) {
            }
        }
        return new Image(sizes);
    }

    @Override
    public void serializeTo(Serializer s) {
        // The field order written here must match createFromSerializer exactly, so a new field
        // goes at the same position in both.
        s.writeInt(id);
        s.writeString(title);
        s.writeString(description);
        s.writeString(shortDescription);
        s.writeString(subtitle);
        s.writeStreamParcelable(icon);
        s.writeStreamParcelable(photo);
        s.writeString(bannerUrl);
        s.writeBoolean(isHtmlGame);
        s.writeBoolean(isGame);
        s.writeBoolean(hasBubble);
        s.writeInt(badgeCount);
        s.writeBoolean(isFavorite);
        s.writeBoolean(isInstalled);
        s.writeBoolean(notificationsEnabled);
        s.writeInt(groupId);
        s.writeInt(leaderboardType);
        s.writeStreamParcelableList(screenshots);
    }

    public static final Serializer.Creator<ApiApplication> CREATOR = new Serializer.CreatorAdapter<ApiApplication>() {
        @Override
        public ApiApplication createFromSerializer(Serializer s) {
            // The empty constructor skips JSON parsing, and every field is then set from the
            // stream.
            ApiApplication a = new ApiApplication();
            a.id = s.readInt();
            a.title = s.readString();
            a.description = s.readString();
            a.shortDescription = s.readString();
            a.subtitle = s.readString();
            a.icon = s.readStreamParcelable(Image.CREATOR);
            a.photo = s.readStreamParcelable(Image.CREATOR);
            a.bannerUrl = s.readString();
            a.isHtmlGame = s.readBoolean();
            a.isGame = s.readBoolean();
            a.hasBubble = s.readBoolean();
            a.badgeCount = s.readInt();
            a.isFavorite = s.readBoolean();
            a.isInstalled = s.readBoolean();
            a.notificationsEnabled = s.readBoolean();
            a.groupId = s.readInt();
            a.leaderboardType = s.readInt();
            a.screenshots = s.readStreamParcelableList(Photo.CREATOR);
            return a;
        }

        @Override
        public ApiApplication[] newArray(int size) {
            return new ApiApplication[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Two copies of one app with different flags or counts still compare equal, matching
        // hashCode, which returns the id.
        return o instanceof ApiApplication && ((ApiApplication) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}

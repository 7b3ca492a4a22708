package sova.api;

import com.vk.core.serialize.Serializer;
import com.vk.dto.common.VerifyInfo;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.data.ResponseParser;

/**
 * A community (group, public page or event) as lists and profiles show it.
 */
public class Group extends Serializer.StreamParcelableAdapter {

    public static final int TYPE_GROUP = 0;
    public static final int TYPE_PAGE = 1;
    public static final int TYPE_EVENT = 2;

    public int id;
    public String name;
    public String photo;
    public String domain;
    /** TYPE_GROUP, TYPE_PAGE or TYPE_EVENT. */
    public int type;
    /** 0 open, 1 closed, 2 private. */
    public int isClosed;
    /** 0 not a member, 1 member, 2 not sure, 3 declined, 4 request sent, 5 invited. */
    public int memberStatus;
    public boolean isAdmin;
    public int adminLevel;
    public String deactivated;
    public VerifyInfo verifyInfo = new VerifyInfo();
    public int membersCount;
    public String membersText;
    public String status;
    public int startTime;
    /** The community's subject line ("activity"). */
    public String activity;
    public boolean hasVkPay;
    /** The community's live broadcasts are not notified to the viewer ("is_video_live_notifications_blocked"). */
    public boolean liveNotificationsBlocked;
    /** The community has stories to show (set by the stories screens; not read from JSON). */
    public boolean hasStories;
    /** The community is hidden from the user's news ("is_hidden_from_feed"). */
    public boolean isHidden;
    /** The title as a list row shows it (with its badge), made once; not serialized. */
    private CharSequence cachedTitle;

    public Group() {
    }

    public Group(JSONObject o) {
        id = Math.abs(o.optInt("id", o.optInt("gid")));
        name = o.optString("name", "");
        photo = o.optString("photo_100", o.optString("photo_50", null));
        domain = o.optString("screen_name", null);
        String t = o.optString("type", "group");
        type = "page".equals(t) ? TYPE_PAGE : "event".equals(t) ? TYPE_EVENT : TYPE_GROUP;
        isClosed = o.optInt("is_closed");
        memberStatus = o.has("member_status") ? o.optInt("member_status") : o.optInt("is_member");
        isAdmin = o.optInt("is_admin") == 1;
        adminLevel = o.optInt("admin_level");
        isHidden = o.optInt("is_hidden_from_feed") == 1;
        deactivated = o.optString("deactivated", null);
        verifyInfo.updateFromJson(o);
        membersCount = o.optInt("members_count");
        status = o.optString("status", null);
        startTime = o.optInt("start_date");
        activity = o.optString("activity");
        hasVkPay = o.optInt("has_vk_pay") == 1;
        liveNotificationsBlocked = o.optInt("is_video_live_notifications_blocked") == 1;
    }

    public Group(Serializer s) {
        id = s.readInt();
        name = s.readString();
        photo = s.readString();
        domain = s.readString();
        type = s.readInt();
        isClosed = s.readInt();
        memberStatus = s.readInt();
        isAdmin = s.readBoolean();
        adminLevel = s.readInt();
        deactivated = s.readString();
        verifyInfo = new VerifyInfo().readFrom(s);
        membersCount = s.readInt();
        membersText = s.readString();
        status = s.readString();
        startTime = s.readInt();
        activity = s.readString();
        hasVkPay = s.readBoolean();
        liveNotificationsBlocked = s.readBoolean();
        isHidden = s.readBoolean();
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(id);
        s.writeString(name);
        s.writeString(photo);
        s.writeString(domain);
        s.writeInt(type);
        s.writeInt(isClosed);
        s.writeInt(memberStatus);
        s.writeBoolean(isAdmin);
        s.writeInt(adminLevel);
        s.writeString(deactivated);
        verifyInfo.serializeTo(s);
        s.writeInt(membersCount);
        s.writeString(membersText);
        s.writeString(status);
        s.writeInt(startTime);
        s.writeString(activity);
        s.writeBoolean(hasVkPay);
        s.writeBoolean(liveNotificationsBlocked);
        s.writeBoolean(isHidden);
    }

    public CharSequence getCachedTitle() {
        return cachedTitle;
    }

    public void setCachedTitle(CharSequence title) {
        cachedTitle = title;
    }

    /** Whether a word of the name starts with the query (case ignored). */
    public boolean matches(String query) {
        if (name == null || query == null) return false;
        String q = query.toLowerCase();
        for (String word : name.toLowerCase().split("\\s+")) {
            if (word.startsWith(q)) return true;
        }
        return false;
    }

    /** The first letters of the name's words (lower case): the keys of the local search index. */
    public char[] getIndexChars() {
        if (name == null) return new char[0];
        StringBuilder keys = new StringBuilder();
        for (String word : name.toLowerCase().split("\\s+")) {
            if (word.length() > 0) keys.append(word.charAt(0));
        }
        return keys.toString().toCharArray();
    }

    public static final ResponseParser<Group> PARSER = new ResponseParser<Group>() {
        @Override
        public Group parse(JSONObject json) throws JSONException {
            return new Group(json);
        }
    };

    public static final Serializer.Creator<Group> CREATOR = new Serializer.CreatorAdapter<Group>() {
        @Override
        public Group createFromSerializer(Serializer s) {
            return new Group(s);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof Group && ((Group) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}

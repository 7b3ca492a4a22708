package sova.x;

import android.os.Bundle;

import com.vk.core.serialize.Serializer;
import com.vk.dto.common.VerifyInfo;

import org.json.JSONException;
import org.json.JSONObject;

import sova.api.Group;
import sova.x.data.ResponseParser;

/**
 * A user (or a community shown as a user, with a negative uid) as lists and screens show it.
 */
public class UserProfile extends Serializer.StreamParcelableAdapter {

    public int uid;
    public String firstName;
    public String lastName;
    public String fullName;
    public String photo;
    public String domain;
    public String bdate;
    public String deactivated;
    public String description;
    public String nameR;
    /** A community link's address and kind (the admin's links list shows links as profiles). */
    public String url;
    public int type;
    /** 0 offline, 1 online, other values: online from a mobile app. */
    public int online;
    /** Female. */
    public boolean female;
    public int sex;
    public boolean isFriend;
    /** 0 none, 1 request sent, 2 request received, 3 friends (-1 unknown). */
    public int friendStatus = -1;
    public boolean verified;
    /** Picked in a list with checkboxes (UserHolder's checkable row); not part of the profile's data. */
    public boolean checked;
    // the friend request state a suggestions row shows: 0 none, 1 added, 2 adding, -2 removing (not parsed, not serialized)
    public int requestStatus;
    // the row's second line (a recommended source's description); not serialized
    public String info;
    public VerifyInfo verifyInfo = new VerifyInfo();
    /** The user's live broadcasts are not notified to the viewer ("is_video_live_notifications_blocked"). */
    public boolean liveNotificationsBlocked;
    /** The viewer may send the user a friend request ("can_send_friend_request"). */
    public boolean canAddFriend;
    public int mutualCount;
    /** Extra values of the list that shows the profile (name cases and the like). */
    public Bundle extra;
    /** Bit mask of the friend lists the user is in (Cache's users.lists). */
    public int lists;
    /** Of a chat: its admin's id (Cache's chats.admin). */
    public int admin;
    /** The user takes private messages from the signed-in user. */
    public boolean canWritePrivateMessage;
    /** The name with the verified badge, built once by the list that shows it. */
    private CharSequence nameWithBadge;

    public UserProfile() {
    }

    /** A community as a profile: its id negated, its name and photo. */
    public UserProfile(Group group) {
        uid = -group.id;
        fullName = group.name;
        photo = group.photo;
    }

    protected UserProfile(Serializer s) {
        uid = s.readInt();
        firstName = s.readString();
        lastName = s.readString();
        fullName = s.readString();
        photo = s.readString();
        domain = s.readString();
        bdate = s.readString();
        deactivated = s.readString();
        description = s.readString();
        nameR = s.readString();
        online = s.readInt();
        female = s.readBoolean();
        sex = s.readInt();
        isFriend = s.readBoolean();
        friendStatus = s.readInt();
        verified = s.readBoolean();
        verifyInfo = new VerifyInfo().readFrom(s);
        mutualCount = s.readInt();
        extra = s.readBundle(UserProfile.class.getClassLoader());
        canWritePrivateMessage = s.readBoolean();
        liveNotificationsBlocked = s.readBoolean();
        canAddFriend = s.readBoolean();
    }

    public UserProfile(JSONObject o) {
        uid = o.optInt("id", o.optInt("uid"));
        firstName = o.optString("first_name", "");
        lastName = o.optString("last_name", "");
        fullName = o.has("name") ? o.optString("name") : (firstName + " " + lastName).trim();
        photo = o.optString("photo_100", o.optString("photo_50", null));
        domain = o.optString("screen_name", o.optString("domain", null));
        bdate = o.optString("bdate", null);
        deactivated = o.optString("deactivated", null);
        description = o.optString("description", null);
        online = o.optInt("online") == 0 ? 0 : (o.optInt("online_mobile") != 0 ? Math.max(2, o.optInt("online_app", 2)) : 1);
        sex = o.optInt("sex");
        female = sex == 1;
        isFriend = o.optInt("is_friend") == 1;
        friendStatus = o.optInt("friend_status", -1);
        verified = o.optInt("verified") == 1;
        verifyInfo = new VerifyInfo();
        verifyInfo.updateFromJson(o);
        canWritePrivateMessage = o.optInt("can_write_private_message") == 1;
        liveNotificationsBlocked = o.optInt("is_video_live_notifications_blocked") == 1;
        canAddFriend = o.optInt("can_send_friend_request") == 1;
        // the name in the cases the answer has (first_name_gen ...), for Friends.getUserName
        for (String c : new String[]{"gen", "dat", "acc", "ins", "abl"}) {
            if (o.has("first_name_" + c)) {
                if (extra == null) extra = new Bundle();
                extra.putString("first_name_" + c, o.optString("first_name_" + c));
                extra.putString("name_" + c, (o.optString("first_name_" + c) + " " + o.optString("last_name_" + c, lastName)).trim());
            }
        }
    }

    public static final ResponseParser<UserProfile> PARSER = new ResponseParser<UserProfile>() {
        @Override
        public UserProfile parse(JSONObject json) throws JSONException {
            return new UserProfile(json);
        }
    };

    public static final Serializer.Creator<UserProfile> CREATOR = new Serializer.CreatorAdapter<UserProfile>() {
        @Override
        public UserProfile createFromSerializer(Serializer s) {
            return new UserProfile(s);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(uid);
        s.writeString(firstName);
        s.writeString(lastName);
        s.writeString(fullName);
        s.writeString(photo);
        s.writeString(domain);
        s.writeString(bdate);
        s.writeString(deactivated);
        s.writeString(description);
        s.writeString(nameR);
        s.writeInt(online);
        s.writeBoolean(female);
        s.writeInt(sex);
        s.writeBoolean(isFriend);
        s.writeInt(friendStatus);
        s.writeBoolean(verified);
        verifyInfo.serializeTo(s);
        s.writeInt(mutualCount);
        s.writeBundle(extra);
        s.writeBoolean(canWritePrivateMessage);
        s.writeBoolean(liveNotificationsBlocked);
        s.writeBoolean(canAddFriend);
    }

    public CharSequence getNameWithBadge() {
        return nameWithBadge;
    }

    public void setNameWithBadge(CharSequence nameWithBadge) {
        this.nameWithBadge = nameWithBadge;
    }

    public boolean canWrite() {
        return canWritePrivateMessage;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserProfile && ((UserProfile) o).uid == uid;
    }

    @Override
    public int hashCode() {
        return uid;
    }

    @Override
    public String toString() {
        return "UserProfile{" + uid + " " + fullName + "}";
    }
}

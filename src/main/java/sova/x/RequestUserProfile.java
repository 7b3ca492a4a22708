package sova.x;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A user in a list of friend requests or suggestions: the request's message and date, the friends in
 * common and whether the viewer accepted it.
 */
public class RequestUserProfile extends UserProfile {

    public String message;
    public int date;
    public int sortDate;
    public List<UserProfile> mutualFriends;
    public String commonCountText;
    /** null while undecided. */
    public Boolean accepted;
    /** A new suggestion (not yet seen in the list). */
    public boolean isNew;
    /** A contact of the imported address book who is not a user: invited by SMS to its phone, with inviteText. */
    public boolean needsInvite;
    public String phone;
    public String inviteText;
    /** Filtered lists show the row under its section's title. */
    public boolean needsTitle = true;
    /** The server's note on why the user is suggested (sent back with the friend request). */
    public String requestInfo;
    /** A suggestion (friends.getRecommendations), not a request to the viewer. */
    public boolean isRecommendation;

    public RequestUserProfile() {
    }

    public RequestUserProfile(JSONObject o) {
        super(o);
        date = o.optInt("date");
        isNew = o.optInt("is_new") == 1;
        requestInfo = o.optString("request_info", null);
        phone = o.optString("contact", null);
        inviteText = o.optString("invite_text", null);
        needsInvite = uid == 0 && phone != null;
    }

    /** A copy of the profile's fields; null gives an empty profile. */
    public RequestUserProfile(UserProfile p) {
        if (p == null) return;
        uid = p.uid;
        firstName = p.firstName;
        lastName = p.lastName;
        fullName = p.fullName;
        photo = p.photo;
        domain = p.domain;
        bdate = p.bdate;
        deactivated = p.deactivated;
        description = p.description;
        nameR = p.nameR;
        online = p.online;
        female = p.female;
        sex = p.sex;
        isFriend = p.isFriend;
        friendStatus = p.friendStatus;
        verified = p.verified;
        verifyInfo = p.verifyInfo;
        mutualCount = p.mutualCount;
        extra = p.extra;
        if (p instanceof RequestUserProfile) {
            RequestUserProfile r = (RequestUserProfile) p;
            message = r.message;
            date = r.date;
            sortDate = r.sortDate;
            mutualFriends = r.mutualFriends;
            commonCountText = r.commonCountText;
            accepted = r.accepted;
            isNew = r.isNew;
            requestInfo = r.requestInfo;
            needsInvite = r.needsInvite;
            phone = r.phone;
            inviteText = r.inviteText;
            needsTitle = r.needsTitle;
            isRecommendation = r.isRecommendation;
        }
    }

    /**
     * Reads {"count": n, "users": [ids]}: the count into mutualCount and the users found among
     * the known ones into mutualFriends. A null object leaves both as they are.
     */
    public static void parseMutual(RequestUserProfile profile, JSONObject mutual, List<UserProfile> known) {
        if (mutual == null) return;
        profile.mutualCount = mutual.optInt("count");
        ArrayList<UserProfile> friends = new ArrayList<>();
        JSONArray ids = mutual.optJSONArray("users");
        if (ids != null && known != null) {
            for (int i = 0; i < ids.length(); i++) {
                int id = ids.optInt(i);
                for (UserProfile u : known) {
                    if (u.uid == id) {
                        friends.add(u);
                        break;
                    }
                }
            }
        }
        profile.mutualFriends = friends;
    }
}

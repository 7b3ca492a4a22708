package sova.x.data;

import android.os.Bundle;

import sova.x.UserProfile;

/**
 * One of the people (type 1) or communities who like or shared an item, as the like row under it names them:
 * values "photo", "firstName", "lastName", "firstNameDat", "lastNameDat"; flags "male", "friend".
 */
public class LikeInfo {
    public final int type;
    private final Bundle values = new Bundle();

    public LikeInfo(UserProfile profile) {
        type = profile.uid > 0 ? 1 : 2;
        values.putString("photo", profile.photo);
        values.putString("firstName", profile.firstName);
        values.putString("lastName", profile.lastName);
        // the API gives the names in the case asked for; this row asks none, so the plain names stand
        values.putString("firstNameDat", profile.firstName);
        values.putString("lastNameDat", profile.lastName);
        values.putBoolean("male", profile.sex == 2);
        values.putBoolean("friend", profile.isFriend || profile.friendStatus == 3);
    }

    public String getValue(String key) {
        return values.getString(key);
    }

    public boolean is(String key) {
        return values.getBoolean(key);
    }
}

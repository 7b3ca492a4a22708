/*
 * Extends the user profile with a flag for whether the user's gifts can be seen and the
 * first_name_gen string, loaded from JSON or a Serializer stream and written back with the
 * inherited fields first.
 */
package com.vk.dto.user;

import android.support.annotation.NonNull;

import com.vk.core.serialize.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.UserProfile;

public class UserProfileGift extends UserProfile {

    public static final Serializer.Creator<UserProfileGift> CREATOR = new Serializer.Creator<UserProfileGift>() {
        @Override
        public final UserProfileGift createFromSerializer(@NonNull final Serializer serializer) {
            return new UserProfileGift(serializer);
        }

        @Override
        public final UserProfileGift[] newArray(final int size) {
            return new UserProfileGift[size];
        }
    };

    public String firstNameGen;
    public boolean canSeeGifts;

    /**
     * load from serializer
     */
    public UserProfileGift(final Serializer serializer) {
        super(serializer);
        // The superclass constructor must consume its fields before this byte, to match
        // serializeTo, which writes the parent fields, then the flag as 1 or 0, then firstNameGen.
        canSeeGifts = serializer.readByte() == 1;
        firstNameGen = serializer.readString();
    }

    /**
     * load from json
     */
    public UserProfileGift(final JSONObject json) throws JSONException {
        super(json);
        // Only the integer 1 counts as true; a missing key reads as 0 and so gives false.
        canSeeGifts = json.optInt("can_see_gifts") == 1;
        firstNameGen = json.optString("first_name_gen");
    }

    @Override
    public final void serializeTo(Serializer serializer) {
        super.serializeTo(serializer);
        serializer.writeByte(canSeeGifts ? (byte) 1 : (byte) 0);
        serializer.writeString(firstNameGen);
    }

    /** The user whose gifts the link shows. */
    public int getGiftsOwnerId() {
        return uid;
    }
}

/*
 * Describes who owns a story: a user profile or a community group, with optional promo info that
 * can replace the display name. Callers use the public constructors, each of which passes either a
 * profile or a group to the private one. Every accessor checks the profile before the group, so
 * the profile wins if a deserialized instance holds both. For parceling, the instance is written
 * as three nullable stream parcelables in a fixed order, and the Serializer constructor reads them
 * back in that same order.
 */
package com.vk.dto.stories.model;

import android.os.Parcel;
import android.text.TextUtils;

import com.vk.core.serialize.Serializer;
import com.vk.dto.stories.entities.PromoInfo;

import sova.x.UserProfile;
import sova.x.auth.AuthSession;
import sova.api.Group;
import sova.app.utils.L;

public class StoryOwner implements Serializer.StreamParcelable {

    public final UserProfile userProfile;
    public final Group group;
    public final PromoInfo promoInfo;
    /**
     * serializeTo does not write this flag, so it is false again after a parcel round trip.
     */
    public boolean highlighted = false;

    private StoryOwner(UserProfile userProfile, Group group, PromoInfo promoInfo) {
        this.userProfile = userProfile;
        this.group = group;
        this.promoInfo = promoInfo;
    }

    public StoryOwner(UserProfile profile) {
        this(profile, null, null);
    }

    public StoryOwner(Group group) {
        this(null, group, null);
    }

    public StoryOwner(UserProfile profile, PromoInfo promoInfo) {
        this(profile, null, promoInfo);
    }

    public StoryOwner(Group group, PromoInfo promoInfo) {
        this(null, group, promoInfo);
    }

    public final boolean isVerifiedUser() {
        return userProfile != null && userProfile.verified;
    }

    /**
     * True for the signed-in user's own profile, or for a group whose isAdmin flag is set.
     */
    public final boolean isOwnedByMe() {
        return isCurrentUser() || (group != null && group.isAdmin);
    }

    public final boolean isCurrentUser() {
        return userProfile != null && AuthSession.isCurrentUser(userProfile.uid);
    }

    public final boolean isGroupVerified() {
        return group != null && group.verifyInfo.isVerified();
    }

    /**
     * Users keep their positive uid and groups get their id negated, so a group with id 42 yields
     * -42; the result is 0 when neither is set.
     */
    public final int getOwnerId() {
        if (userProfile != null) {
            return userProfile.uid;
        } else if (group != null) {
            return -group.id;
        }
        return 0;
    }

    /**
     * A non-empty promo name takes precedence; a null or empty one falls through to the profile's
     * full name, then the group name, then null.
     */
    public final String getName() {
        if (this.promoInfo != null) {
            String name = this.promoInfo.getName();
            if (!TextUtils.isEmpty(name)) return name;
        }
        if (userProfile != null) {
            return userProfile.fullName;
        } else if (group != null) {
            return group.name;
        }
        return null;
    }

    public final String getPhoto() {
        if (userProfile != null) {
            return userProfile.photo;
        } else if (group != null) {
            return group.photo;
        }
        return null;
    }

    /**
     * Promo is the fallback whenever both profile and group are null, whether or not promoInfo is
     * set.
     */
    public final OwnerType getOwnerType() {
        if (userProfile != null) {
            return OwnerType.User;
        }
        if (group != null) {
            return OwnerType.Community;
        }
        return OwnerType.Promo;
    }

    // Parcelable

    protected StoryOwner(Serializer in) {
        // The read order must match serializeTo exactly; changing one side without the other
        // misreads the stream.
        userProfile = (UserProfile) in.readStreamParcelable(UserProfile.class.getClassLoader());
        group = (Group) in.readStreamParcelable(Group.class.getClassLoader());
        promoInfo = (PromoInfo) in.readStreamParcelable(PromoInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Exceptions raised during writing are logged and swallowed, so the parcel may be left
        // partly written.
        try {
            final Serializer serializer = Serializer.of(dest);
            serializeTo(serializer);
        } catch (Exception e) {
            L.d(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final void serializeTo(final Serializer out) {
        out.writeStreamParcelable(userProfile);
        out.writeStreamParcelable(group);
        out.writeStreamParcelable(promoInfo);
    }

    /**
     * Rebuilds instances through the protected Serializer constructor.
     */
    public static final Serializer.Creator<StoryOwner> CREATOR = new Serializer.CreatorAdapter<StoryOwner>() {
        @Override
        public final StoryOwner[] newArray(int size) {
            return new StoryOwner[size];
        }

        @Override
        public final StoryOwner createFromSerializer(Serializer s) {
            return new StoryOwner(s);
        }
    };

    public enum OwnerType {
        User, Community, Promo
    }
}

/*
 * Holds a list of recommended user profiles with a title, a type code and a show-all flag, and
 * turns them into a Serializer stream and back. serializeTo writes a header of title, type,
 * show-all flag and profile count, then nine fields per profile. The CREATOR reads the same fields
 * in the same order to rebuild the profiles, so both sides must change together. It builds no
 * views: both view methods return null.
 */
package sova.x.attachments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.vk.core.serialize.Serializer;
import com.vk.core.utils.ParcelUtils;

import java.util.ArrayList;

import sova.x.UserProfile;

public class FriendsRecommAttachment extends Attachment {
    public ArrayList<UserProfile> profiles;
    public String title;
    public int type;
    public boolean showAll;

    public FriendsRecommAttachment(final ArrayList<UserProfile> profiles, final String title, final int type, final boolean showAll) {
        super();
        this.profiles = profiles;
        this.title = title;
        this.type = type;
        this.showAll = showAll;
    }

    public static final Serializer.Creator<FriendsRecommAttachment> CREATOR;

    @Override
    public final View createView(final Context context) {
        return null;
    }

    @Override
    public final View getView(final Context context, final View view) {
        return null;
    }

    @Override
    public final void serializeTo(final Serializer serializer) {
        // The header comes first. profiles must be non-null, because its size is written as the
        // count the reader uses to run its loop.
        serializer.writeString(this.title);
        serializer.writeInt(this.type);
        serializer.writeBoolean(this.showAll);
        serializer.writeInt(this.profiles.size());
        for (final UserProfile userProfile : this.profiles) {
            serializer.writeInt(userProfile.uid);
            serializer.writeString(userProfile.fullName);
            serializer.writeString(userProfile.photo);
            serializer.writeString(userProfile.description);
            serializer.writeInt(userProfile.mutualCount);
            // Flags are written as ints, 1 for true and 0 for false, and the reader treats only 1
            // as true.
            serializer.writeInt(userProfile.online ? 1 : 0);
            serializer.writeInt(userProfile.verified ? 1 : 0);
            // The extras Bundle is flattened to a string here and unpacked into a fresh Bundle on
            // read.
            serializer.writeString(ParcelUtils.bundleToString(userProfile.extras));
            serializer.writeStringArray(userProfile.photos);
        }
    }

    static {
        CREATOR = new Serializer.CreatorAdapter() {
            @Override
            public final Object createFromSerializer(final Serializer serializer) {
                final String title = serializer.readString();
                final int type = serializer.readInt();
                final boolean showAll = serializer.readBoolean();
                // With a count of 0 the loop is skipped and the attachment gets an empty list.
                final int count = serializer.readInt();
                final ArrayList<UserProfile> list = new ArrayList<UserProfile>(count);
                for (int i = 0; i < count; ++i) {
                    final UserProfile userProfile = new UserProfile();
                    userProfile.uid = serializer.readInt();
                    userProfile.fullName = serializer.readString();
                    userProfile.photo = serializer.readString();
                    userProfile.description = serializer.readString();
                    userProfile.mutualCount = serializer.readInt();
                    userProfile.online = (serializer.readInt() == 1);
                    userProfile.verified = (serializer.readInt() == 1);
                    // A new Bundle is created before filling, so each restored profile gets its
                    // own extras object.
                    userProfile.extras = new Bundle();
                    ParcelUtils.stringToBundle(serializer.readString(), userProfile.extras);
                    userProfile.photos = serializer.readStringArray();
                    list.add(userProfile);
                }
                return new FriendsRecommAttachment(list, title, type, showAll);
            }

            @Override
            public final Object[] newArray(final int n) {
                return new FriendsRecommAttachment[n];
            }
        };
    }
}

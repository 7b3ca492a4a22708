/*
 * Collects the options for a story upload through setters that return the instance for chaining.
 * The owner is not stored on its own and is taken from the attached entry. Instances pass through
 * parcels as Serializer stream parcelables: serializeTo writes the fields in a fixed sequence, and
 * the protected constructor must read them back in exactly that sequence. The location shrinks to
 * a presence flag followed by provider, latitude and longitude. The camera type is stored as its
 * ordinal, with -1 for none.
 */
package com.vk.dto.stories.model;

import android.location.Location;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.serialize.Serializer;
import com.vk.dto.stories.entities.stat.StoryStatContainer;

import java.io.Serializable;
import java.util.ArrayList;

public class StoryUploadParams implements Serializer.StreamParcelable {

    private String caption;
    @Nullable
    private Location location;
    /**
     * Boxed so that it stays null until setTargetId is called.
     */
    private Integer targetId;
    private StoryEntryExtended entry;
    private boolean flagged;
    private ArrayList<Integer> userIds;
    private CameraType cameraType;
    private int duration;
    private StoryStatContainer statContainer;

    public final String getCaption() {
        return caption;
    }

    public final boolean hasEntry() {
        return entry != null;
    }

    /**
     * Null when no entry has been set.
     */
    public final StoryOwner getOwner() {
        return entry == null ? null : entry.getOwner();
    }

    public final StoryEntryExtended getEntry() {
        return entry;
    }

    public final StoryUploadParams setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public final Location getLocation() {
        return location;
    }

    public final StoryUploadParams setLocation(Location location) {
        this.location = location;
        return this;
    }

    public final StoryUploadParams setEntry(StoryEntryExtended entry) {
        this.entry = entry;
        return this;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final StoryUploadParams setFlagged(boolean flagged) {
        this.flagged = flagged;
        return this;
    }

    public final ArrayList<Integer> getUserIds() {
        return userIds;
    }

    public final StoryUploadParams setUserIds(ArrayList<Integer> userIds) {
        this.userIds = userIds;
        return this;
    }

    public final CameraType getCameraType() {
        return cameraType;
    }

    public final StoryUploadParams setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
        return this;
    }

    public final Integer getTargetId() {
        return targetId;
    }

    /**
     * The parameter is a primitive int, so this setter cannot reset the target back to null.
     */
    public final StoryUploadParams setTargetId(int targetId) {
        this.targetId = targetId;
        return this;
    }

    public final int getDuration() {
        return duration;
    }

    public final StoryUploadParams setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public final StoryStatContainer getStatContainer() {
        return statContainer;
    }

    /**
     * Unlike the other setters, this one returns void and cannot be chained.
     */
    public final void setStatContainer(StoryStatContainer statContainer) {
        this.statContainer = statContainer;
    }

    /**
     * Streams store the ordinal, so reordering or inserting constants changes how written data
     * decodes; toString gives the lowercase name.
     */
    public enum CameraType {
        BACK("back"), FRONT("front");

        private final String name;

        CameraType(String name) {
            this.name = name;
        }

        @Override
        public final String toString() {
            return name;
        }
    }

    public StoryUploadParams() {
    }

    // Parcelable

    protected StoryUploadParams(Serializer in) {
        this.caption = in.readString();
        this.targetId = in.readInt();
        // The flag tells whether provider, latitude and longitude follow; accuracy, time and other
        // Location data are not carried over.
        if (in.readBoolean()) {
            final String provider = in.readString();
            final double latitude = in.readDouble();
            final double longitude = in.readDouble();
            this.location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        // Written as a single byte, 1 for true and 0 for false.
        flagged = in.readByte() != 0;
        // Cast back to the list that serializeTo wrote through writeSerializable.
        userIds = (ArrayList<Integer>) in.readSerializable();
        // An ordinal outside the enum's range would throw ArrayIndexOutOfBoundsException when
        // indexing values().
        int cameraTypeIndex = in.readInt();
        // -1 marks a missing camera type
        cameraType = cameraTypeIndex == -1 ? null : CameraType.values()[cameraTypeIndex];
        entry = (StoryEntryExtended) in.readStreamParcelable(StoryEntryExtended.class.getClassLoader());
        duration = in.readInt();
        statContainer = (StoryStatContainer) in.readStreamParcelable(StoryStatContainer.class.getClassLoader());
    }

    public static final Serializer.CreatorAdapter<StoryUploadParams> CREATOR = new Serializer.CreatorAdapter<StoryUploadParams>() {

        @NonNull
        @Override
        public StoryUploadParams createFromSerializer(@NonNull Serializer serializer) {
            return new StoryUploadParams(serializer);
        }

        @NonNull
        @Override
        public StoryUploadParams[] newArray(int size) {
            return new StoryUploadParams[size];
        }
    };

    @Override
    public final void serializeTo(Serializer out) {
        out.writeString(caption);
        // A null target is written as 0, so it reads back as 0 rather than null.
        out.writeInt(targetId == null ? 0 : targetId);
        if (location != null) {
            out.writeBoolean(true);
            out.writeString(location.getProvider());
            out.writeDouble(location.getLatitude());
            out.writeDouble(location.getLongitude());
        } else {
            out.writeBoolean(false);
        }
        out.writeByte(flagged ? (byte) 1 : (byte) 0);
        out.writeSerializable((Serializable) userIds);
        // For example, FRONT writes 1, BACK writes 0, and no camera type writes -1.
        out.writeInt(cameraType != null ? cameraType.ordinal() : -1);
        out.writeStreamParcelable(entry);
        out.writeInt(duration);
        out.writeStreamParcelable(statContainer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unlike StoryOwner, exceptions from serialization reach the caller here.
        final Serializer serializer = Serializer.of(dest);
        serializeTo(serializer);
    }
}

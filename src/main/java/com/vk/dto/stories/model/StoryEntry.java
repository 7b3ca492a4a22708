package com.vk.dto.stories.model;

import com.vk.core.serialize.Serializer;
import com.vk.dto.photo.Photo;

import org.json.JSONObject;

import java.io.File;

import sova.api.VideoFile;

/**
 * One story of the API ({id, owner_id, access_key, seen, can_see, can_reply, views, replies {count, new},
 * video {files}, parent_story_* of a reply, track_code}) and the viewer's state of it.
 */
public class StoryEntry extends Serializer.StreamParcelableAdapter {
    public int id;
    public int ownerId;
    public String accessKey;
    public boolean seen;
    public boolean canSee;
    public boolean repliesEnabled;
    public int viewsCount;
    public int repliesCount;
    public int newRepliesCount;
    public int parentStoryId;
    public int parentStoryOwnerId;
    public String parentStoryAccessKey;
    public String trackCode;
    /** "photo" or "video". */
    public String type;
    /** Seconds since the epoch. */
    public long date;
    public boolean expired;
    public boolean canShare;
    public boolean canComment;
    /** A reply that goes to the parent story's owner alone (not to one's own stories). */
    public boolean publishToParent;
    public Photo photo;
    public VideoFile video;
    public String link;
    public String mask;
    /** A story of this device still uploading (StoriesController.PendingStory): its files stand in for photo/video. */
    public boolean local;
    public File sourceFile;
    public File outputFile;
    /** The loaded story this one replies to (parentStoryOwnerId/parentStoryId). */
    public StoryEntryExtended parentStory;
    private String videoUrl;
    private boolean parentStoryDeleted;

    public StoryEntry() {
    }

    public StoryEntry(JSONObject o) {
        id = o.optInt("id");
        ownerId = o.optInt("owner_id");
        accessKey = o.optString("access_key", null);
        seen = o.optInt("seen") == 1;
        canSee = o.optInt("can_see", 1) == 1;
        repliesEnabled = o.optInt("can_reply") == 1;
        viewsCount = o.optInt("views");
        JSONObject replies = o.optJSONObject("replies");
        if (replies != null) {
            repliesCount = replies.optInt("count");
            newRepliesCount = replies.optInt("new");
        }
        parentStoryId = o.optInt("parent_story_id");
        parentStoryOwnerId = o.optInt("parent_story_owner_id");
        parentStoryAccessKey = o.optString("parent_story_access_key", null);
        JSONObject parent = o.optJSONObject("parent_story");
        parentStoryDeleted = parent != null && parent.optInt("is_deleted") == 1;
        trackCode = o.optString("track_code", null);
        type = o.optString("type", null);
        date = o.optLong("date");
        expired = o.optInt("is_expired") == 1;
        canShare = o.optInt("can_share") == 1;
        canComment = o.optInt("can_comment") == 1;
        JSONObject photoJson = o.optJSONObject("photo");
        photo = photoJson != null ? new Photo(photoJson) : null;
        JSONObject video = o.optJSONObject("video");
        JSONObject files = video != null ? video.optJSONObject("files") : null;
        if (files != null) {
            for (String q : new String[]{"mp4_720", "mp4_480", "mp4_360", "mp4_240"}) {
                if (files.has(q)) {
                    videoUrl = files.optString(q);
                    break;
                }
            }
        }
    }

    /** The best of the video story's files; null for a photo story. */
    public String getVideoUrl() {
        return videoUrl;
    }

    /** "owner_id": one story of one owner. */
    public String getUniqueKey() {
        return ownerId + "_" + id;
    }

    /** A reply to another story (named by its ids, or given loaded: the camera's reply). */
    public boolean isReply() {
        return parentStoryId != 0 || parentStory != null;
    }

    public boolean isParentStoryDeleted() {
        return parentStoryDeleted;
    }

    /** A picture of the story: its photo (large or small); null for a story without one. */
    public String getImageUrl(boolean big) {
        if (photo != null) {
            Photo.Image image = photo.getImageByWidth(big ? 800 : 320);
            return image != null ? image.url : null;
        }
        return null;
    }

    /** The reply's parent story is loaded (parentStory) or named, to be loaded (StoriesLoader fills parentStory). */
    public boolean hasParentStory() {
        return parentStory != null || parentStoryId != 0 && parentStoryOwnerId != 0;
    }

    /** The name of the parent story's owner; null until it is loaded. */
    public String getParentStoryAuthorName() {
        return parentStory != null && parentStory.getOwner() != null ? parentStory.getOwner().getName() : null;
    }

    /** A picture of the parent story (its photo, or its owner's photo for a video); null until loaded. */
    public String getParentStoryPreviewUrl() {
        if (parentStory == null) {
            return null;
        }
        StoryEntry parent = parentStory.getStory();
        if (parent != null && parent.photo != null) {
            Photo.Image image = parent.photo.getImageByWidth(320);
            if (image != null) {
                return image.url;
            }
        }
        return parentStory.getOwner() != null ? parentStory.getOwner().getPhoto() : null;
    }

    public void setParentStory(StoryEntryExtended parentStory) {
        this.parentStory = parentStory;
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(id);
        s.writeInt(ownerId);
        s.writeString(accessKey);
        s.writeBoolean(seen);
        s.writeBoolean(canSee);
        s.writeBoolean(repliesEnabled);
        s.writeInt(viewsCount);
        s.writeInt(repliesCount);
        s.writeInt(newRepliesCount);
        s.writeInt(parentStoryId);
        s.writeInt(parentStoryOwnerId);
        s.writeString(parentStoryAccessKey);
        s.writeString(trackCode);
        s.writeString(videoUrl);
        s.writeBoolean(parentStoryDeleted);
        s.writeString(type);
        s.writeLong(date);
        s.writeBoolean(expired);
        s.writeBoolean(canShare);
        s.writeBoolean(canComment);
        s.writeBoolean(local);
        s.writeStreamParcelable(parentStory);
    }

    public static final Serializer.Creator<StoryEntry> CREATOR = new Serializer.CreatorAdapter<StoryEntry>() {
        @Override
        public StoryEntry createFromSerializer(Serializer s) {
            StoryEntry e = new StoryEntry();
            e.id = s.readInt();
            e.ownerId = s.readInt();
            e.accessKey = s.readString();
            e.seen = s.readBoolean();
            e.canSee = s.readBoolean();
            e.repliesEnabled = s.readBoolean();
            e.viewsCount = s.readInt();
            e.repliesCount = s.readInt();
            e.newRepliesCount = s.readInt();
            e.parentStoryId = s.readInt();
            e.parentStoryOwnerId = s.readInt();
            e.parentStoryAccessKey = s.readString();
            e.trackCode = s.readString();
            e.videoUrl = s.readString();
            e.parentStoryDeleted = s.readBoolean();
            e.type = s.readString();
            e.date = s.readLong();
            e.expired = s.readBoolean();
            e.canShare = s.readBoolean();
            e.canComment = s.readBoolean();
            e.local = s.readBoolean();
            e.parentStory = s.readStreamParcelable(StoryEntryExtended.class.getClassLoader());
            return e;
        }

        @Override
        public StoryEntry[] newArray(int size) {
            return new StoryEntry[size];
        }
    };
}

package sova.x.api.models;

import sova.api.Group;
import sova.api.VideoFile;
import sova.x.UserProfile;

/**
 * A live video with its author (a user or a community), as the live screens swipe through them.
 * id names the video ("ownerId_videoId"), key the pair that caches and repositories are keyed by.
 */
public class VideoOwner {

    public final String id;
    public String key;
    public VideoFile video;
    public UserProfile profile;
    public Group group;
    public int ownerId;
    public int videoId;
    /** The position of the video in the list it came from; -1 outside a list. */
    public final int fileIndex;

    public VideoOwner(VideoFile video, int ownerId, int videoId, int fileIndex) {
        this.video = video;
        this.ownerId = ownerId;
        this.videoId = videoId;
        this.fileIndex = fileIndex;
        this.id = ownerId + "_" + videoId;
        this.key = buildKey(video);
    }

    /** A video of a list with its author (a user or a community). */
    public VideoOwner(VideoFile video, UserProfile profile, Group group) {
        this(video, video.ownerId, video.videoId, -1);
        this.profile = profile;
        this.group = group;
    }

    /** "ownerId_videoId" of the video; "" for none. */
    public static String idOf(VideoFile video) {
        return video == null ? "" : video.ownerId + "_" + video.videoId;
    }

    public static String buildKey(VideoFile video) {
        return idOf(video);
    }

    /** The video's id, or the user's id when there is no video. */
    public static String makeId(VideoFile video, UserProfile profile) {
        if (video != null) return idOf(video);
        return profile == null ? "" : String.valueOf(profile.uid);
    }

    public static String key(int ownerId, int ownerType) {
        return ownerId + "_" + ownerType;
    }
}

package sova.x.attachments;

import com.vk.core.serialize.Serializer;

import sova.api.VideoFile;

/**
 * A video attached to a post or message ("video" in the API's attachments).
 */
public class VideoAttachment extends Attachment {
    public static final Serializer.Creator<VideoAttachment> CREATOR = new Serializer.CreatorAdapter<VideoAttachment>() {
        @Override
        public VideoAttachment createFromSerializer(Serializer s) {
            return new VideoAttachment(s);
        }

        @Override
        public VideoAttachment[] newArray(int size) {
            return new VideoAttachment[size];
        }
    };

    public final VideoFile video;

    public VideoAttachment(VideoFile video) {
        this.video = video;
    }

    public VideoAttachment(Serializer s) {
        this(s.<VideoFile>readStreamParcelable(VideoFile.CREATOR));
    }

    public VideoFile getVideoFile() {
        return video;
    }

    /** The video may not be shown here (content_restricted). */
    public static boolean isRestricted(VideoFile video) {
        return video.contentRestricted;
    }

    /** The video is among the user's added videos. */
    public static boolean isInLibrary(VideoFile video) {
        return video.added;
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeStreamParcelable(video);
    }

    @Override
    public String toString() {
        return "video" + video.ownerId + "_" + video.videoId;
    }
}

package sova.x.attachments;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vk.common.links.LinkOpener2;
import com.vk.core.serialize.Serializer;
import com.vk.dto.common.Image;
import com.vk.dto.common.ImageSize;
import com.vk.dto.newsfeed.Owner;
import com.vk.dto.newsfeed.entries.ShitAttachment;
import com.vk.imageloader.view.VKImageView;

import java.util.ArrayList;
import java.util.List;

import sova.api.VideoFile;
import sova.x.NewsEntry;
import sova.x.R;
import sova.x.TimeUtils;
import sova.x.ui.FlowLayout;
import sova.x.data.PostInteract;
import sova.media.Media;
import sova.media.VideoPlaybackFactory;
import sova.x.statistics.Statistic;

/**
 * A video attached to a post or message ("video" in the API's attachments).
 */
public class VideoAttachment extends Attachment implements Image.ConvertToImage, BaseAttachment, FullWidthAttachment {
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
    // an ad's video: the ad entry it belongs to and where its statistics go
    private transient ShitAttachment adAttachment;
    private transient Statistic statistic;
    // the feed plays it by itself, without sound
    private boolean autoPlay;
    private boolean muted;
    // where it is shown (a feed, a post, comments), for the player's statistics, with the post it belongs to
    private transient String referrer;
    private transient PostInteract interact;
    private transient String postKey;
    private transient boolean visible = true;
    private transient int itemType;
    private transient int postId;

    public VideoAttachment(VideoFile video) {
        this.video = video;
    }

    public VideoAttachment(Serializer s) {
        this(s.<VideoFile>readStreamParcelable(VideoFile.CREATOR));
    }

    public VideoFile getVideoFile() {
        return video;
    }

    public ShitAttachment getShitAttachment() {
        return adAttachment;
    }

    public void setAdAttachment(ShitAttachment adAttachment) {
        this.adAttachment = adAttachment;
    }

    public void setStatistic(Statistic statistic) {
        this.statistic = statistic;
    }

    public void setReferrer(String referrer, PostInteract interact) {
        this.referrer = referrer;
        this.interact = interact;
    }

    /** postKey: the post's "owner|author_id" key (AttachmentsItem). */
    public void setReferrer(String referrer, PostInteract interact, String postKey) {
        setReferrer(referrer, interact);
        this.postKey = postKey;
    }

    /** Whether the row showing it is visible (it may autoplay only then). */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The type of the feed entry that shows it. */
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    /** The video's playback, shared with its other views. */
    public Media getMedia() {
        return VideoPlaybackFactory.create(video);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** The video's cover (its size is the video's). */
    @Override
    public Image getImage() {
        List<ImageSize> sizes = new ArrayList<>();
        String url = video.coverUrl != null ? video.coverUrl : video.photoBig;
        if (url != null) {
            sizes.add(new ImageSize(url, video.width, video.height));
        }
        return new Image(sizes);
    }

    @Override
    public View createView(Context context) {
        return getView(context, null);
    }

    /** The video's preview (attach_video: cover with its duration, title, owner), filled by bind. */
    @Override
    public View getView(Context context, View view) {
        if (view == null) {
            view = View.inflate(context, R.layout.attach_video, null);
        }
        bind(view);
        return view;
    }

    /** A post shows the video across its whole width. */
    @Override
    public FlowLayout.LayoutParams getLayoutParams() {
        FlowLayout.LayoutParams lp = FlowLayout.LayoutParams.create();
        lp.fullWidth = true;
        return lp;
    }

    /** The cover's address. */
    @Override
    public String getImageUrl() {
        ImageSize size = getImage().findClosestByWidth(sova.x.NewsEntry.getContentWidth());
        return size != null ? size.getUrl() : null;
    }

    @Override
    public void bindView(View view) {
        bind(view);
    }

    public void bind(View view) {
        VKImageView cover = view.findViewById(R.id.attach_video_cover);
        cover.setAspectRatio(video.width > 0 && video.height > 0 ? video.width / (float) video.height : 16f / 9f);
        ImageSize size = getImage().findClosestByWidth(view.getResources().getDisplayMetrics().widthPixels);
        cover.load(size != null ? size.getUrl() : null);
        ((TextView) view.findViewById(R.id.duration_view)).setText(video.isLive() ? view.getResources().getString(R.string.live_badge) : TimeUtils.formatDuration(video.duration));
        ((TextView) view.findViewById(R.id.attach_title)).setText(video.title);
        ((TextView) view.findViewById(R.id.attach_subtitle)).setText(video.ownerName);
        // a tap opens the video by its ids: a live one in the live player, another as its post
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener2.openVideo(v.getContext(), video.ownerId, video.videoId, referrer != null ? referrer : "",
                        null, video.accessKey != null ? video.accessKey : "", null);
            }
        });
    }

    @Override
    public Image.ConvertToImage.Type getType() {
        return video.isLive() ? Image.ConvertToImage.Type.live : Image.ConvertToImage.Type.video;
    }

    /**
     * The address the player streams the video from: its HLS stream when there is one, else its mp4
     * files from the lowest quality up (quality 0 = the lowest there is); null when it has none.
     */
    public static String getVideoUrl(Context context, VideoFile file, int quality) {
        if (file.hasHls()) {
            return file.hls;
        }
        List<String> files = new ArrayList<>();
        for (String u : new String[]{file.url240, file.url360, file.url480, file.url720, file.url1080, file.url1440, file.url2160}) {
            if (u != null && u.length() > 0) files.add(u);
        }
        if (files.isEmpty()) {
            return null;
        }
        return files.get(Math.min(quality, files.size() - 1));
    }

    /** The video as a post entry of its owner (for its likes and the post screen). */
    public static NewsEntry convertToPost(VideoFile video) {
        NewsEntry entry = new NewsEntry();
        entry.type = NewsEntry.TYPE_VIDEO;
        entry.ownerId = video.ownerId;
        entry.sourceId = video.ownerId;
        entry.postId = video.videoId;
        entry.time = video.date;
        entry.text = video.description;
        entry.author = new Owner(video.ownerId, video.ownerName, video.ownerPhoto, null);
        entry.numLikes = video.likesCount;
        entry.numComments = video.commentsCount;
        entry.numShares = video.repostsCount;
        entry.numViews = video.viewsCount;
        entry.setFlag(NewsEntry.FLAG_LIKED, video.liked);
        entry.trackCode = video.trackCode;
        entry.attachments.add(new VideoAttachment(video));
        return entry;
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

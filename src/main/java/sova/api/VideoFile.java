/*
 * Holds a video and builds it in one of four ways. The JSON constructor reads an API video object
 * and picks fallbacks for ids, counters, previews, play addresses and live state. The copy
 * constructor takes its fields from another instance. serializeTo and the private Serializer
 * constructor, reached through CREATOR, write and read fields in one fixed order. The query
 * methods only read fields, so their answers depend on which path filled the object. equals and
 * hashCode use ownerId and videoId alone.
 */
package sova.api;

import com.vk.core.serialize.Serializer;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.x.auth.AuthSession;
import sova.x.data.PrivacySetting;
import sova.x.data.ResponseParser;

/**
 * A video as lists and the player show it: ids, texts, counters, the viewer's state and where to play it
 * from.
 */
public class VideoFile extends Serializer.StreamParcelableAdapter {

    /** The live_status of a live video that is on air. */
    public static final int LIVE_STATUS_STARTED = 1;
    /** The live_status of a live video announced for later ("upcoming", "waiting"). */
    public static final int LIVE_STATUS_UPCOMING = 2;
    /** The live_status of a live video that has ended. */
    public static final int LIVE_STATUS_FINISHED = 6;

    /**
     * Set equal to videoId by the JSON constructor; equals, hashCode and toString ignore it and
     * use videoId.
     */
    public int id;
    public int videoId;
    public int ownerId;
    public String title;
    public String description;
    public int duration;
    public int date;
    public int viewsCount;
    public int commentsCount;
    public int likesCount;
    public int repostsCount;
    public int sharesCount;
    /**
     * comments, likes and reposts repeat commentsCount, likesCount and repostsCount when parsed
     * from JSON, and are stored separately by the Serializer.
     */
    public int comments;
    public int likes;
    public int reposts;
    public boolean liked;
    public boolean reposted;
    public boolean added;
    public boolean canAdd;
    public boolean canComment;
    public boolean canShare;
    public boolean subscribed;
    /**
     * Not read by the JSON constructor; only copying and deserializing fill it.
     */
    public boolean ownerSubscribed;
    public boolean contentRestricted;
    /**
     * ownerName and ownerPhoto are not parsed from the video object, so a freshly parsed instance
     * has them null.
     */
    public String ownerName;
    public String ownerPhoto;
    /**
     * The list-size preview; getPreviewUrl returns it, and thumbUrl starts as the same value.
     */
    public String photo;
    public String photoBig;
    public String thumbUrl;
    /**
     * Set by the JSON constructor to the best mp4 up to 720p, or else to playerUrl; needsUpdate
     * treats null here as nothing to play.
     */
    public String url;
    public String urlExternal;
    public String platform;
    public String accessKey;
    public String trackCode;
    public String localFile;
    // the upload that sends this local video (UploadManager id); 0 for a video on the server
    public int uploadId;
    // the files of each quality ("files": mp4_240 ... mp4_2160, hls); null when absent
    public String url240;
    public String url360;
    public String url480;
    public String url720;
    public String url1080;
    public String url1440;
    public String url2160;
    public String hls;
    // the DASH manifest
    public String dashUrl;
    // a line under the owner's name (live videos in the discover feed); not parsed
    public String ownerSubtitle;
    public boolean canSubscribe;
    // the biggest cover image
    public String coverUrl;
    // when this copy came from the API (SystemClock.elapsedRealtime())
    public long loadTime;
    /**
     * Both privacy lists start empty and are never null after any shown constructor; parsed ones
     * hold at most one rule.
     */
    public List<PrivacySetting.PrivacyRule> privacyView = new ArrayList<>();
    public List<PrivacySetting.PrivacyRule> privacyComment = new ArrayList<>();
    public int width;
    public int height;
    /**
     * 0 or one of the LIVE_STATUS_* constants; 0 means not a live video.
     */
    public int liveStatus;
    public int viewersCount;
    /**
     * Not parsed from JSON; only copying and deserializing carry it.
     */
    public int startPosition;
    public boolean processing;
    /** The embedded player's address ("player"). */
    public String playerUrl;
    /** Set by the chat's mapper (its copy of the engine's video); not in the API object. */
    public String conversionId, embedUrl, uploadUrl, smallThumbUrl;
    public boolean isReady;
    /** Live broadcast settings (the live screens set and read them; not parsed here). */
    public boolean liveEnabled, superCommentsAllowed, vkDonations, daDonations, donationsEnabled, showBalance;
    public int balance;
    public String donationAlertsId, donationAlertsUser, donationEmail, donationEmailFormat, donationPhone, donationPhoneFormat;
    /** Plays again from the start when it ends ("repeat"). */
    public boolean repeat;
    /** The player's state code of this copy (4: cannot be played); no parser sets it yet. */
    public int status;

    /**
     * Leaves every field at its default, with empty privacy lists; callers fill fields directly.
     */
    public VideoFile() {
    }

    /**
     * The privacy lists are copied into new ArrayLists, so adding or removing rules on the copy
     * leaves v's lists alone; the rule objects themselves are shared.
     */
    public VideoFile(VideoFile v) {
        id = v.id;
        videoId = v.videoId;
        ownerId = v.ownerId;
        title = v.title;
        description = v.description;
        duration = v.duration;
        date = v.date;
        viewsCount = v.viewsCount;
        commentsCount = v.commentsCount;
        likesCount = v.likesCount;
        repostsCount = v.repostsCount;
        sharesCount = v.sharesCount;
        comments = v.comments;
        likes = v.likes;
        reposts = v.reposts;
        liked = v.liked;
        reposted = v.reposted;
        added = v.added;
        canAdd = v.canAdd;
        canComment = v.canComment;
        canShare = v.canShare;
        subscribed = v.subscribed;
        ownerSubscribed = v.ownerSubscribed;
        contentRestricted = v.contentRestricted;
        ownerName = v.ownerName;
        ownerPhoto = v.ownerPhoto;
        photo = v.photo;
        photoBig = v.photoBig;
        thumbUrl = v.thumbUrl;
        url = v.url;
        urlExternal = v.urlExternal;
        platform = v.platform;
        accessKey = v.accessKey;
        trackCode = v.trackCode;
        localFile = v.localFile;
        uploadId = v.uploadId;
        url240 = v.url240;
        url360 = v.url360;
        url480 = v.url480;
        url720 = v.url720;
        url1080 = v.url1080;
        url1440 = v.url1440;
        url2160 = v.url2160;
        hls = v.hls;
        dashUrl = v.dashUrl;
        ownerSubtitle = v.ownerSubtitle;
        canSubscribe = v.canSubscribe;
        coverUrl = v.coverUrl;
        loadTime = v.loadTime;
        privacyView = new ArrayList<>(v.privacyView);
        privacyComment = new ArrayList<>(v.privacyComment);
        width = v.width;
        height = v.height;
        liveStatus = v.liveStatus;
        viewersCount = v.viewersCount;
        startPosition = v.startPosition;
        processing = v.processing;
        playerUrl = v.playerUrl;
        conversionId = v.conversionId;
        embedUrl = v.embedUrl;
        uploadUrl = v.uploadUrl;
        smallThumbUrl = v.smallThumbUrl;
        isReady = v.isReady;
        liveEnabled = v.liveEnabled;
        superCommentsAllowed = v.superCommentsAllowed;
        vkDonations = v.vkDonations;
        daDonations = v.daDonations;
        donationsEnabled = v.donationsEnabled;
        showBalance = v.showBalance;
        donationAlertsId = v.donationAlertsId;
        balance = v.balance;
        donationAlertsUser = v.donationAlertsUser;
        donationEmail = v.donationEmail;
        donationEmailFormat = v.donationEmailFormat;
        donationPhone = v.donationPhone;
        donationPhoneFormat = v.donationPhoneFormat;
        repeat = v.repeat;
        status = v.status;
    }

    /**
     * Absent keys fall back to 0, false, empty text or null, as chosen per key below.
     */
    public VideoFile(JSONObject o) {
        // The "vid" fallback is read only when "id" is absent; e.g. {"vid": 7} gives videoId 7 and
        // id 7.
        videoId = o.optInt("id", o.optInt("vid"));
        id = videoId;
        ownerId = o.optInt("owner_id");
        title = o.optString("title", "");
        description = o.optString("description", "");
        duration = o.optInt("duration");
        date = o.optInt("date");
        viewsCount = o.optInt("views");
        JSONObject c = o.optJSONObject("comments");
        // The API may send comments either as an object with a count or as a plain number; both
        // shapes give the same count.
        commentsCount = c != null ? c.optInt("count") : o.optInt("comments");
        comments = commentsCount;
        JSONObject l = o.optJSONObject("likes");
        if (l != null) {
            likesCount = l.optInt("count");
            // liked is only true when user_likes is exactly 1; without a likes object it stays
            // false and likesCount stays 0.
            liked = l.optInt("user_likes") == 1;
        }
        likes = likesCount;
        JSONObject r = o.optJSONObject("reposts");
        if (r != null) {
            repostsCount = r.optInt("count");
            reposted = r.optInt("user_reposted") == 1;
        }
        reposts = repostsCount;
        // There is no separate shares counter in the JSON, so sharesCount mirrors the reposts
        // count.
        sharesCount = repostsCount;
        added = o.optInt("is_added") == 1;
        canAdd = o.optInt("can_add") == 1;
        canComment = o.optInt("can_comment") == 1;
        // Unlike the other flags, canShare defaults to true when can_repost is absent.
        canShare = o.optInt("can_repost", 1) == 1;
        subscribed = o.optInt("is_subscribed") == 1;
        // Only the presence of the key matters, whatever its value; isBlocked and isUnavailable
        // both read this flag.
        contentRestricted = o.has("content_restricted");
        photo = o.optString("photo_320", o.optString("photo_130", null));
        // photoBig prefers photo_800, then photo_640, then the small photo chosen above.
        photoBig = o.optString("photo_800", o.optString("photo_640", photo));
        thumbUrl = photo;
        JSONObject files = o.optJSONObject("files");
        if (files != null) {
            // The play address prefers mp4_720, then 480, 360 and 240, and never the larger files.
            // For example, files with only mp4_360 and mp4_1080 give url = mp4_360.
            url = files.optString("mp4_720", files.optString("mp4_480", files.optString("mp4_360", files.optString("mp4_240", null))));
            urlExternal = files.optString("external", null);
            url240 = files.optString("mp4_240", null);
            url360 = files.optString("mp4_360", null);
            url480 = files.optString("mp4_480", null);
            url720 = files.optString("mp4_720", null);
            url1080 = files.optString("mp4_1080", null);
            url1440 = files.optString("mp4_1440", null);
            url2160 = files.optString("mp4_2160", null);
            hls = files.optString("hls", null);
            // The dash_uni manifest wins over dash_sep when both are present.
            dashUrl = files.optString("dash_uni", files.optString("dash_sep", null));
        }
        canSubscribe = o.optInt("can_subscribe") == 1;
        // The cover starts as photoBig and is replaced below by the widest image that has a url.
        coverUrl = photoBig;
        JSONArray images = o.optJSONArray("image");
        if (images != null) {
            // Because best starts at -1, even an image without a width (read as 0) is taken when
            // it is the only one. The strict > keeps the first of equal widths. For widths 130,
            // 800 and 320 the 800 entry wins.
            int best = -1;
            for (int i = 0; i < images.length(); i++) {
                JSONObject im = images.optJSONObject(i);
                if (im != null && im.optInt("width") > best) {
                    best = im.optInt("width");
                    // An entry without a url keeps the previous cover but still raises best, so
                    // narrower later images cannot replace it.
                    coverUrl = im.optString("url", coverUrl);
                }
            }
        }
        // elapsedRealtime counts from device boot, so getUpdateTime values can only be compared
        // with others taken since that boot.
        loadTime = SystemClock.elapsedRealtime();
        privacyView = parsePrivacy(o.optJSONObject("privacy_view"));
        privacyComment = parsePrivacy(o.optJSONObject("privacy_comment"));
        playerUrl = o.optString("player", null);
        // Falling back to the embedded player keeps needsUpdate false for videos whose only source
        // is "player".
        if (url == null) url = playerUrl;
        platform = o.optString("platform", null);
        accessKey = o.optString("access_key", null);
        trackCode = o.optString("track_code", null);
        width = o.optInt("width");
        height = o.optInt("height");
        String live = o.optString("live_status", "");
        // The live_status string decides first: "started" gives 1, "finished" gives 6, and
        // "upcoming" or "waiting" give 2. Only when none of these matches does the older "live"
        // flag give 1, else 0. For example, live_status "waiting" gives 2, and no live_status with
        // live=1 gives 1.
        liveStatus = "started".equals(live) ? LIVE_STATUS_STARTED : "finished".equals(live) ? LIVE_STATUS_FINISHED
                : "upcoming".equals(live) || "waiting".equals(live) ? LIVE_STATUS_UPCOMING : o.optInt("live") == 1 ? LIVE_STATUS_STARTED : 0;
        viewersCount = o.optInt("spectators");
        processing = o.optInt("processing") == 1;
        repeat = o.optInt("repeat") == 1;
    }

    /** The rule of an API privacy object ({"category": "all"|"friends"|"only_me" ...}); empty when absent. */
    private static List<PrivacySetting.PrivacyRule> parsePrivacy(JSONObject p) {
        List<PrivacySetting.PrivacyRule> rules = new ArrayList<>();
        // Only the category is read, and it serves as both key and title of the single rule. A
        // null object or one without a category gives an empty list.
        if (p != null && p.has("category")) {
            String category = p.optString("category");
            rules.add(new PrivacySetting.PrivacyRule(category, category));
        }
        return rules;
    }

    public boolean hasHls() {
        // An empty hls string counts as no stream here, though needsUpdate treats any non-null hls
        // as a source.
        return hls != null && hls.length() > 0;
    }

    /** Only the 240p/360p files exist. */
    public boolean isLowQualityOnly() {
        // True only if no 480p or larger file exists and at least one of 240p and 360p does. A
        // url360-only video gives true; a video with no files gives false.
        return url480 == null && url720 == null && url1080 == null && url1440 == null && url2160 == null
                && (url240 != null || url360 != null);
    }

    /** A video of the signed-in user. */
    public boolean isOwn() {
        // Compares ownerId with the signed-in account through AuthSession.
        return AuthSession.isCurrentUser(ownerId);
    }

    /** A video without an owner to show. */
    public boolean isAnonymous() {
        // A JSON object without owner_id leaves ownerId 0, so such a video counts as anonymous.
        return ownerId == 0;
    }

    /** The list-size preview. */
    public String getPreviewUrl() {
        return photo;
    }

    public boolean isLive() {
        return liveStatus == LIVE_STATUS_STARTED;
    }

    public boolean isUpcoming() {
        return liveStatus == LIVE_STATUS_UPCOMING;
    }

    public boolean isProcessing() {
        return processing;
    }

    /** Played by another site (no file of its own). */
    public boolean isExternal() {
        return urlExternal != null && urlExternal.length() > 0;
    }

    public boolean isUnavailable() {
        return contentRestricted;
    }

    public boolean isBlocked() {
        // Reads the same flag as isUnavailable, so the two always agree.
        return contentRestricted;
    }

    /** A file of its own that can start playing in a list now. */
    public boolean canAutoPlay() {
        // Any one of these blocks autoplay: an external player, restricted content, server-side
        // processing, or no known source.
        return !isExternal() && !isBlocked() && !isProcessing() && !needsUpdate();
    }

    /** Nothing to play from is known (a copy without its files): the player fetches the video first. */
    public boolean needsUpdate() {
        // External videos never need an update. Otherwise url, hls and dashUrl must all be null,
        // so an empty but non-null hls still counts as a source.
        return !isExternal() && url == null && hls == null && dashUrl == null;
    }

    /** When this copy came from the API (SystemClock.elapsedRealtime()). */
    public long getUpdateTime() {
        return loadTime;
    }

    /** No video (an answer without one). */
    public boolean isEmpty() {
        // Both ids must be 0; a parsed object with only an owner_id is not empty.
        return id == 0 && ownerId == 0;
    }

    @Override
    public void serializeTo(Serializer s) {
        // The write order here is the stored format. The private Serializer constructor must read
        // the same types in the same order, so a new field has to go in at the same position in
        // both.
        s.writeInt(id);
        s.writeInt(videoId);
        s.writeInt(ownerId);
        s.writeString(title);
        s.writeString(description);
        s.writeInt(duration);
        s.writeInt(date);
        s.writeInt(viewsCount);
        s.writeInt(commentsCount);
        s.writeInt(likesCount);
        s.writeInt(repostsCount);
        s.writeInt(sharesCount);
        s.writeInt(comments);
        s.writeInt(likes);
        s.writeInt(reposts);
        s.writeBoolean(liked);
        s.writeBoolean(reposted);
        s.writeBoolean(added);
        s.writeBoolean(canAdd);
        s.writeBoolean(canComment);
        s.writeBoolean(canShare);
        s.writeBoolean(subscribed);
        s.writeBoolean(ownerSubscribed);
        s.writeBoolean(contentRestricted);
        s.writeString(ownerName);
        s.writeString(ownerPhoto);
        s.writeString(photo);
        s.writeString(photoBig);
        s.writeString(thumbUrl);
        s.writeString(url);
        s.writeString(urlExternal);
        s.writeString(platform);
        s.writeString(accessKey);
        s.writeString(trackCode);
        s.writeString(localFile);
        s.writeInt(width);
        s.writeInt(height);
        s.writeInt(liveStatus);
        s.writeInt(viewersCount);
        s.writeInt(startPosition);
        s.writeBoolean(processing);
        // repeat is written right after processing, not in declaration order; the reader follows
        // this order.
        s.writeBoolean(repeat);
        s.writeInt(uploadId);
        s.writeString(url240);
        s.writeString(url360);
        s.writeString(url480);
        s.writeString(url720);
        s.writeString(url1080);
        s.writeString(url1440);
        s.writeString(url2160);
        s.writeString(hls);
        s.writeString(dashUrl);
        s.writeBoolean(canSubscribe);
        s.writeString(coverUrl);
        s.writeLong(loadTime);
        writeRules(s, privacyView);
        writeRules(s, privacyComment);
        s.writeString(playerUrl);
        s.writeString(conversionId);
        s.writeString(embedUrl);
        s.writeString(uploadUrl);
        s.writeString(smallThumbUrl);
        s.writeBoolean(isReady);
        s.writeBoolean(liveEnabled);
        s.writeBoolean(superCommentsAllowed);
        s.writeBoolean(vkDonations);
        s.writeBoolean(daDonations);
        s.writeBoolean(donationsEnabled);
        s.writeBoolean(showBalance);
        s.writeString(donationAlertsId);
        s.writeInt(balance);
        s.writeString(donationAlertsUser);
        s.writeString(donationEmail);
        s.writeString(donationEmailFormat);
        s.writeString(donationPhone);
        s.writeString(donationPhoneFormat);
    }

    private static void writeRules(Serializer s, List<PrivacySetting.PrivacyRule> rules) {
        // The count goes first so readRules knows how many key and title pairs follow.
        s.writeInt(rules.size());
        for (PrivacySetting.PrivacyRule r : rules) {
            s.writeString(r.key());
            s.writeString(r.getTitle());
        }
    }

    private static List<PrivacySetting.PrivacyRule> readRules(Serializer s) {
        List<PrivacySetting.PrivacyRule> rules = new ArrayList<>();
        // Counts down from the stored size, so a stored 0 gives an empty list.
        for (int i = s.readInt(); i > 0; i--) {
            rules.add(new PrivacySetting.PrivacyRule(s.readString(), s.readString()));
        }
        return rules;
    }

    /**
     * Mirrors serializeTo step by step. Each read must match the written type and position, or
     * every later field is read from the wrong bytes.
     */
    private VideoFile(Serializer s) {
        id = s.readInt();
        videoId = s.readInt();
        ownerId = s.readInt();
        title = s.readString();
        description = s.readString();
        duration = s.readInt();
        date = s.readInt();
        viewsCount = s.readInt();
        commentsCount = s.readInt();
        likesCount = s.readInt();
        repostsCount = s.readInt();
        sharesCount = s.readInt();
        comments = s.readInt();
        likes = s.readInt();
        reposts = s.readInt();
        liked = s.readBoolean();
        reposted = s.readBoolean();
        added = s.readBoolean();
        canAdd = s.readBoolean();
        canComment = s.readBoolean();
        canShare = s.readBoolean();
        subscribed = s.readBoolean();
        ownerSubscribed = s.readBoolean();
        contentRestricted = s.readBoolean();
        ownerName = s.readString();
        ownerPhoto = s.readString();
        photo = s.readString();
        photoBig = s.readString();
        thumbUrl = s.readString();
        url = s.readString();
        urlExternal = s.readString();
        platform = s.readString();
        accessKey = s.readString();
        trackCode = s.readString();
        localFile = s.readString();
        width = s.readInt();
        height = s.readInt();
        liveStatus = s.readInt();
        viewersCount = s.readInt();
        startPosition = s.readInt();
        processing = s.readBoolean();
        repeat = s.readBoolean();
        uploadId = s.readInt();
        url240 = s.readString();
        url360 = s.readString();
        url480 = s.readString();
        url720 = s.readString();
        url1080 = s.readString();
        url1440 = s.readString();
        url2160 = s.readString();
        hls = s.readString();
        dashUrl = s.readString();
        canSubscribe = s.readBoolean();
        coverUrl = s.readString();
        loadTime = s.readLong();
        privacyView = readRules(s);
        privacyComment = readRules(s);
        playerUrl = s.readString();
        conversionId = s.readString();
        embedUrl = s.readString();
        uploadUrl = s.readString();
        smallThumbUrl = s.readString();
        isReady = s.readBoolean();
        liveEnabled = s.readBoolean();
        superCommentsAllowed = s.readBoolean();
        vkDonations = s.readBoolean();
        daDonations = s.readBoolean();
        donationsEnabled = s.readBoolean();
        showBalance = s.readBoolean();
        donationAlertsId = s.readString();
        balance = s.readInt();
        donationAlertsUser = s.readString();
        donationEmail = s.readString();
        donationEmailFormat = s.readString();
        donationPhone = s.readString();
        donationPhoneFormat = s.readString();
    }

    /**
     * Lets response parsing build a VideoFile from each JSON object through the JSON constructor.
     */
    public static final ResponseParser<VideoFile> PARSER = new ResponseParser<VideoFile>() {
        @Override
        public VideoFile parse(JSONObject json) throws JSONException {
            return new VideoFile(json);
        }
    };

    /**
     * The Serializer framework uses this to rebuild instances from the private constructor and to
     * make typed arrays.
     */
    public static final Serializer.Creator<VideoFile> CREATOR = new Serializer.CreatorAdapter<VideoFile>() {
        @Override
        public VideoFile createFromSerializer(Serializer s) {
            return new VideoFile(s);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Two instances with the same owner and video are equal even if counters, flags or id
        // differ, so collections treat a refreshed copy as the same video.
        return o instanceof VideoFile && ((VideoFile) o).ownerId == ownerId && ((VideoFile) o).videoId == videoId;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping equal objects' hashes equal; e.g. ownerId 2
        // and videoId 5 give 67.
        return 31 * ownerId + videoId;
    }

    @Override
    public String toString() {
        // Gives the owner and video pair in the API's attachment form; ownerId -5 and videoId 10
        // give "video-5_10".
        return "video" + ownerId + "_" + videoId;
    }
}

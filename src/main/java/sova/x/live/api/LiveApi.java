package sova.x.live.api;


import com.vk.api.likes.AddLike;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import sova.api.ApiRequest;
import sova.api.ApiRequest2;
import sova.api.Group;
import sova.api.VideoFile;
import sova.api.video.AddVideoMethod;
import sova.api.video.CreateCommentMethod;
import sova.api.video.DeleteVideoMethod;
import sova.api.video.GetRecommendedLiveVideosRequest;
import sova.api.video.IsVideoAddedRequest;
import sova.api.video.LiveAddBanRequest;
import sova.api.video.LiveDeleteBanRequest;
import sova.api.video.LiveHeartbeatRequest;
import sova.api.video.LiveSendStickerRequest;
import sova.api.video.LiveStopHeartbeatMethod;
import sova.api.video.LiveSubscribeRequest;
import sova.x.UserProfile;
import sova.x.api.filters.UserFilterList;
import sova.x.api.models.LiveSpectators;
import sova.x.api.models.VideoOwner;
import sova.x.auth.AuthSession;
import sova.x.live.api.models.RedDotClearedEvent;
import sova.x.live.api.models.RedDotShownEvent;

/**
 * The live screens' calls of the web API, as Observables that answer on the main thread, and the
 * little state the screens share: comments liked in this run, and the "new broadcasts" red dot of
 * the carousel button (set when a reload of the carousel comes after the list was last looked at,
 * cleared when the list is shown).
 */
public final class LiveApi {

    /** Seconds between two heartbeats while a broadcast is watched. */
    private static final long HEARTBEAT_PERIOD = 15;

    private static volatile LiveApi instance;

    private static final Set<String> likedComments = Collections.synchronizedSet(new HashSet<String>());
    private static long stopTime;
    private static long viewTime;

    private boolean redDot;

    public static LiveApi getInstance() {
        if (instance == null) {
            synchronized (LiveApi.class) {
                if (instance == null) {
                    instance = new LiveApi();
                }
            }
        }
        return instance;
    }

    private static <T> Observable<T> ui(ApiRequest2<T> request) {
        return request.toObservable().observeOn(AndroidSchedulers.mainThread());
    }

    // ---- owners and videos

    /**
     * Live broadcasts recommended now, near the given place, filtered by the stream filters; the
     * broadcast with the id excludeId (VideoOwner.id) is left out.
     */
    public Observable<List<VideoOwner>> getRecommended(final String excludeId, String lat, String lng, JSONObject filters) {
        return ui(new GetRecommendedLiveVideosRequest(lat, lng, filters)).map(new Function<Object, List<VideoOwner>>() {
            @Override
            public List<VideoOwner> apply(Object o) {
                List<VideoOwner> owners = new ArrayList<>((List<VideoOwner>) o);
                if (excludeId != null) {
                    for (Iterator<VideoOwner> it = owners.iterator(); it.hasNext(); ) {
                        if (excludeId.equals(it.next().id)) {
                            it.remove();
                        }
                    }
                }
                return owners;
            }
        });
    }

    /** The video with its owner (profile or community). */
    public Observable<VideoOwner> loadVideoOwner(int videoId, int ownerId) {
        return ui(new VideoOwnerRequest(ownerId, videoId));
    }

    /**
     * Spectators of a broadcast: a heartbeat now and every HEARTBEAT_PERIOD seconds while
     * subscribed (stopWatching ends the watch on the server).
     */
    public Observable<LiveSpectators> loadSpectators(final int videoId, final int ownerId, final int count, final boolean extended) {
        return Observable.interval(0, HEARTBEAT_PERIOD, TimeUnit.SECONDS)
                .concatMap(new Function<Long, Observable<LiveSpectators>>() {
                    @Override
                    public Observable<LiveSpectators> apply(Long tick) {
                        ApiRequest2<LiveSpectators> request = new LiveHeartbeatRequest(ownerId, videoId, count, extended);
                        return request.toObservable();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Object> stopWatching(int ownerId, int videoId) {
        return ui(new LiveStopHeartbeatMethod(ownerId, videoId));
    }

    public static Observable<Boolean> isVideoAdded(int targetId, int videoId, int ownerId) {
        ApiRequest2<Boolean> request = new IsVideoAddedRequest(targetId, ownerId, videoId);
        return ui(request);
    }

    public static Observable<Object> addVideo(int videoId, int ownerId) {
        return ui(new AddVideoMethod(ownerId, videoId));
    }

    public static Observable<Object> removeVideo(int videoId, int ownerId) {
        return ui(new DeleteVideoMethod(ownerId, videoId, AuthSession.getCurrent().getUid()));
    }

    // ---- owner settings

    /** Blocking the notifications of an owner's broadcasts unsubscribes from them. */
    public static Observable<Object> setNotificationsBlocked(int ownerId, boolean block) {
        return ui(new LiveSubscribeRequest(ownerId, !block));
    }

    /** Hides an owner's broadcasts from the recommendations. */
    public static Observable<Object> hide(int ownerId) {
        return ui(new LiveAddBanRequest(Collections.singletonList(ownerId)));
    }

    public static Observable<Object> unhide(int ownerId) {
        return ui(new LiveDeleteBanRequest(Collections.singletonList(ownerId)));
    }

    /** The users and communities hidden from the recommendations. */
    public static Observable<UserFilterList.LiveAudienceState> getBannedLists() {
        return ui(new BannedListsRequest());
    }

    // ---- chat

    public Observable<Object> like(int videoId, int ownerId) {
        return ui(new AddLike("video", ownerId, videoId, null));
    }

    public Observable<Integer> sendComment(int videoId, int ownerId, String text, boolean superComment) {
        ApiRequest2<Integer> request = new CreateCommentMethod(videoId, ownerId, text, superComment, 0, 0, false);
        return ui(request);
    }

    public static Observable<Object> sendSticker(int videoId, int ownerId, int stickerId) {
        return ui(new LiveSendStickerRequest(ownerId, videoId, stickerId));
    }

    /** Likes (like true) or unlikes a chat comment; isLiked answers from the outcome. */
    public Observable<Object> setCommentLike(final boolean like, final int ownerId, final int commentId) {
        ApiRequest<Object> request = new ApiRequest<>(like ? "likes.add" : "likes.delete");
        request.param("type", "video_comment").param("owner_id", ownerId).param("item_id", commentId);
        return ui(request).doOnNext(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (like) {
                    likedComments.add(ownerId + "_" + commentId);
                } else {
                    likedComments.remove(ownerId + "_" + commentId);
                }
            }
        });
    }

    public static boolean isLiked(int ownerId, int commentId) {
        return likedComments.contains(ownerId + "_" + commentId);
    }

    // ---- carousel red dot

    public boolean hasRedDot() {
        return redDot;
    }

    /** The carousel was loaded again: shows the red dot unless the list was looked at since the player stopped. */
    public void markReloaded() {
        if (!redDot && viewTime <= stopTime) {
            redDot = true;
            EventBus.getInstance().post(RedDotShownEvent.create());
        }
    }

    /** The carousel list is on screen: clears the red dot. */
    public static void reportViewTime(long time) {
        viewTime = time;
        LiveApi api = getInstance();
        if (api.redDot) {
            api.redDot = false;
            EventBus.getInstance().post(RedDotClearedEvent.create());
        }
    }

    /** The carousel list left the screen. */
    public void stopTracking() {
        viewTime = System.currentTimeMillis();
    }

    public static void setStopTime(long time) {
        stopTime = time;
    }

    /** The player closed: forgets the red dot. */
    public void release() {
        redDot = false;
    }

    /** video.get of one video with its owner's profile or community. */
    private static final class VideoOwnerRequest extends ApiRequest2<VideoOwner> {
        VideoOwnerRequest(int ownerId, int videoId) {
            super("video.get");
            param("videos", ownerId + "_" + videoId);
            param("extended", 1);
            param("fields", "photo_50,photo_100,photo_200,verified,sex,friend_status");
        }

        @Override
        public Object parseResponse(JSONObject json) throws Exception {
            JSONObject response = json.getJSONObject("response");
            VideoFile video = new VideoFile(response.getJSONArray("items").getJSONObject(0));
            Map<Integer, UserProfile> profiles = parseProfiles(response.optJSONArray("profiles"));
            Map<Integer, Group> groups = parseGroups(response.optJSONArray("groups"));
            VideoOwner owner = new VideoOwner(video, video.ownerId, video.videoId, -1);
            owner.profile = profiles.get(video.ownerId);
            owner.group = groups.get(-video.ownerId);
            return owner;
        }
    }

    private static final class BannedListsRequest extends ApiRequest2<UserFilterList.LiveAudienceState> {
        BannedListsRequest() {
            super("video.liveGetBanned");
            param("extended", 1);
            param("fields", "photo_50,photo_100");
        }

        @Override
        public Object parseResponse(JSONObject json) throws Exception {
            JSONObject response = json.getJSONObject("response");
            UserFilterList.LiveAudienceState state = new UserFilterList.LiveAudienceState();
            state.users.addAll(parseProfiles(response.optJSONArray("profiles")).values());
            for (Group group : parseGroups(response.optJSONArray("groups")).values()) {
                state.groups.add(new UserProfile(group));
            }
            return state;
        }
    }

    static Map<Integer, UserProfile> parseProfiles(JSONArray array) {
        Map<Integer, UserProfile> profiles = new HashMap<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            UserProfile profile = new UserProfile(array.optJSONObject(i));
            profiles.put(profile.uid, profile);
        }
        return profiles;
    }

    static Map<Integer, Group> parseGroups(JSONArray array) {
        Map<Integer, Group> groups = new HashMap<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Group group = new Group(array.optJSONObject(i));
            groups.put(group.id, group);
        }
        return groups;
    }
}

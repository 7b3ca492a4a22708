/*
 * Holds the stories state in static fields and links API requests, the preference cache and upload
 * callbacks to listeners through one EventBus. Each story list response is saved as raw JSON under
 * one preference key. buildContainers then turns it into containers, putting the current user's
 * container first and mixing in pending uploads as local StoryEntry objects. An upload enters
 * pendingUploads when it starts and may be shown. The onUpload* callbacks update it by upload id,
 * and it leaves on success or cancel. Each change posts an event and usually rebuilds the
 * containers from the cache.
 */
package com.vk.stories;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.vk.attachpicker.events.EventBus;
import com.vk.core.preference.Preference;
import com.vk.core.thread.ThreadPools;
import com.vk.core.util.AppContextHolder;
import com.vk.core.util.CollectionUtils;
import com.vk.core.util.ToastUtils;
import com.vk.dto.stories.model.GetStoriesResponse;
import com.vk.dto.stories.model.StoriesContainer;
import com.vk.dto.stories.model.StoryEntry;
import com.vk.dto.stories.model.StoryEntryExtended;
import com.vk.dto.stories.model.StoryOwner;
import com.vk.dto.stories.model.StoryUploadParams;
import com.vk.media.camera.CameraRender;
import com.vk.stories.util.StoriesVideoEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.x.R;
import sova.api.ApiRequest2;
import sova.api.Group;
import sova.api.ResultListener;
import sova.x.api.stories.DeleteStory;
import sova.x.api.stories.GetStories;
import sova.x.api.stories.HideAllReplies;
import sova.x.api.stories.HideReply;
import sova.x.api.stories.MarkRepliesSeen;
import sova.x.api.stories.MarkStorySeen;
import sova.x.api.stories.StoriesAddBan;
import sova.x.api.stories.StoriesDeleteBan;
import sova.x.auth.AuthSession;
import sova.x.data.Groups;
import sova.x.mods.SOVA;
import sova.x.upload.PhotoStoryUploadTask;
import sova.x.upload.UploadManager;
import sova.x.upload.VideoStoryUploadTask;
import sova.app.utils.L;

/**
 * Contains pending uploads.
 * Builds containers from cached stories plus pending uploads.
 */
public final class StoriesController {
    /**
     * Every event here goes through this bus with an integer code. The field is package-visible,
     * and StoriesControllerFeedCallback posts on it directly.
     */
    static final EventBus events = new EventBus();
    /**
     * Set by setEncoderParameters; null until it is set and again after it is cleared.
     */
    private static StoriesVideoEncoder.Parameters encoderParameters;
    /**
     * A key sits in sendingStoryKeys while its request is in flight and moves here on success.
     * Keys leave this set only with clearStories (at sign-out), so each story is reported at most once per user.
     */
    private static final HashSet<String> sentStoryKeys = new HashSet<>();
    /**
     * viewStory removes the key in both its success and error callbacks. After a failed request
     * the key is in neither set, so a later view sends it again.
     */
    private static final HashSet<String> sendingStoryKeys = new HashSet<>();
    /**
     * Local uploads in enqueue order. uploadPhotoStory and uploadVideoStory add them,
     * onUploadFinished and cancelUpload remove them, and clearStories empties the list. A failed
     * upload stays here, marked failed, so retryUpload can still find it.
     */
    private static final LinkedList<PendingStory> pendingUploads = new LinkedList<>();

    public static EventBus getEvents() {
        return events;
    }

    public static StoriesVideoEncoder.Parameters getEncoderParameters() {
        return encoderParameters;
    }

    /**
     * @see #getEncoderParameters()
     */
    public static void setEncoderParameters(StoriesVideoEncoder.Parameters parameters) {
        // Only clearing to null releases the old overlay's stickers. Replacing one non-null
        // parameters object with another leaves the previous overlay untouched.
        if (parameters == null && encoderParameters != null && encoderParameters.getOverlay() != null) {
            encoderParameters.getOverlay().clearStickers();
        }
        encoderParameters = parameters;
    }

    /**
     * Called when user watching story
     */
    public static void viewStory(final StoryEntry entry, SourceType sourceType) {
        // When SOVA.dnrStories() returns true, no seen-report is sent and no event is posted.
        if (SOVA.dnrStories()) {
            return;
        }
        if (entry != null) {
            final String key = entry.getUniqueKey();
            // A key that is already reported or currently being reported is skipped. Repeated
            // calls while the request is in flight therefore send only one request.
            if (sentStoryKeys.contains(key) || sendingStoryKeys.contains(key)) {
                return;
            }
            // The key is reserved before the request starts; without this, a second call that
            // arrives before the response would send a duplicate.
            sendingStoryKeys.add(key);
            new MarkStorySeen(entry.ownerId, entry.id, entry.accessKey, sourceType.getText())
                    .toObservable()
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            // The key is added to sentStoryKeys before it leaves sendingStoryKeys,
                            // so it stays in at least one set throughout. Event 100 then carries
                            // the entry.
                            sentStoryKeys.add(key);
                            sendingStoryKeys.remove(key);
                            events.post(100, entry);
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            sendingStoryKeys.remove(key);
                        }
                    });
        }
    }

    public static void hideStory(final StoryEntry entry) {
        if (entry == null) {
            return;
        }
        // Sends a MarkRepliesSeen request for the entry's owner and id. On success event 106 is
        // posted with the entry; the empty consumer below swallows any error.
        new MarkRepliesSeen(entry.ownerId, entry.id)
                .toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        events.post(106, entry);
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {

                    }
                });
    }

    /**
     * Loads stories of the given owner, optionally with a tracking code.
     */
    public static void loadStories(Context context, int ownerId, String trackingCode, final ResultListener<GetStoriesResponse> listener) {
        StoriesAddBan request = new StoriesAddBan(ownerId);
        // TextUtils.isEmpty treats both null and an empty string as absent, so track_code is sent
        // only with a non-empty value.
        if (!TextUtils.isEmpty(trackingCode)) {
            request.param("track_code",trackingCode);
        }
        ApiRequest2<GetStoriesResponse> api = request.setCallback(new ResultListener<GetStoriesResponse>() {
            @Override
            public void onResult(GetStoriesResponse response) {
                // The raw JSON is cached before the containers are built, so later
                // getCachedStories and refreshCachedStories calls read this response. The event is
                // posted before the caller's listener runs.
                saveCachedStories(response.json);
                events.post(101, buildContainersDefault(response.stories));
                if (listener != null) {
                    listener.onResult(response);
                }
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
        // Without a context the request runs with no progress wrapper.
        if (context != null) {
            api.wrapProgress(context);
        }
        Looper.getMainLooper();
        api.exec();
    }

    public static void hideStoryFromFeed(final StoryEntry entry, Context context, final ResultListener listener) {
        // Sends HideReply for the entry. Success posts event 108 with the entry and passes the
        // result object to the listener. Failure calls onError with null, so the listener gets no
        // error detail.
        new HideReply(entry.ownerId, entry.id, entry.accessKey)
                .wrapProgress(context)
                .toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        events.post(108, entry);
                        if (listener != null) {
                            listener.onResult(o);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (listener != null) {
                            listener.onError(null);
                        }
                    }
                });
    }

    public static void loadStoryPosition(int ownerId, final int storyId, final int offset, final int count, Context context, final ResultListener listener) {
        // Only ownerId is given to HideAllReplies. storyId, offset and count are copied into the
        // StoryPageKey posted as event 111 on success, and then the listener is called. Failure
        // reaches the listener as onError(null).
        new HideAllReplies(ownerId)
                .wrapProgress(context)
                .toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        events.post(111, new StoryPageKey(ownerId, storyId, offset, count));
                        if (listener != null) {
                            listener.onResult(o);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (listener != null) {
                            listener.onError(null);
                        }
                    }
                });
    }

    public static void loadStoriesForOwner(int ownerId, Context context, final ResultListener<GetStoriesResponse> listener) {
        // Handles the result the same way as loadStories, but builds a StoriesDeleteBan request
        // for ownerId and sends no tracking code.
        ApiRequest2<GetStoriesResponse> api = new StoriesDeleteBan(ownerId)
                .setCallback(new ResultListener<GetStoriesResponse>() {
                    @Override
                    public void onResult(GetStoriesResponse response) {
                        saveCachedStories(response.json);
                        events.post(101, buildContainersDefault(response.stories));
                        if (listener != null) {
                            listener.onResult(response);
                        }
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                });
        Looper.getMainLooper();
        ApiRequest2<GetStoriesResponse> started = api;
        if (context != null) {
            started.wrapProgress(context);
        }
        Looper.getMainLooper();
        started.exec();
    }

    public static GetStoriesResponse getCachedStories() {
        // Any exception while reading or parsing the cached string becomes a null return, so
        // callers must handle null.
        try {
            final String cachedString = getCachedJson();
            return new GetStoriesResponse(new JSONObject(cachedString));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads stories in scope of a single story
     */
    public static void loadStoryThread(final StoryEntry entry, final ResultListener<GetStoriesResponse> listener) {
        if (entry == null) {
            return;
        }
        // Sends DeleteStory for the entry. On success the response replaces the cache, event 101
        // carries the rebuilt containers, and event 108 carries the entry, all before the listener
        // is called.
        ApiRequest2<GetStoriesResponse> api = new DeleteStory(entry.ownerId, entry.id)
                .setCallback(new ResultListener<GetStoriesResponse>() {
                    @Override
                    public void onResult(GetStoriesResponse response) {
                        saveCachedStories(response.json);
                        events.post(101, buildContainersDefault(response.stories));
                        events.post(108, entry);
                        if (listener != null) {
                            listener.onResult(response);
                        }
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                });
        Looper.getMainLooper();
        api.exec();
    }

    private static void refreshCachedStories() {
        // Re-reads the cached JSON on the io scheduler and builds the containers on the main
        // thread. This lets the list show or drop local pending entries without a network request.
        // The upload, cancel, failure and retry paths call it.
        io.reactivex.Observable
                .fromCallable(new Callable<GetStoriesResponse>() {
                    @Override
                    public GetStoriesResponse call() throws Exception {
                        String cachedString = getCachedJson();
                        return new GetStoriesResponse(new JSONObject(cachedString));
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<GetStoriesResponse>() {
                    @Override
                    public void accept(GetStoriesResponse response) throws Exception {
                        if (response != null) {
                            events.post(101, buildContainersDefault(response.stories));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Nothing cached or unreadable cache: no containers to rebuild.
                    }
                });
    }

    /**
     * Clears cached stories. Pending uploads cleared as well, and the stories reported seen.
     */
    public static void clearStories() {
        // Only sentStoryKeys is cleared. Keys of requests still in flight stay in sendingStoryKeys
        // until their callbacks remove them.
        pendingUploads.clear();
        sentStoryKeys.clear();
        events.post(110);
        // Removes the cached response that getCachedJson reads, using the same preference group
        // and key as saveCachedStories.
        Preference.remove("stories_default", "stories2");
    }

    /**
     * Marks the story as seen in the given stories response and saves it to the cache.
     */
    public static void markStorySeen(final JSONObject jsonStories, final StoryEntry entry) {
        if (jsonStories == null || entry == null) {
            return;
        }
        // Runs on ThreadPools.asyncTaskExecutor and edits the caller's jsonStories object in
        // place, so the caller's copy also shows the story as seen.
        ThreadPools.asyncTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The expected shape is an items array of arrays of story objects. A missing
                    // items array leaves the cache unchanged.
                    JSONArray containers = jsonStories.optJSONArray("items");
                    if (containers == null) {
                        return;
                    }
                    for (int i = 0; i < containers.length(); i++) {
                        // getJSONArray throws when an element is not an array. The catch below
                        // then ends the whole scan, including any later containers.
                        JSONArray stories = containers.getJSONArray(i);
                        if (stories == null || stories.length() <= 0) {
                            continue;
                        }
                        for (int si = 0; si < stories.length(); si++) {
                            JSONObject story = stories.optJSONObject(si);
                            if (story == null) {
                                continue;
                            }
                            // optInt returns 0 for an absent field, so a story without id or
                            // owner_id matches only an entry whose id and ownerId are both 0. For
                            // an entry with id 5 and owner 7, the story {id:5, owner_id:7} gets
                            // seen=1.
                            if (story.optInt("id") == entry.id && story.optInt("owner_id") == entry.ownerId) {
                                story.put("seen", 1);
                                // The whole response is saved again on every match, not once after
                                // the loop.
                                saveCachedStories(jsonStories);
                            }
                        }
                    }
                } catch (Exception ex) {
                    L.e("can't mark story ", ex);
                }
            }
        });
    }

    /**
     * Creates list of @StoriesContainer with the own container first.
     * Merges containers with pending uploads.
     * Containers contain current user if showOwnAnyway is set or there is at least one pending upload.
     */
    public static ArrayList<StoriesContainer> buildContainers(ArrayList<StoriesContainer> source, StoryEntryExtended toMerge, boolean safeList, boolean showOwnAnyway) {
        // With safeList true, the caller's own list is reordered and extended. With false, a copy
        // is changed and the source stays as it was. A null source always gets a fresh list.
        ArrayList<StoriesContainer> out = source == null ? new ArrayList<StoriesContainer>() : source;
        if (!safeList) {
            out = new ArrayList<>(out);
        }
        // With the own container moved first, the checks below only need to test index 0 for it.
        moveOwnStoryFirst(out);
        // Without toMerge, the ready uploads (isFlagged) are merged. With toMerge, only uploads
        // whose params entry has the same ownerId and id as toMerge's story are merged, whatever
        // their ready state.
        ArrayList<PendingStory> uploads = toMerge == null ? getFinishedUploads() :
                findUploadsForOwner(toMerge.getStory().ownerId, toMerge.getStory().id);
        // An empty container for the current profile goes first in two cases. First: showOwnAnyway
        // is set, the list is non-empty with no own container at its head, and toMerge is absent
        // or not owned by the current user. Second: the list is empty but uploads exist. So
        // buildContainersDefault turns [groupA, userB] into [own, groupA, userB], while an empty
        // list with no uploads stays empty.
        if (((showOwnAnyway && out.size() > 0 && !out.get(0).isOwn()) && (toMerge == null || !toMerge.getOwner().isCurrentUser())) ||
                (out.size() == 0 && uploads.size() > 0)) {
            StoriesContainer own = new StoriesContainer(AuthSession.getCurrent().getProfile(), new ArrayList<StoryEntry>());
            own.parentStory = toMerge;
            out.add(0, own);
        }
        StoriesContainer targetContainer;
        // An upload aimed at a group goes into that group's container. The container is taken out
        // of its place and reinserted at index 1, behind the first container, and each later
        // upload for the same group moves it there again.
        for (PendingStory upload : uploads) {
            if (upload.hasTargetOwner()) {
                StoriesContainer existing = null;
                int existingIndex = -1;
                for (int i = 0; i < out.size(); i++) {
                    targetContainer = out.get(i);
                    StoryOwner owner = targetContainer.getOwner();
                    if (owner.group != null && owner.group.id == upload.getTargetOwnerId()) {
                        existing = targetContainer;
                        existingIndex = i;
                        break;
                    }
                }
                if (existing != null) {
                    out.remove(existingIndex);
                } else {
                    // When no container exists for the group, one is built from the Groups cache
                    // and the cached group is marked as having stories. If the group is not
                    // cached, the upload is left out of the result.
                    Group group = Groups.getById(upload.getTargetOwnerId());
                    if (group != null) {
                        group.hasStories = true;
                        existing = new StoriesContainer(Groups.getById(upload.getTargetOwnerId()), new ArrayList<StoryEntry>());
                    } else {
                        L.e("Error! Cache don't contains story group!");
                    }
                }
                if (existing != null) {
                    out.add(1, existing);
                    existing.stories.add(upload.toStoryEntry());
                }
                continue;
            }
            // An upload without a target goes into the first container when that belongs to the
            // current user. Otherwise a new own container is created and put in front.
            StoriesContainer container = out.get(0);
            if (container == null || !container.getOwner().isCurrentUser()) {
                container = new StoriesContainer(AuthSession.getCurrent().getProfile(), new ArrayList<StoryEntry>());
                container.parentStory = toMerge;
                out.add(0, container);
            }
            // Each toStoryEntry call creates a new local StoryEntry, so a rebuild never reuses
            // entries from an earlier build.
            container.stories.add(upload.toStoryEntry());
        }
        // Any story, local or loaded, gets toMerge attached when its parent ids match toMerge's
        // story and it has no parent object yet. With toMerge null nothing changes.
        for (StoriesContainer container : out) {
            for (StoryEntry story : container.stories) {
                if (toMerge != null && story.parentStoryId == toMerge.getStory().id && story.parentStoryOwnerId == toMerge.getStory().ownerId && story.parentStory == null) {
                    story.setParentStory(toMerge);
                }
            }
        }
        return out;
    }

    public static ArrayList<StoriesContainer> addContainersForOwner(ArrayList<StoriesContainer> source, int ownerId) {
        // Unlike buildContainers, this always copies the source, so the caller's list is never
        // changed.
        ArrayList<StoriesContainer> out = source == null ? new ArrayList<StoriesContainer>() : new ArrayList<>(source);
        if (CollectionUtils.isEmpty(out)) {
            // A negative ownerId is looked up as a group: ownerId -15 looks up group 15 in the
            // Groups cache and adds nothing if it is missing. Any ownerId of 0 or above gets a
            // container for the current user's profile.
            if (ownerId < 0) {
                Group g = Groups.getById(-ownerId);
                if (g != null) {
                    out.add(new StoriesContainer(g, new ArrayList<StoryEntry>()));
                }
            } else {
                out.add(new StoriesContainer(AuthSession.getCurrent().getProfile(), new ArrayList<StoryEntry>()));
            }
        }
        // Because of the break, each ready upload goes into the first matching container only.
        // Untargeted uploads go to the current user's container and targeted ones to the container
        // whose group id equals the target. Uploads with no match are dropped.
        ArrayList<PendingStory> uploads = getFinishedUploads();
        for (PendingStory upload : uploads) {
            for (StoriesContainer container : out) {
                StoryOwner owner = container.getOwner();
                boolean self = !upload.hasTargetOwner() && owner.isCurrentUser();
                boolean group = upload.hasTargetOwner() &&
                        owner.group != null && owner.group.id == upload.getTargetOwnerId();
                if (self || group) {
                    container.stories.add(upload.toStoryEntry());
                    break;
                }
            }
        }
        return out;
    }

    public static boolean isCameraAvailable() {
        return CameraRender.isSupported();
    }

    public static boolean hasPreference(String name) {
        return Preference.contains("stories_default", name);
    }

    public static String getCachedJson() {
        // An unparsable value here makes getCachedStories return null and makes
        // refreshCachedStories post nothing.
        return Preference.getString("stories_default", "stories2");
    }

    public static void saveCachedStories(JSONObject jsonObject) {
        // A null object leaves the existing cache untouched rather than clearing it.
        if (jsonObject != null) {
            Preference.putString("stories_default", "stories2", jsonObject.toString());
        }
    }

    public static void savePreferenceFlag(String name, boolean value) {
        Preference.putBoolean("stories_default", name, value);
    }

    private static void moveOwnStoryFirst(ArrayList<StoriesContainer> stories) {
        int ownStoryIndex = -1;
        for (int i = 0; i < stories.size(); i++) {
            if (stories.get(i).isOwn()) {
                ownStoryIndex = i;
                break;
            }
        }
        // Index 0 needs no move, and -1 means there is no own container. With own at index 2 of
        // [a, b, own], the list becomes [own, a, b] and the others keep their order.
        if (ownStoryIndex > 0) {
            stories.add(0, stories.remove(ownStoryIndex));
        }
    }

    private static ArrayList<PendingStory> getFinishedUploads() {
        ArrayList<PendingStory> results = new ArrayList<>();
        for (PendingStory story : pendingUploads) {
            // Ready means the params report isFlagged. The result keeps queue order and is a new
            // list, separate from pendingUploads.
            if (story.isReady()) results.add(story);
        }
        return results;
    }

    /**
     * Counts pending uploads attached to the given story.
     */
    public static int countStories(int ownerId, int userId) {
        // The second argument is compared with the story id of each upload's params entry, so this
        // counts uploads attached to that parent story. Uploads without an entry never count.
        ArrayList<PendingStory> uploads = findUploadsForOwner(ownerId, userId);
        return uploads.size();
    }

    private static ArrayList<PendingStory> findUploadsForOwner(int ownerId, int userId) {
        ArrayList<PendingStory> result = new ArrayList<>();
        for (PendingStory upload : pendingUploads) {
            if (upload.isOwnedBy(ownerId, userId)) {
                result.add(upload);
            }
        }
        return result;
    }

    public static void onUploadFinished(int uploadId, Object objectArg) {
        // Only uploads still in the list are handled. A result for a cancelled upload, or for one
        // never added because canShowUpload was false, posts no event and starts no refresh.
        if (objectArg != null && objectArg instanceof StoryEntry) {
            PendingStory upload = findUploadById(uploadId);
            if (upload != null) {
                StoryEntry entry = (StoryEntry) objectArg;
                // The upload gets the server entry before it is removed, so receivers of event 102
                // can read that entry from the PendingStory.
                entry.seen = true;
                upload.setEntry(entry);
                pendingUploads.remove(upload);
                events.post(110);
                events.post(102, upload);
                // A full GetStories request then replaces the cache and posts fresh containers
                // through StoriesControllerFeedCallback, which ignores errors.
                ApiRequest2<GetStoriesResponse> api = new GetStories()
                        .setCallback(new StoriesControllerFeedCallback());
                Looper.getMainLooper();
                api.exec();
            }
        }
    }

    public static void onUploadProgress(int uploadId, int current, int total) {
        PendingStory upload = findUploadById(uploadId);
        // total must be positive, which avoids a division by zero; current 512 of total 2048 gives
        // progress 0.25.
        if (upload != null && total > 0) {
            upload.setProgress(((float) current) / ((float) total));
            events.post(103, upload);
        }
    }

    public static void onUploadFailed(int uploadId) {
        PendingStory upload = findUploadById(uploadId);
        if (upload != null) {
            // The upload stays in pendingUploads marked failed, so its local entry remains and
            // retryUpload can restart it. A toast reports the failure.
            upload.setFailed(true);
            events.post(104, upload);
            refreshCachedStories();
            ToastUtils.showToast(R.string.story_failed_to_send);
        }
    }

    public static void setUploadFile(int uploadId, File result) {
        PendingStory upload = findUploadById(uploadId);
        if (upload != null) {
            // toStoryEntry copies this file into any local entry built afterwards.
            upload.setOutputFile(result);
            events.post(105, upload);
        }
    }

    private static PendingStory findUploadById(int uploadId) {
        for (PendingStory upload : pendingUploads) {
            // A linear scan that returns the first match, or null when the upload id is unknown.
            if (upload.getUploadId() == uploadId) {
                return upload;
            }
        }
        return null;
    }

    private static PendingStory findUploadByStoryId(int storyId) {
        for (PendingStory upload : pendingUploads) {
            // Matches the local PendingStory id, which toStoryEntry writes into StoryEntry.id, so
            // a local entry maps back to its upload.
            if (upload.id == storyId) {
                return upload;
            }
        }
        return null;
    }

    public static boolean isUploading(StoryEntry entry) {
        return entry != null && findUploadByStoryId(entry.id) != null;
    }

    public static PendingStory getUploadForStory(StoryEntry entry) {
        // Returns null when the entry has no pending upload.
        return findUploadByStoryId(entry.id);
    }

    public static void cancelUpload(StoryEntry entry) {
        if (entry == null) {
            return;
        }
        PendingStory upload = findUploadByStoryId(entry.id);
        if (upload != null) {
            // The upload task is cancelled before the local record is removed. Events 110 and 109
            // follow, and the cached list is rebuilt so the local entry disappears.
            UploadManager.getInstance().cancel(upload.getUploadId());
            pendingUploads.remove(upload);
            events.post(110);
            events.post(109, upload);
            refreshCachedStories();
        }
    }

    public static void retryUpload(StoryEntry entry) {
        if (entry == null) {
            return;
        }
        PendingStory upload = findUploadByStoryId(entry.id);
        if (upload != null) {
            // The failure flag and progress are reset before the retry, so the next rebuilt list
            // shows the upload as fresh.
            upload.setFailed(false);
            upload.setProgress(0.0f);
            UploadManager.retry(AppContextHolder.appContext, upload.getUploadId());
            refreshCachedStories();
        }
    }

    /**
     * Uploads story photo
     */
    public static void uploadPhotoStory(File photoFile, StoryUploadParams uploadParams) {
        // The task is always enqueued; only the local placeholder depends on canShowUpload. A
        // hidden upload still runs but never enters pendingUploads.
        PhotoStoryUploadTask upload = new PhotoStoryUploadTask(AppContextHolder.appContext, photoFile.getAbsolutePath(), uploadParams);
        UploadManager.enqueue(AppContextHolder.appContext, upload);
        if (canShowUpload(uploadParams)) {
            PendingStory pending = PendingStory.createPhoto(photoFile, upload.getUploadId(), uploadParams);
            pendingUploads.add(pending);
            events.post(110);
            events.post(107, pending);
            refreshCachedStories();
        }
    }

    /**
     * Uploads story video
     */
    public static void uploadVideoStory(StoriesVideoEncoder.Parameters parameters, StoryUploadParams uploadParams) {
        VideoStoryUploadTask upload = new VideoStoryUploadTask(uploadParams, parameters);
        UploadManager.enqueue(AppContextHolder.appContext, upload);
        if (canShowUpload(uploadParams)) {
            // The encoder's source file, not an encoded output, becomes the local entry's
            // sourceFile.
            PendingStory pending = PendingStory.createVideo(parameters.getSourceFile(), upload.getUploadId(), uploadParams);
            pendingUploads.add(pending);
            events.post(110);
            events.post(107, pending);
            refreshCachedStories();
        }
    }

    private static boolean canShowUpload(StoryUploadParams params) {
        // && binds tighter than ||, so flagged params always pass. Otherwise there must be an
        // entry whose story is not expired, and unflagged params with no entry give false.
        return params.isFlagged() || params.hasEntry() && !params.getEntry().getStory().expired;
    }

    public static boolean canPostStories() {
        return AuthSession.getCurrent().canPostStories();
    }

    /** Stories may be posted on behalf of a community (the communities one manages are offered). */
    public static boolean canPublishAsGroup() {
        // Gives the same answer as canPostStories.
        return canPostStories();
    }

    public static boolean canReplyToStories() {
        return AuthSession.getCurrent().canReplyToStories();
    }

    public static ArrayList<StoriesContainer> buildContainersDefault(ArrayList<StoriesContainer> containers) {
        // Used for every network and cache result. safeList true means the given list is reordered
        // and extended in place. showOwnAnyway true makes any non-empty result start with an own
        // container.
        return buildContainers(containers, null, true, true);
    }

    /**
     * Place the story was opened from.
     */
    public enum SourceType {
        /**
         * viewStory passes each text value to MarkStorySeen.
         */
        LIST("list"),
        SNIPPET("snippet"),
        PROFILE("profile"),
        REPLIES_LIST("replies_list"),
        REPLY_STORY("reply_story"),
        DISCOVER("discover");

        private final String text;

        SourceType(String str) {
            this.text = str;
        }

        public String getText() {
            return this.text;
        }
    }

    /**
     * Story that in upload state. Contains link to upload and file result.
     */
    public static final class PendingStory {
        /**
         * Shared counter that gives each new PendingStory the next local id, starting from 0.
         */
        private static int nextId = 0;
        private final int id;
        private final int uploadId;
        private final String kind;
        private final long createdAt;
        private File sourceFile;
        private File outputFile;
        private StoryEntry entry;
        private float progress;
        private boolean failed;
        private StoryUploadParams uploadParams;

        public static PendingStory createVideo(File sourceFile, int uploadId, StoryUploadParams uploadParams) {
            PendingStory ret = new PendingStory("video", uploadId);
            ret.sourceFile = sourceFile;
            ret.uploadParams = uploadParams;
            return ret;
        }

        public static PendingStory createPhoto(File sourceFile, int uploadId, StoryUploadParams uploadParams) {
            PendingStory ret = new PendingStory("photo", uploadId);
            ret.sourceFile = sourceFile;
            ret.uploadParams = uploadParams;
            return ret;
        }

        private PendingStory(String dataType, int uploadId) {
            this.id = nextId++;
            // Creation time in seconds, later used as the local entry's date.
            this.createdAt = System.currentTimeMillis() / 1000L;
            this.uploadId = uploadId;
            this.kind = dataType;
        }

        public int getId() {
            return this.id;
        }

        public File getOutputFile() {
            return this.outputFile;
        }

        public void setOutputFile(File outputFile) {
            this.outputFile = outputFile;
        }

        public int getUploadId() {
            return this.uploadId;
        }

        public StoryEntry getEntry() {
            return entry;
        }

        public void setEntry(StoryEntry entry) {
            this.entry = entry;
        }

        public boolean isOwnedBy(int ownerId, int userId) {
            // Both the owner id and the story id of the params entry must match. Without an entry
            // the upload is never owned.
            return uploadParams.hasEntry() && uploadParams.getEntry().getStory().ownerId == ownerId && uploadParams.getEntry().getStory().id == userId;
        }

        public boolean isReady() {
            return uploadParams.isFlagged();
        }

        public float getProgress() {
            return this.progress;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }

        public boolean isFailed() {
            return this.failed;
        }

        public void setFailed(boolean failed) {
            this.failed = failed;
        }

        public boolean hasTargetOwner() {
            // Both a null and a zero target id mean the upload has no target owner.
            return uploadParams.getTargetId() != null && uploadParams.getTargetId() != 0;
        }

        public int getTargetOwnerId() {
            // Returns 0 when there is no target; the target is unboxed only after the null check.
            return hasTargetOwner() ? uploadParams.getTargetId() : 0;
        }

        public StoryEntry toStoryEntry() {
            // Builds a fresh local entry on each call. Its id is the local id, its owner is the
            // current user even for group uploads, and it is already marked seen.
            StoryEntry ret = new StoryEntry();
            ret.local = true;
            ret.id = id;
            ret.ownerId = AuthSession.getCurrent().getUid();
            ret.type = kind;
            ret.date = createdAt;
            ret.photo = null;
            ret.video = null;
            ret.sourceFile = sourceFile;
            ret.outputFile = outputFile;
            ret.parentStory = uploadParams.getEntry();
            // Parent ids are copied from the params entry so buildContainers can match local
            // replies to toMerge. With no entry they are set to zero.
            if (ret.parentStory != null) {
                ret.parentStoryOwnerId = ret.parentStory.getStory().ownerId;
                ret.parentStoryId = ret.parentStory.getStory().id;
                ret.parentStoryAccessKey = ret.parentStory.getStory().accessKey;
            } else {
                ret.parentStoryOwnerId = 0;
                ret.parentStoryId = 0;
                ret.parentStoryAccessKey = null;
            }
            ret.canShare = true;
            ret.canComment = true;
            ret.seen = true;
            ret.link = null;
            ret.mask = null;
            return ret;
        }
    }

    /**
     * Argument of the loaded container position event
     */
    public static final class StoryPageKey {
        public final int ownerId;
        public final int storyId;
        public final int offset;
        public final int count;

        /**
         * Holds the arguments of loadStoryPosition unchanged.
         */
        public StoryPageKey(int ownerId, int storyId, int offset, int count) {
            this.ownerId = ownerId;
            this.storyId = storyId;
            this.offset = offset;
            this.count = count;
        }
    }
}

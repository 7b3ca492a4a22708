/*
 * Keeps the live chat's event list and formats each incoming event before it is shown. Every add
 * method first checks the view. It then builds displayText, which is either emojified comment text
 * or a highlighted name and title joined by a localized phrase. The event is appended to the
 * adapter list and stored in the shared event cache under the video's id. Then the adapter is
 * notified and the view is asked to scroll. start must run first, because it reads the highlight
 * color and loads the cached events. Like and unlike share one subscription, so a new request
 * cancels the pending one, and release cancels it too.
 */
package sova.x.live.views.chat;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import com.vk.core.util.AppContextHolder;
import com.vk.core.util.KeyboardUtils;
import com.vk.core.util.ToastUtils;
import com.vk.profile.base.BaseProfileFragment;

import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.disposables.Disposable;
import sova.x.Density;
import sova.x.GlobalText;
import sova.x.R;
import sova.x.ReportContentActivity;
import sova.x.UserProfile;
import sova.api.Group;
import sova.api.VideoFile;
import sova.x.api.models.VideoOwner;
import sova.x.live.api.models.LiveEventModel;
import sova.x.live.base.ErrorHandler;
import sova.x.live.api.LiveApi;
import sova.x.live.api.LiveEventCache;
import sova.app.utils.L;

public final class LiveChatPresenter implements ChatContract.ChatPresenter {

    private final ChatContract.ChatView view;

    private final ChatAdapter adapter;
    private final LiveEventCache liveStorage;
    private final LiveApi liveRepository;
    private final UserProfile currentUser;
    /**
     * The id field keys the event cache. ownerId is compared with a comment's user id to mark the
     * stream owner's messages.
     */
    private VideoOwner owner;
    private int highlightColor;

    /**
     * Holds the wall-clock millis of the current user's last post. It is set only when addEvent
     * gets an own message.
     */
    private long lastCommentTime;
    /**
     * Keyed by comment text, not by sender, with the event's time as the value. Only the three
     * most recently inserted texts are kept; after posts a, b, c, d only b, c and d remain.
     */
    LinkedHashMap<String, Long> recentSenders = new LinkedHashMap<String, Long>() {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return this.size() > 3;
        }
    };
    private Disposable likeDisposable;


    public LiveChatPresenter(VideoOwner videoOwner, UserProfile currentUser,
                             ChatContract.ChatView view) {
        this.liveRepository = LiveApi.getInstance();
        this.liveStorage = LiveEventCache.getInstance();

        this.currentUser = currentUser;
        this.owner = videoOwner;
        this.view = view;

        // The adapter hands this presenter to every row, so row actions call back here.
        adapter = new ChatAdapter(this);
    }

    @Override
    public void start() {
        highlightColor = ContextCompat.getColor(view.getContext(), R.color.live_white_chat_transparent);

        // Cached history is loaded before the adapter is attached, so the first layout already
        // shows it.
        adapter.getItems().addAll(liveStorage.getEvents(owner.id));
        view.setAdapter(adapter);
    }

    @Override
    public void pause() {

    }

    @Override
    public void release() {
        if (likeDisposable != null) {
            likeDisposable.dispose();
            likeDisposable = null;
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void addEvent(LiveEventModel model, boolean ownMessage) {
        if (view == null) {
            return;
        }

        int uid = model.userId;
        int onlineUsers = model.onlineUsers;
        // Despite its name, this holds the comment text, which is the key used in recentSenders.
        String name = model.text;
        long time = model.time;
        boolean shouldSend = true;

        // Own messages come back from the server; skip echoes of ones just sent.
        if (currentUser.uid == uid) {
            if (!ownMessage) {
                // A copy from the server that arrives within 1500 ms of the user's own post is
                // dropped without comparing texts. For example, a copy arriving 1200 ms later is
                // dropped.
                if (System.currentTimeMillis() - lastCommentTime < 1500L) {
                    shouldSend = false;
                } else {
                    // Past that window, a copy is dropped only if the same text was stored with a
                    // time less than 3000 below this event's time. For example, stored 100000 and
                    // incoming 102500 gives 2500, so it is dropped.
                    for (Map.Entry<String, Long> entry : recentSenders.entrySet()) {
                        if (entry.getKey().equals(name)) {
                            if (time - entry.getValue() < 3000L) {
                                shouldSend = false;
                            }
                        }
                    }
                }
            } else {
                // Records the post so its later echo can be matched. This runs before the
                // empty-text check, so even an empty own post updates both fields.
                lastCommentTime = System.currentTimeMillis();
                recentSenders.put(name, time);
            }
        }

        if (!shouldSend) {
            return;
        }

        if (TextUtils.isEmpty(model.text)) {
            return;
        }

        // Only ever set to true here, never cleared.
        if (model.userId == owner.ownerId) {
            model.fromOwner = true;
        }

        model.displayText = Density.emojify(GlobalText.prepare(model.text));
        // Spaces become non-breaking spaces so a sender's name does not wrap across lines.
        model.displayName = Density.emojify((CharSequence) model.getName().replace(" ", "\u00a0"));

        adapter.getItems().add(model);

        liveStorage.addEvent(owner.id, model);
        // The new event was appended, so the last index is its position.
        adapter.notifyItemInserted(adapter.getItems().size() - 1);

        // The view decides whether to jump to the bottom or to show its new-comments button.
        view.scrollToNewest();

    }

    @Override
    public void removeEvent(LiveEventModel model) {
        // Removal matches by equals. Because the position is not known, the whole list is
        // refreshed.
        adapter.getItems().remove(model);
        liveStorage.removeEvent(owner.id, model);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void announceSubscription(LiveEventModel event, Group group, UserProfile userProfile) {
        if (view == null) {
            return;
        }

        // The trailing space separates the name from the action phrase. The cast requires emojify
        // to return a Spannable.
        Spannable name = (Spannable) Density.emojify((CharSequence) (event.getName() + " "));

        SpannableString action;
        SpannableString title;
        // Negative ids belong to groups.
        if (event.targetId < 0) {
            // The group branch reads group.name, so group must be non-null here and userProfile is
            // not read.
            action = new SpannableString(view.getContext().getString(event.isFemale() ? R.string
                    .live_announce_subscribed_group_female : R.string.live_announce_subscribed_group_male));
            title = new SpannableString(" " + Density.emojify((CharSequence) group.name));
        } else {
            action = new SpannableString(view.getContext().getString(event.isFemale() ? R.string
                    .live_announce_subscribed_user_female : R.string.live_announce_subscribed_user_male));
            // The user branch reads userProfile.fullName, so here group is not read.
            title = new SpannableString(" " + Density.emojify((CharSequence) userProfile.fullName));
        }

        // The name and the title get the highlight color and medium typeface with flags 0. The
        // action phrase stays plain.
        name.setSpan(new ForegroundColorSpan(highlightColor), 0, name.length(), 0);
        name.setSpan(new TypefaceSpan("sans-serif-medium"), 0, name.length(), 0);

        title.setSpan(new ForegroundColorSpan(highlightColor), 0, title.length(), 0);
        title.setSpan(new TypefaceSpan("sans-serif-medium"), 0, title.length(), 0);

        // The result reads as name, space, phrase, space, title.
        event.displayText = TextUtils.concat(name, action, title);

        adapter.getItems().add(event);

        liveStorage.addEvent(owner.id, event);
        adapter.notifyItemInserted(adapter.getItems().size() - 1);

        view.scrollToNewest();

    }

    @Override
    public void announceShared(LiveEventModel event, VideoFile videoFile) {
        if (view == null) {
            return;
        }

        Spannable name = (Spannable) Density.emojify((CharSequence) (event.getName() + " "));
        SpannableString action = new SpannableString(view.getContext().getString(event.isFemale() ? R.string
                .live_announce_shared_female : R.string.live_announce_shared_male));
        // The leading space separates the phrase from the video title.
        SpannableString title = new SpannableString(" " + Density.emojify((CharSequence) videoFile.title));

        name.setSpan(new ForegroundColorSpan(highlightColor), 0, name.length(), 0);
        name.setSpan(new TypefaceSpan("sans-serif-medium"), 0, name.length(), 0);

        title.setSpan(new ForegroundColorSpan(highlightColor), 0, title.length(), 0);
        title.setSpan(new TypefaceSpan("sans-serif-medium"), 0, title.length(), 0);

        event.displayText = TextUtils.concat(name, action, title);

        adapter.getItems().add(event);

        liveStorage.addEvent(owner.id, event);
        adapter.notifyItemInserted(adapter.getItems().size() - 1);

        view.scrollToNewest();
    }

    @Override
    public void announceFriendEnter(LiveEventModel event) {
        if (view == null) {
            return;
        }

        // The phrase is split into two localized parts around the name, so each language can put
        // the name mid-sentence.
        SpannableString action1 = new SpannableString(view.getContext().getString(event.isFemale() ? R.string
                .live_announce_friend_enter_female1 : R.string.live_announce_friend_enter_male1));
        SpannableString action2 = new SpannableString(view.getContext().getString(event.isFemale() ? R.string
                .live_announce_friend_enter_female2 : R.string.live_announce_friend_enter_male2));
        // Spaces on both sides of the name separate it from both phrase parts.
        Spannable name = (Spannable) Density.emojify((CharSequence) (" " + event.getName() + " "));

        name.setSpan(new ForegroundColorSpan(highlightColor), 0, name.length(), 0);
        name.setSpan(new TypefaceSpan("sans-serif-medium"), 0, name.length(), 0);

        event.displayText = TextUtils.concat(action1, name, action2);

        adapter.getItems().add(event);


        liveStorage.addEvent(owner.id, event);
        adapter.notifyItemInserted(adapter.getItems().size() - 1);

        view.scrollToNewest();
    }

    @Override
    public void reportComment(int ownerId, int commentId) {
        // ReportContentActivity reads the comment and owner ids from these extras. Starting it
        // casts the view's context to Activity, so the view must live in an Activity.
        Intent intent = new Intent(view.getContext(), ReportContentActivity.class);
        intent.putExtra("itemID", commentId);
        intent.putExtra("ownerID", ownerId);
        intent.putExtra("type", "video_comment");
        intent.putExtra("refer", "live_video");

        ((Activity) view.getContext()).startActivityForResult(intent, 4330);
    }

    @Override
    public void likeComment(int ownerId, int commentId) {
        // Disposing the earlier like or unlike means only the latest request can show a toast or
        // error.
        if (likeDisposable != null) {
            likeDisposable.dispose();
            likeDisposable = null;
        }

        // onNext is ignored, and success is reported by onComplete. Both end callbacks clear the
        // field so release does not dispose a finished call.
        likeDisposable = liveRepository.setCommentLike(true, ownerId, commentId)
                .subscribeWith(new io.reactivex.observers.DisposableObserver() {

                           @Override
                           public void onNext(Object o) {

                           }

                           @Override
                           public void onError(Throwable e) {
                               L.d(e);

                               likeDisposable = null;
                               ErrorHandler.showError(e);
                           }

                           @Override
                           public void onComplete() {
                               likeDisposable = null;
                               ToastUtils.showToast(R.string.live_comment_like_ok);
                           }
                       }
                );
    }

    @Override
    public void unlikeComment(int ownerId, int commentId) {
        if (likeDisposable != null) {
            likeDisposable.dispose();
            likeDisposable = null;
        }

        // Mirrors likeComment, with false sent to the API and a different success toast.
        likeDisposable = liveRepository.setCommentLike(false, ownerId, commentId)
                .subscribeWith(new io.reactivex.observers.DisposableObserver() {

                           @Override
                           public void onNext(Object o) {

                           }

                           @Override
                           public void onError(Throwable e) {
                               L.d(e);

                               likeDisposable = null;
                               ErrorHandler.showError(e);
                           }

                           @Override
                           public void onComplete() {
                               likeDisposable = null;
                               ToastUtils.showToast(R.string.live_comment_unlike_ok);
                           }
                       }
                );
    }

    @Override
    public void copyText(String text) {
        KeyboardUtils.copyToClipboard(AppContextHolder.appContext, text);
        ToastUtils.showToast(R.string.live_comment_copied);
    }

    @Override
    public boolean isOwnComment(int id) {
        // True only when the argument equals the current user's uid, so callers must pass a user
        // id.
        return id == currentUser.uid;
    }

    @Override
    public boolean isLikedComment(int ownerId, int commentId) {
        // Answers from LiveApi's static like state rather than from the row model.
        return LiveApi.isLiked(ownerId, commentId);
    }

    @Override
    public void showProfile(int userId) {
        new BaseProfileFragment.ProfileArgs(userId).open(view.getContext());
    }

}

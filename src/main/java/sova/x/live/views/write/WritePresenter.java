/*
 * Drives the live stream's write panel: it turns user actions into LiveApi requests and
 * statistics, and event-bus events into view updates. onStart subscribes to the bus and sets the
 * initial view state; onPause drops the bus subscriptions and onResume restores them. onDestroy
 * disposes those subscriptions, any running like, sticker or comment requests and a pending
 * sticker-cache clear, and nulls the listeners. Drafts and a per-video flag live in LiveEventCache
 * under VideoOwner.buildKey(videoFile), so they outlast the presenter. Likes, stickers and plain
 * comments are shown locally before the server answers.
 */
package sova.x.live.views.write;

import android.os.Build;

import com.vk.core.util.ToastUtils;
import com.vk.stickers.StickerCache;

import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import sova.x.ConfirmationActivity;
import sova.x.R;
import sova.x.UserProfile;
import sova.api.VideoFile;
import sova.x.api.models.VideoOwner;
import sova.x.live.api.models.LiveCarouselRequest;
import sova.x.live.api.models.LiveCommentEvent;
import sova.x.live.api.models.LiveCountersEvent;
import sova.x.live.api.models.LiveDaBoxRequest;
import sova.x.live.api.models.LiveEventModel;
import sova.x.live.api.models.RedDotClearedEvent;
import sova.x.live.api.models.RedDotShownEvent;
import sova.x.live.base.LiveStat;
import sova.x.live.base.StatEvent;
import sova.x.live.api.EventBus;
import sova.x.live.api.LiveApi;
import sova.x.live.api.LiveEventCache;
import sova.x.live.views.chat.ChatContract;
import sova.live.views.gifts.GiftContract;
import sova.x.live.views.likes.LikeContract;
import sova.app.utils.L;

public final class WritePresenter implements WriteContract.WritePresenterContract {
    private final LiveApi liveApi = LiveApi.getInstance();
    private final EventBus eventBus = EventBus.getInstance();
    private final LiveEventCache liveEventCache = LiveEventCache.getInstance();

    private io.reactivex.disposables.Disposable redDotClearedSubscription;
    private io.reactivex.disposables.Disposable redDotShownSubscription;
    private io.reactivex.disposables.Disposable commentSubscription;
    private io.reactivex.disposables.Disposable countersSubscription;
    private io.reactivex.disposables.Disposable stickerClearDisposable;

    /**
     * Running like, sticker and comment request observers; each removes itself on completion or
     * error, and onDestroy disposes the rest. The copy-on-write list lets that removal happen
     * while onDestroy iterates.
     */
    private List<io.reactivex.observers.DisposableObserver<?>> disposables = new CopyOnWriteArrayList<>();

    private VideoFile videoFile;
    /**
     * At most one super-comment request is tracked here, apart from disposables; a new send or
     * cancelSuperComment disposes it.
     */
    private io.reactivex.observers.DisposableObserver superCommentDisposable;

    private LikeContract.LikeEvents likeListener;
    private ChatContract.ChatEvents chatListener;
    private GiftContract.GiftsListener giftsListener;

    private WriteContract.WriteView view;
    private UserProfile userProfile;

    public WritePresenter(VideoFile videoFile, UserProfile userProfile, WriteContract.WriteView view) {
        this.videoFile = videoFile;
        this.userProfile = userProfile;
        this.view = view;
    }

    @Override
    public void onStart() {
        // Subscribing first means the view is already listening for bus events while its initial
        // state is set below.
        subscribeEvents();

        if (videoFile.canComment) {
            view.setState(WriteContract.State.FULL);
        } else {
            view.setState(WriteContract.State.NO_COMMENTS);
        }

        if(liveApi.hasRedDot()){
            view.setRedDot(true);
        }
        view.refreshHeader();

        // The flag read here is stored under the same key that loadDraft, saveDraft and
        // setLikeEnabled use, so it is the value setLikeEnabled last wrote for this video.
        view.setSuperMessageStatus(liveEventCache.isFlagSet(VideoOwner.buildKey(videoFile)));
    }

    /**
     * Disposes only the four event-bus subscriptions; request observers and the sticker timer keep
     * running through a pause.
     */
    private void disposeSubscriptions() {
        if (redDotClearedSubscription != null) {
            redDotClearedSubscription.dispose();
            redDotClearedSubscription = null;
        }
        if (redDotShownSubscription != null) {
            redDotShownSubscription.dispose();
            redDotShownSubscription = null;
        }
        if (commentSubscription != null) {
            commentSubscription.dispose();
            commentSubscription = null;
        }
        if (countersSubscription != null) {
            countersSubscription.dispose();
            countersSubscription = null;
        }
    }

    private void subscribeEvents() {
        // Disposing first keeps repeated calls from stacking: onStart followed by onResume leaves
        // one subscription per event type, not two.
        disposeSubscriptions();

        redDotClearedSubscription = eventBus.subscribe(RedDotClearedEvent.class, new Consumer<RedDotClearedEvent>() {
            @Override
            public void accept(RedDotClearedEvent value) throws Exception {
                view.setRedDot(false);
            }
        });
        redDotShownSubscription = eventBus.subscribe(RedDotShownEvent.class, new Consumer<RedDotShownEvent>() {
            @Override
            public void accept(RedDotShownEvent value) throws Exception {
                view.setRedDot(true);
            }
        });
        commentSubscription = eventBus.subscribe(LiveCommentEvent.class, new Consumer<LiveCommentEvent>() {
            @Override
            public void accept(LiveCommentEvent value) throws Exception {
                // Only react to events of the current video
                if (value.getVideo().ownerId == videoFile.ownerId
                        && value.getVideo().videoId == videoFile.videoId) {
                    view.showCounters();
                    view.showCarouselButton();
                    // The super message button appears only when the incoming comment carries a
                    // super message.
                    if (value.hasSuperMessage()) {
                        view.showSuperMessageButton();
                    }
                }
            }
        });
        countersSubscription = eventBus.subscribe(LiveCountersEvent.class, new Consumer<LiveCountersEvent>() {
            @Override
            public void accept(LiveCountersEvent value) throws Exception {
                // Counter events are not filtered by video, unlike comment events.
                view.showCounters();
                view.showRedDotOff();
            }
        });
    }

    @Override
    public void onPause() {
        disposeSubscriptions();
    }

    @Override
    public void onResume() {
        subscribeEvents();
    }

    @Override
    public void onDestroy() {
        // Disposing here stops any request still running from reaching the chat or view; observers
        // that finish meanwhile remove themselves from the snapshot-backed list.
        for (io.reactivex.disposables.Disposable d : disposables) {
            d.dispose();
        }
        if (stickerClearDisposable != null) {
            stickerClearDisposable.dispose();
            stickerClearDisposable = null;
        }
        if (redDotClearedSubscription != null) {
            redDotClearedSubscription.dispose();
            redDotClearedSubscription = null;
        }
        if (redDotShownSubscription != null) {
            redDotShownSubscription.dispose();
            redDotShownSubscription = null;
        }
        if (commentSubscription != null) {
            commentSubscription.dispose();
            commentSubscription = null;
        }
        if (countersSubscription != null) {
            countersSubscription.dispose();
            countersSubscription = null;
        }
        // The listeners are nulled so later sends skip the local like, sticker and chat updates,
        // since each is null-checked before use.
        likeListener = null;
        chatListener = null;
        giftsListener = null;
    }

    @Override
    public void cancelSuperComment() {
        if (superCommentDisposable != null) {
            superCommentDisposable.dispose();
            superCommentDisposable = null;
        }
    }

    @Override
    public void setLikeListener(LikeContract.LikeEvents listener) {
        likeListener = listener;
    }

    @Override
    public void setChatListener(ChatContract.ChatEvents listener) {
        chatListener = listener;
    }

    @Override
    public void setGiftsListener(GiftContract.GiftsListener listener) {
        this.giftsListener = listener;
    }

    @Override
    public void sendLike() {
        new StatEvent().setStatName("live_layer_actions")
                .setKey1(LiveStat.LiveScreenType.view.name())
                .setKey2("like")
                .setUnique(true)
                .send();

        // The like is shown locally at once, stamped with the current time, before the request
        // starts; the request's result does not change it, and failures are only logged.
        if(likeListener != null) likeListener.showLike(userProfile.uid, System.currentTimeMillis(), true);
        if(view != null) view.showLikeAnimation();

        disposables.add(
                liveApi.like(videoFile.videoId, videoFile.ownerId)
                        .subscribeWith(new io.reactivex.observers.DisposableObserver<Object>() {

                            @Override
                            public void onError(Throwable e) {
                                // Each observer removes itself from disposables on both terminal
                                // events, so the list holds only requests still running.
                                disposables.remove(this);
                                L.d(e);
                            }

                            @Override
                            public void onNext(Object __) {
                            }

                            @Override
                            public void onComplete() {
                                disposables.remove(this);
                            }
                        })
        );
    }

    @Override
    public void sendSticker(final int id, String previewUrl) {
        new StatEvent().setStatName("live_layer_actions")
                .setKey1(LiveStat.LiveScreenType.view.name())
                .setKey2("sticker")
                .setUnique(true)
                .send();

        if (likeListener != null) {
            // The sticker's preview URL goes through the like listener, so a sticker plays like a
            // like animation carrying its picture.
            likeListener.showLikeFromUrl(userProfile.uid, previewUrl, System.currentTimeMillis(), true);
        }

        disposables.add(
                LiveApi.sendSticker(videoFile.videoId, videoFile.ownerId, id)
                        .subscribeWith(new io.reactivex.observers.DisposableObserver<Object>() {

                            @Override
                            public void onNext(Object __) {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Errors are dropped without logging and without undoing the
                                // preview already shown.
                                disposables.remove(this);
                            }

                            @Override
                            public void onComplete() {
                                disposables.remove(this);
                            }
                        })
        );
    }

    @Override
    public void sendComment(final String text) {
        new StatEvent().setStatName("live_layer_actions")
                .setKey1(LiveStat.LiveScreenType.view.name())
                .setKey2("comment")
                .setUnique(true)
                .send();

        // Shown in the chat before the server confirms. Its commentId is filled in from the reply
        // in onNext.
        final LiveEventModel event
                             = new LiveEventModel(text, 0, userProfile, null, videoFile.videoId, videoFile.ownerId, System.currentTimeMillis());
        // The input is cleared only when a chat listener is attached; with none, the text stays in
        // the field while the request is still sent.
        if(chatListener != null) {
            chatListener.addEvent(event, true);
            view.clearInput();
        }
        disposables.add(
                liveApi.sendComment(videoFile.videoId, videoFile.ownerId, text, false)
                        .subscribeWith(new io.reactivex.observers.DisposableObserver<Integer>() {
                            @Override
                            public void onNext(Integer id) {
                                event.commentId = id;
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the optimistic entry is taken back out of the chat
                                // and a toast reports the error.
                                L.d(e);
                                ToastUtils.showToast(R.string.live_comments_error);
                                chatListener.removeEvent(event);
                                disposables.remove(this);
                            }

                            @Override
                            public void onComplete() {
                                disposables.remove(this);
                            }
                        })
        );
    }

    @Override
    public void sendSuperComment(final String text) {
        // Cancelling any earlier super comment still running means only the latest request can
        // clear the input.
        if(superCommentDisposable != null) {
            superCommentDisposable.dispose();
            superCommentDisposable = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConfirmationActivity.fullscreen = true;
            ConfirmationActivity.transitionsDisabled = true;
        }

        superCommentDisposable = liveApi.sendComment(videoFile.videoId, videoFile.ownerId, text, true)
                .subscribeWith(new io.reactivex.observers.DisposableObserver<Integer>() {
                    @Override
                    public void onError(Throwable e) {
                        L.d(e);
                        disposables.remove(this);
                    }

                    @Override
                    public void onNext(Integer __) {
                        // Unlike a plain comment, the statistic and input clearing wait for the
                        // server's reply, so a failed super comment keeps its text in the field.
                        new StatEvent().setStatName("live_layer_actions")
                                .setKey1(LiveStat.LiveScreenType.view.name())
                                .setKey2("send_supercomment")
                                .setUnique(true)
                                .send();
                        view.clearInput();
                    }

                    @Override
                    public void onComplete() {
                        disposables.remove(this);
                    }
                });
    }

    @Override
    public void showGifts() {
        if (giftsListener != null) {
            giftsListener.setHidden(false);
        }
    }

    @Override
    public String loadDraft() {
        // Returns whatever saveDraft last stored for this video's key, including from an earlier
        // presenter for the same video.
        return liveEventCache.getValue(VideoOwner.buildKey(videoFile));
    }

    @Override
    public void saveDraft(String draft) {
        liveEventCache.setValue(VideoOwner.buildKey(videoFile), draft);
    }

    @Override
    public void setLikeEnabled(boolean enabled) {
        liveEventCache.setFlag(VideoOwner.buildKey(videoFile), enabled);
    }

    // Clears the sticker cache on the main thread after a one second delay
    @Override
    public void scheduleStickerClear() {
        // Each call replaces stickerClearDisposable; onDestroy disposes the latest one, so a clear
        // still pending is cancelled at teardown.
        stickerClearDisposable = io.reactivex.Observable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long __) throws Exception {
                        StickerCache.getInstance().clear();
                    }
                });
    }

    @Override
    public void openCarousel() {
        new StatEvent().setStatName("live_layer_actions")
                .setKey1(LiveStat.LiveScreenType.view.name())
                .setKey2("open_carousel")
                .setUnique(true)
                .send();

        // The carousel is opened by posting a request on the event bus, leaving the handling to
        // whatever subscribes to LiveCarouselRequest.
        eventBus.post(LiveCarouselRequest.create());
    }

    @Override
    public void showDaBox() {
        new StatEvent().setStatName("live_layer_actions")
                .setKey1(LiveStat.LiveScreenType.view.name())
                .setKey2("show_da_box")
                .setUnique(true)
                .send();

        // The request carries the current user and video so its subscriber knows whose box to open
        // and for which stream.
        eventBus.post(LiveDaBoxRequest.create().setUser(userProfile).setVideo(videoFile));
    }

    @Override
    public boolean isCommentsAllowed() {
        // Both permission checks read the VideoFile given to the constructor; onStart uses the
        // same canComment field to choose the input state.
        return videoFile.canComment;
    }

    @Override
    public boolean isSuperCommentsAllowed() {
        return videoFile.superCommentsAllowed;
    }
}

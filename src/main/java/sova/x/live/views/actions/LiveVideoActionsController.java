/*
 * Presenter behind the live video options menu: it runs the menu's server actions through LiveApi
 * and answers the view's questions when the menu is built. Clicking the menu button calls
 * refreshState, which loads whether the viewer saved the video and the banned lists, updates
 * inMyVideos and userBlocked, and then asks the view to show the menu. The add, remove, hide,
 * unhide and notification actions share one pendingRequest slot, so starting one disposes any
 * unfinished other. onDestroy disposes both subscriptions.
 */
package sova.x.live.views.actions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.vk.core.util.ContextUtils;
import com.vk.core.util.KeyboardUtils;
import com.vk.core.util.ToastUtils;
import com.vk.sharing.Sharing;
import com.vk.sharing.action.ActionsInfoFactory;
import com.vk.sharing.attachment.AttachmentInfoFactory;

import io.reactivex.functions.BiFunction;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;

import sova.x.R;
import sova.x.ReportContentActivity;
import sova.x.UserProfile;
import sova.api.Group;
import sova.api.VideoFile;
import sova.x.api.filters.UserFilterList;
import sova.x.live.api.LiveApi;
import sova.x.live.api.LiveUserRepository;
import sova.app.utils.L;

public final class LiveVideoActionsController implements LiveVideoActions.LiveVideoActionsPresenter {
    private final LiveApi liveApi = LiveApi.getInstance();
    private final LiveUserRepository liveRepository = LiveUserRepository.getInstance();

    private final UserProfile viewer;
    private final UserProfile ownerProfile;
    /**
     * The owner is described by ownerProfile or ownerGroup; the toasts pick one by the sign of
     * video.ownerId, while the flag checks below test the group first and canHide tests the
     * profile first.
     */
    private final Group ownerGroup;
    private final VideoFile video;
    private final LiveVideoActions.HighlightButtonContract view;

    /**
     * The one in-flight action; disposing it before a new action starts keeps a stale response
     * from changing state or showing a toast.
     */
    private DisposableObserver pendingRequest;
    /**
     * Kept apart from pendingRequest so refreshing the menu never cancels a running action, and
     * the reverse.
     */
    private DisposableObserver stateRequest;

    private boolean isOwnVideo;
    /**
     * Both start false and are only accurate after refreshState or a successful add or remove; the
     * menu reads them through isInMyVideos and isUserBlocked.
     */
    private boolean inMyVideos = false;
    private boolean userBlocked = false;

    public LiveVideoActionsController(VideoFile videoFile,
                                      UserProfile ownerProfile,
                                      Group ownerGroup,
                                      UserProfile viewer,
                                      LiveVideoActions.HighlightButtonContract view) {
        this.viewer = viewer;
        this.ownerProfile = ownerProfile;
        this.ownerGroup = ownerGroup;
        this.video = videoFile;
        this.view = view;
        // Fixed at construction: own only when ownerId equals the viewer's uid, e.g. uid 42 and
        // ownerId 42.
        this.isOwnVideo = this.viewer.uid == this.video.ownerId;
    }

    @Override
    public final void onCreate() {

    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void onStop() {

    }

    @Override
    public final void onDestroy() {
        // Disposed subscriptions deliver no further callbacks, so nothing toasts or touches the
        // view after teardown.
        if (pendingRequest != null) {
            pendingRequest.dispose();
            pendingRequest = null;
        }

        if (stateRequest != null) {
            stateRequest.dispose();
            stateRequest = null;
        }
    }

    @Override
    public final void addVideo() {
        if (pendingRequest != null) {
            pendingRequest.dispose();
            pendingRequest = null;
        }

        // onNext marks the video as saved when the server answers, and the toast waits for
        // onComplete; each terminal callback clears pendingRequest to show that nothing is
        // running.
        pendingRequest = LiveApi.addVideo(video.id, video.ownerId).subscribeWith(new DisposableObserver() {
            @Override
            public final void onError(Throwable e) {
                L.d(e);
                // Failures are logged and shown as a generic message, and inMyVideos keeps its
                // previous value.
                ToastUtils.showToast(view.getContext().getResources().getString(R.string.general_error_description));
                pendingRequest = null;
            }

            @Override
            public final void onNext(Object e) {
                inMyVideos = true;
            }

            @Override
            public final void onComplete() {
                ToastUtils.showToast(view.getContext().getResources().getString(R.string.live_video_add_ok, video.title));
                pendingRequest = null;
            }
        });
    }

    @Override
    public final void removeVideo() {
        if (pendingRequest != null) {
            pendingRequest.dispose();
            pendingRequest = null;
        }

        // Same as addVideo, except that a successful response clears inMyVideos.
        pendingRequest = LiveApi.removeVideo(video.id, video.ownerId).subscribeWith(new DisposableObserver() {
            @Override
            public final void onError(Throwable e) {
                L.d(e);
                ToastUtils.showToast(view.getContext().getResources().getString(R.string.general_error_description));
                pendingRequest = null;
            }

            @Override
            public final void onNext(Object e) {
                inMyVideos = false;
            }

            @Override
            public final void onComplete() {
                ToastUtils.showToast(view.getContext().getResources().getString(R.string.live_video_remove_ok, video.title));
                pendingRequest = null;
            }
        });
    }

    @Override
    public final void share() {
        // The keyboard is closed before the share sheet opens, and the sheet offers the video to
        // external apps as well as to video-specific actions.
        KeyboardUtils.hideKeyboard(view.getContext());
        Sharing.from(view.getContext())
                .withAttachment(AttachmentInfoFactory.fromVideo(video))
                .withExternalApps(true)
                .withActions(ActionsInfoFactory.forVideo(video)).share();
    }

    @Override
    public final void report() {
        // The report screen receives the video and owner ids with a content type and a referrer as
        // extras, and is started for a result with request code 4330.
        Intent intent = new Intent(view.getContext(), ReportContentActivity.class);
        intent.putExtra("itemID", video.id);
        intent.putExtra("ownerID", video.ownerId);
        intent.putExtra("type", "video");
        intent.putExtra("refer", "live_video");
        // startActivityForResult needs an Activity, so the view's context is resolved to one
        // first.
        ContextUtils.findActivityOrNull(view.getContext()).startActivityForResult(intent, 4330);
    }

    /**
     * block true mutes the owner's live notifications and false restores them; on success the
     * cached owner model is updated so areNotificationsBlocked shows the change without another
     * fetch.
     */
    @Override
    public final void blockNotifications(final boolean block) {
        if (pendingRequest != null) {
            pendingRequest.dispose();
            pendingRequest = null;
        }

        pendingRequest = LiveApi.setNotificationsBlocked(video.ownerId, block).subscribeWith(new DisposableObserver() {
            @Override
            public final void onError(Throwable e) {
                L.d(e);
                ToastUtils.showToast(view.getContext().getResources().getString(R.string.general_error_description));
                pendingRequest = null;
            }

            @Override
            public final void onNext(Object e) {
                if (ownerGroup != null) {
                    ownerGroup.liveNotificationsBlocked = block;
                } else if (ownerProfile != null) {
                    ownerProfile.liveNotificationsBlocked = block;
                }
            }

            @Override
            public final void onComplete() {
                // The message follows block and the name follows the owner id's sign: ownerId 15
                // uses the profile's full name, while zero or a negative id uses the group name.
                ToastUtils.showToast(view.getContext().getResources().getString(
                        block ? R.string.live_video_block_notifications_ok : R.string.live_video_unblock_notifications_ok,
                        video.ownerId > 0 ? ownerProfile.fullName : ownerGroup.name)
                );
                pendingRequest = null;
            }
        });
    }

    @Override
    public final boolean isLiveEnabled() {
        return video.liveEnabled;
    }

    @Override
    public final boolean isInMyVideos() {
        return inMyVideos;
    }

    @Override
    public final boolean areNotificationsBlocked() {
        // Returns false when neither owner model is present.
        if (ownerGroup != null) {
            return ownerGroup.liveNotificationsBlocked;
        } else if (ownerProfile != null) {
            return ownerProfile.liveNotificationsBlocked;
        }
        return false;
    }

    @Override
    public final boolean canHide() {
        // With no owner model, hiding is allowed by default.
        if (ownerProfile != null) {
            return LiveUserRepository.isProfileAllowed(ownerProfile);
        }
        if (ownerGroup != null) {
            return LiveUserRepository.isGroupAvailable(ownerGroup);
        }
        return true;
    }

    @Override
    public final void refreshState() {
        if (stateRequest != null) {
            stateRequest.dispose();
            stateRequest = null;
        }

        // combineLatest calls the combiner only once both sources have emitted, and again on any
        // later emission; each call rewrites both flags, and onNext reopens the menu.
        stateRequest = Observable.combineLatest(LiveApi.isVideoAdded(viewer.uid, video.id, video.ownerId), LiveApi.getBannedLists(), new BiFunction<Boolean, UserFilterList.LiveAudienceState, Object>() {
            @Override
            public final Object apply(Boolean inVideos, UserFilterList.LiveAudienceState blocks) throws Exception {
                inMyVideos = inVideos;

                // The owner counts as blocked if found in either returned list
                userBlocked = false;
                // The groups list is searched first and the users list only if no match was found,
                // e.g. ownerId 7 against uids 3 and 7 stops at the second entry.
                for (UserProfile profile : blocks.groups) {
                    if (profile.uid == video.ownerId) {
                        userBlocked = true;
                        break;
                    }
                }

                if (!userBlocked) {
                    for (UserProfile profile : blocks.users) {
                        if (profile.uid == video.ownerId) {
                            userBlocked = true;
                            break;
                        }
                    }
                }

                return new Object();
            }
        }).subscribeWith(new DisposableObserver<Object>() {
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object e) {
                // Opening the menu only at this point means it is built from freshly loaded flags.
                view.showMenu();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public final void hideUser() {
        if (pendingRequest != null) {
            pendingRequest.dispose();
            pendingRequest = null;
        }

        // No local state changes on success, so isUserBlocked keeps its last refreshed value until
        // refreshState runs again.
        pendingRequest = LiveApi.hide(video.ownerId).subscribeWith(new DisposableObserver() {
            @Override
            public final void onError(Throwable e) {
                L.d(e);
                ToastUtils.showToast(view.getContext().getResources().getString(R.string.general_error_description));
                pendingRequest = null;
            }

            @Override
            public final void onNext(Object e) {

            }

            @Override
            public final void onComplete() {
                // Both the wording and the name follow the owner id's sign: a positive id uses the
                // user text and fullName, and any other id uses the community text and the group
                // name.
                ToastUtils.showToast(view.getContext().getResources().getString(
                        video.ownerId > 0 ? R.string.live_user_has_been_hidden : R.string.live_community_has_been_hidden,
                        video.ownerId > 0 ? ownerProfile.fullName : ownerGroup.name)
                );
                pendingRequest = null;
            }
        });
    }

    @Override
    public final void unhideUser() {
        if (pendingRequest != null) {
            pendingRequest.dispose();
            pendingRequest = null;
        }

        // The reverse of hideUser, with the same error handling and the same sign-based wording.
        pendingRequest = LiveApi.unhide(video.ownerId).subscribeWith(new DisposableObserver() {
            @Override
            public final void onError(Throwable e) {
                L.d(e);
                ToastUtils.showToast(view.getContext().getResources().getString(R.string.general_error_description));
                pendingRequest = null;
            }

            @Override
            public final void onNext(Object e) {

            }

            @Override
            public final void onComplete() {
                ToastUtils.showToast(view.getContext().getResources().getString(
                        video.ownerId > 0 ? R.string.live_user_has_been_unhidden : R.string.live_community_has_been_unhidden,
                        video.ownerId > 0 ? ownerProfile.fullName : ownerGroup.name)
                );
                pendingRequest = null;
            }
        });
    }

    @Override
    public final void copyLink() {
        // Owner id and video id are joined by an underscore, so owner 5 and video 12 give a path
        // ending in video5_12.
        String uri = "https://vk.com/video" + video.ownerId + "_" + video.id;
        ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", uri);
        clipboard.setPrimaryClip(clip);

        ToastUtils.showToast(R.string.link_copied);
    }

    @Override
    public final boolean isOwnVideo() {
        return isOwnVideo;
    }

    @Override
    public final boolean isUserBlocked() {
        return userBlocked;
    }
}

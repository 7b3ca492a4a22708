/*
 * Decides what an add button shows for the owner of a video, which is either a group or a user
 * profile, and runs the network request that a tap on it asks for. Every attached view receives
 * the same setVisible and update calls. Each request goes through LiveUserRepository as an RxJava
 * stream held in the single disposable field, so starting one disposes whatever was still running.
 * When a save or a check completes, the owner is fetched again, and updateButton redraws every
 * view from the fresh state.
 */
package sova.x.live.views.addbutton;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import sova.x.R;
import sova.x.UserProfile;
import sova.api.Group;
import sova.api.VideoFile;
import sova.x.auth.AuthSession;
import sova.x.live.api.LiveUserRepository;
import sova.x.live.base.ErrorHandler;
import sova.x.live.base.LiveStat;
import sova.app.utils.L;

public final class AddButtonPresenter implements AddButtonContract.AddButtonPresenter {
    /**
     * Every attached view gets the same calls. Because this is a HashSet, attaching the same view
     * twice keeps only one entry.
     */
    private final Set<AddButtonContract.AddButtonView> views;
    private final LiveUserRepository repository;
    private UserProfile profile;
    private Group group;
    /**
     * Holds the context of the most recently attached view, or the one given to setContext.
     * updateButton reads its strings from it, so it must be set before refresh runs or a reload
     * completes.
     */
    private Context context;
    private VideoFile videoFile;
    private boolean joined;
    private LiveStat.LiveScreenType screenType;
    /**
     * The one request in flight. Each place that starts a request disposes the previous one first,
     * so a new tap or reload cancels an older request. The callbacks set it back to null when
     * their stream ends.
     */
    io.reactivex.disposables.Disposable disposable;
    private boolean visible;

    public AddButtonPresenter(VideoFile videoFile, UserProfile profile, Group group) {
        repository = LiveUserRepository.getInstance();
        views = new HashSet<>();
        this.profile = profile;
        this.group = group;
        this.videoFile = videoFile;
    }

    @Override
    public final void attachView(AddButtonContract.AddButtonView view) {
        views.add(view);
        // The context is overwritten on each attach, so the last view attached supplies the
        // strings.
        context = view.getContext();
    }

    @Override
    public final void setContext(Context context) {
        this.context = context;
    }

    @Override
    public final void setScreenType(LiveStat.LiveScreenType screenType) {
        this.screenType = screenType;
    }

    @Override
    public final void refresh() {
        this.updateButton();
    }

    private void setVisibleState(final boolean isVisible) {
        // The stored flag is kept alongside the views, which are all shown or hidden together.
        this.visible = isVisible;
        for(AddButtonContract.AddButtonView view : this.views) {
            view.setVisible(isVisible);
        }
    }

    /**
     * The showArrow argument is not passed on: views always receive false for it.
     */
    private void showText(final String text, final boolean showArrow, final boolean isGray) {
        for(AddButtonContract.AddButtonView view : this.views) {
            view.update(text, false, isGray);
        }
    }

    /**
     * A group takes precedence over a profile, and when both are null nothing changes. A status
     * outside the listed values leaves the view visible with its previous text. For example, a
     * group with memberStatus 0 and isClosed 1 shows join_group_closed in the non-grey style.
     */
    private void updateButton() {
        if (group != null) {
            // Admins of the group get no button at all.
            if (group.isAdmin) {
                setVisibleState(false);
                joined = true;
                return;
            }

            setVisibleState(true);

            // Statuses 1, 2 and 4 use the grey style, while 5, -1, 0 and 3 use the active style.
            if(group.memberStatus == 1) {
                showText(context.getString(R.string.group_joined), false, true);
                joined = true;
            }
            else if(group.memberStatus == 2) {
                showText(context.getString(R.string.group_event_join_unsure), false, true);
                joined = true;
            }
            else if(group.memberStatus == 4) {
                showText(context.getString(R.string.group_sent_req), false, true);
                joined = true;
            }
            else if(group.memberStatus == 5) {
                showText(context.getString(R.string.group_invited), false, false);
                joined = false;
            }
            else if(group.memberStatus == -1 || group.memberStatus == 0 || group.memberStatus == 3) {
                showText(context.getString(group.isClosed == 1 ? R.string.join_group_closed : R.string.join_group), false, false);
                joined = false;
            }
        } else if(profile != null) {
            // The button is hidden on the viewer's own profile.
            if (AuthSession.isCurrentUser(profile.uid)) {
                setVisibleState(false);
                joined = true;
                return;
            }

            setVisibleState(true);

            if(profile.friendStatus == 1) {
                showText(context.getString(R.string.profile_btn_subscribed), false, true);
                joined = true;
            }
            else if(profile.friendStatus == 3) {
                showText(context.getString(R.string.profile_btn_is_friend), false, true);
                joined = true;
            }
            else if(profile.friendStatus == 2) {
                showText(context.getString(R.string.profile_btn_req_rcvd), false, false);
                joined = false;
            }
            else if(profile.friendStatus == -1 || profile.friendStatus == 0) {
                // canAddFriend chooses between the add-friend label and the subscribe label. Both
                // use the active style.
                showText(context.getString(profile.canAddFriend ? R.string.profile_add_friend : R.string.profile_subscribe),
                        false, false);
                joined = false;
            }
        }
    }

    @Override
    public final void cancelRequest() {
        // The view calls this from onAttached.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public final void stopRequest() {
        // This does the same as cancelRequest. The view calls it from onDetached.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public final void onClickWhileIdle() {
        // Only one owner is reloaded, and the group is preferred when both are set.
        if(this.group != null)
            reloadGroup();
        else if(this.profile != null)
            reloadProfile();
    }

    @Override
    public final void onActionClick() {
        // The action depends on the current status. For example, memberStatus 5 saves the video to
        // the group and then reloads it, while 1 or 4 run the membership check and reload it.
        // Status 2, and any other value not listed, does nothing on a tap.
        if (this.group != null) {
            switch(group.memberStatus) {
                case -1:
                case 0:
                case 3:
                case 5: {
                    if (disposable != null) {
                        disposable.dispose();
                        disposable = null;
                    }

                    disposable = repository.saveGroupVideo(this.group, this.videoFile).subscribeWith(new io.reactivex.observers.DisposableObserver() {
                        @Override
                        public final void onError(Throwable th) {
                            L.d(th);
                            // On error the button is not redrawn, so it keeps its old state while
                            // the error is shown.
                            disposable = null;
                            ErrorHandler.showError(th);
                        }

                        @Override
                        public final void onComplete() {
                            // The field is cleared before reloadGroup runs, so that method starts
                            // with an empty slot.
                            disposable = null;
                            reloadGroup();
                        }

                        @Override
                        public final void onNext(Object t) {
                        }
                    });

                    // The stat is sent only after a screen type has been set, and it is sent as
                    // soon as the request starts, without waiting for it to succeed.
                    if(screenType != null) {
                        LiveStat.addStreamer(screenType).send();
                    }
                } break;
                case 1:
                case 4: {
                    if (disposable != null) {
                        disposable.dispose();
                        disposable = null;
                    }

                    disposable = repository.isGroupMember(group).subscribeWith(new io.reactivex.observers.DisposableObserver() {
                        @Override
                        public final void onError(Throwable th) {
                            L.d(th);
                            disposable = null;
                            ErrorHandler.showError(th);
                        }

                        @Override
                        public final void onComplete() {
                            disposable = null;
                            reloadGroup();
                        }

                        @Override
                        public final void onNext(Object t) {
                        }
                    });
                } break;
            }
        } else if (this.profile != null) {
            // friendStatus 2 takes the same save path as -1 and 0, even though the button shows it
            // in the active style with the request-received label.
            switch (this.profile.friendStatus) {
                case -1:
                case 0:
                case 2: {
                    // Not friend, add
                    if (disposable != null) {
                        disposable.dispose();
                        disposable = null;
                    }

                    disposable = repository.saveProfileVideo(this.profile, this.videoFile).subscribeWith(new io.reactivex.observers.DisposableObserver() {
                        @Override
                        public final void onError(Throwable th) {
                            L.d(th);
                            disposable = null;
                            ErrorHandler.showError(th);
                        }

                        @Override
                        public final void onComplete() {
                            disposable = null;
                            reloadProfile();
                        }

                        @Override
                        public final void onNext(Object t) {
                        }
                    });

                    if(screenType != null) {
                        LiveStat.addStreamer(screenType).send();
                    }
                } break;
                // As with groups, statuses 1 and 3 only trigger a reload of the profile once the
                // callback in onComplete runs.
                case 1:
                case 3: {
                    if (disposable != null) {
                        disposable.dispose();
                        disposable = null;
                    }

                    // The result stream's values are ignored. Only its completion matters, because
                    // that starts the profile reload.
                    disposable = repository.getVideoCount(this.profile).subscribeWith(new io.reactivex.observers.DisposableObserver() {
                        @Override
                        public final void onError(Throwable th) {
                            L.d(th);
                            disposable = null;
                            ErrorHandler.showError(th);
                        }

                        @Override
                        public final void onComplete() {
                            disposable = null;
                            reloadProfile();
                        }

                        @Override
                        public final void onNext(Object t) {
                        }
                    });
                } break;
            }
        }
    }

    /**
     * Needs a non-null group, because its id is read. The fetched group replaces the field in onNext,
     * but the button is redrawn only in onComplete.
     */
    final void reloadGroup() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }

        disposable = this.repository.fetchGroup(this.group.id).subscribeWith(new io.reactivex.observers.DisposableObserver() {
            @Override
            public final void onNext(Object o) {
                // The fetched group replaces the one held here, so later taps and redraws use its
                // new memberStatus.
                group = (Group) o;
            }

            @Override
            public final void onError(Throwable th) {
                L.d(th);
                // A failed reload leaves the old group in place and does not redraw the button.
                disposable = null;
            }

            @Override
            public final void onComplete() {
                disposable = null;
                updateButton();
            }
        });
    }

    /**
     * Needs a non-null profile for its uid. It mirrors reloadGroup: the field is replaced in onNext
     * and the button is redrawn in onComplete.
     */
    final void reloadProfile() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }

        disposable = repository.fetchUserWithFields(this.profile.uid).subscribeWith(new io.reactivex.observers.DisposableObserver() {
            @Override
            public final void onNext(Object o) {
                // Replaces the profile, so the friendStatus checks that follow see the server's
                // value.
                profile = (UserProfile) o;
            }

            @Override
            public final void onError(Throwable th) {
                L.d(th);
                disposable = null;
            }

            @Override
            public final void onComplete() {
                disposable = null;
                updateButton();
            }
        });
    }
}

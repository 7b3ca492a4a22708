/*
 * Drives a single live-video screen: it loads the video owner's data, decides from the video
 * whether it is live, upcoming or finished, and builds the matching child presenters and panels on
 * the view. A load runs through load(). Its completion calls resolveState() and
 * updateStateViews(), and then, once onResume() has asked for it, updateLiveState(),
 * scheduleRefresh() and startStreamIfReady(). While the stream runs, an event poll feeds the
 * session tracker and a spectator poll feeds the spectator panel, and each spectator update
 * re-runs the state checks. reset() returns flags, states and child presenters to the unloaded
 * start, and reload(), retry actions and the upcoming-video timer lead back through load().
 * Progress and error overlays are set on a shared state machine, and each batch of changes is
 * followed by updateState() and apply().
 */
package sova.x.live.views.live;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vk.core.widget.LifecycleHandler;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import sova.x.R;
import sova.x.UserProfile;
import sova.x.VKApplication;
import sova.api.APIException;
import sova.x.api.models.LiveSpectators;
import sova.x.api.models.VideoOwner;
import sova.x.auth.AuthSession;
import sova.x.live.LiveController;
import sova.x.live.NavigationCallback;
import sova.x.live.VideoOwnerListener;
import sova.x.live.api.models.LiveDaBoxRequest;
import sova.x.live.api.models.LiveEndEvent;
import sova.x.live.api.models.LiveEventModel;
import sova.x.live.api.models.LiveFinishedEvent;
import sova.x.live.base.LiveStat;
import sova.x.live.base.LiveStat.LiveScreenType;
import sova.x.live.base.StatBatch;
import sova.x.live.base.StatEvent;
import sova.x.live.api.EventBus;
import sova.x.live.api.LiveApi;
import sova.x.live.api.LiveEventDispatcher;
import sova.x.live.api.LivePollManager;
import sova.x.live.api.LiveUserRepository;
import sova.x.live.views.actions.LiveVideoActions;
import sova.x.live.views.actions.LiveVideoActionsController;
import sova.x.live.views.addbutton.AddButtonContract;
import sova.x.live.views.addbutton.AddButtonPresenter;
import sova.x.live.views.chat.ChatContract;
import sova.x.live.views.chat.LiveChatPresenter;
import sova.x.live.views.da.DaContract;
import sova.x.live.views.da.DaPresenter;
import sova.x.live.views.donation.DonationContracts;
import sova.x.live.views.donation.DonationPresenterImpl;
import sova.x.live.views.endscreen.EndScreenContract;
import sova.x.live.views.endscreen.EndScreenPresenterImpl;
import sova.x.live.views.error.ErrorActions.ErrorPresenter;
import sova.live.views.gifts.GiftContract;
import sova.live.views.gifts.GiftSendPresenter;
import sova.x.live.views.likes.LikeContract;
import sova.x.live.views.likes.LikePresenterImpl;
import sova.x.live.views.recommended.PresenterHost;
import sova.x.live.views.spectators.SpectatorsContract;
import sova.x.live.views.spectators.SpectatorsPresenterImpl;
import sova.x.live.views.upcoming.UpcomingContract;
import sova.x.live.views.upcoming.UpcomingPresenterImpl;
import sova.x.live.views.write.WriteContract;
import sova.x.live.views.write.WritePresenter;
import sova.app.utils.L;

public final class LivePresenter implements LiveContract.Presenter {
    /**
     * The view is also the state machine's listener, so overlay changes reach it when apply()
     * runs.
     */
    final LiveContract.View2 view;
    final EventBus eventBus = EventBus.getInstance();
    private final LiveApi liveApi = LiveApi.getInstance();
    private final LivePollManager eventRepository = LivePollManager.getInstance();
    private final LiveUserRepository subscriptionChecker = LiveUserRepository.getInstance();
    final ProgressErrorStateMashine stateMachine;
    private LiveController pageView;
    private VideoOwnerListener dataSource;
    private NavigationCallback eventListener;
    /**
     * Reflects which branch startStreamIfReady last took, and reset clears it; the load completion
     * reads it so it does not start the stream a second time.
     */
    boolean isRunning;
    /**
     * Used up once: the first playback created after it is set starts at once, then the flag
     * clears.
     */
    private boolean autoStart;
    boolean fullscreen;
    /**
     * Set after a failed load or showError and cleared only by reset; while set,
     * startStreamIfReady shows the inactive page and getScreenType reports network_error.
     */
    boolean networkError;
    io.reactivex.observers.DisposableObserver loadSubscription;
    private io.reactivex.observers.DisposableObserver eventSubscription;
    /**
     * loaded turns true only at the end of a successful load, and hasError is set by a failed one;
     * reset clears both, so scheduleRefresh can only arm between a successful load and the next
     * reset.
     */
    boolean loaded, hasError;
    private io.reactivex.observers.DisposableObserver spectatorsSubscription;
    /**
     * True from onPause until the next onAttach or onResume; while set, scheduleRefresh arms no
     * timer.
     */
    private boolean detached;
    private io.reactivex.disposables.Disposable refreshSubscription;
    /**
     * Set by onLivePaused after its own reset, so the stream and refresh stay off until reload
     * calls reset again.
     */
    private boolean paused;
    /**
     * Routes each polled live event to the donation, gifts, like and chat presenters that
     * updateLiveState registers on it.
     */
    private LiveEventDispatcher sessionTracker;
    VideoOwner videoOwner;
    private LifecycleHandler lifecycleHandler;
    private io.reactivex.disposables.Disposable closeSubscription;
    UserProfile currentUser;
    /**
     * Gates logScreen: single screen events go out only after the first stat batch in
     * updateLiveState, or after a load error sets the flag directly; reset never clears it.
     */
    boolean statsLogged;
    private ChatContract.ChatPresenter chatPresenter;
    /**
     * Last spectator list received, kept so a spectator panel created after it arrived can be
     * filled at once.
     */
    private LiveSpectators spectators;
    /**
     * Set when onResume comes before the load finishes, so the load completion does the resume
     * work instead.
     */
    boolean resumePending;
    private LiveController.Playback player;
    private io.reactivex.disposables.Disposable daSubscription;

    private io.reactivex.disposables.Disposable pendingSubscription;

    private LikeContract.LikePresenter infoPresenter;
    WriteContract.WritePresenterContract writePresenter;
    GiftContract.GiftsPresenter giftsPresenter;
    private DonationContracts.DonationPresenter actionsPresenter;

    SpectatorsContract.SpectatorsPresenter spectatorsPresenter;
    LiveVideoActions.LiveVideoActionsPresenter daInfoPresenter;
    EndScreenContract.EndScreenPresenter finishedPresenter;
    AddButtonContract.AddButtonPresenter addButtonPresenter;
    UpcomingContract.Presenter upcomingPresenter;
    private String referrer = "";
    PresenterHost recommendedPresenter;

    enum State {
        NOT_INITED, LIVE, UPCOMING, FINISHED
    }

    /**
     * state is what the video data says; viewState and presentedState record which panel set
     * updateStateViews and updateLiveState have built, so each builds once per state change.
     * Example: state LIVE with viewState UPCOMING builds the live buttons, and a second call with
     * both LIVE does nothing.
     */
    State state = State.NOT_INITED, viewState = State.NOT_INITED;
    private State presentedState = State.NOT_INITED;
    /**
     * Event-bus handlers start here, before any video is set; they return early until videoOwner
     * holds a video.
     */
    public LivePresenter(LiveContract.View2 view) {
        this.view = view;
        stateMachine = new ProgressErrorStateMashine();
        stateMachine.setListener(this.view);
        sessionTracker = LiveEventDispatcher.create();
        subscribeToModelEvents();
    }



    /**
     * Disposes only the two event-bus subscriptions; the load, refresh and poll subscriptions are
     * handled elsewhere.
     */
    private void disposeSubscriptions() {
        if (daSubscription != null) {
            daSubscription.dispose();
            daSubscription = null;
        }
        if (closeSubscription != null) {
            closeSubscription.dispose();
            closeSubscription = null;
        }
    }

    /**
     * Disposing first keeps one handler per event type when onAttach runs again on a presenter
     * that already subscribed.
     */
    private void subscribeToModelEvents() {
        disposeSubscriptions();
        daSubscription = EventBus.getInstance().subscribe(LiveDaBoxRequest.class, new io.reactivex.functions.Consumer() {
            @Override public void accept(Object o) throws Exception {
                LiveDaBoxRequest dummy = (LiveDaBoxRequest) o;
                // Requests for any other video are ignored, by comparing the video objects with
                // equals.
                if (view == null || dummy.getVideo() == null || videoOwner == null || videoOwner.video == null
                        || !dummy.getVideo().equals(videoOwner.video)) {
                    return;
                }
                // A new donation-alert presenter is built for each matching request and gets the
                // lifecycle handler given to setLifecycleHandler.
                final DaContract.DonationAlertsContract daView = view.showDonationAlerts();
                final DaPresenter da = new DaPresenter(dummy.getVideo(), dummy.getUser(), daView);
                da.setLifecycleHandler(lifecycleHandler);
                daView.setPresenter(da);
                da.load();
            }
        });
        closeSubscription = EventBus.getInstance().subscribe(LiveEndEvent.class, new io.reactivex.functions.Consumer() {
            @Override public void accept(Object o) throws Exception {
                LiveEndEvent event = (LiveEndEvent) o;
                if (view == null || event.getVideo() == null || videoOwner == null || videoOwner.video == null
                        || !event.getVideo().equals(videoOwner.video)) {
                    return;
                }
                // A matching end event, including the one resolveState posts when this video
                // finishes, hides the donation alerts.
                view.hideDonationAlerts();
            }
        });
    }

    /**
     * Must be called before load, onResume and most other methods, which read videoOwner without a
     * null check.
     */
    @Override public void setVideoOwner(VideoOwner videoOwner) {
        this.videoOwner = videoOwner;
    }

    /**
     * Reads the current profile, shows the progress overlay and starts a fresh request for the
     * current ids.
     */
    @Override public void load() {
        currentUser = AuthSession.getCurrent().getProfile();
        if (videoOwner.video != null)
            view.setBackImage(videoOwner.video.getPreviewUrl());
        sessionTracker.setOwner(videoOwner).setProfile(currentUser);
        hasError = false;
        loaded = false;
        stateMachine.setProgressState(ProgressErrorStateMashine.State.SHOW);
        stateMachine.setErrorState(ProgressErrorStateMashine.State.HIDE);
        stateMachine.updateState();
        stateMachine.apply();
        // Disposing the earlier observer keeps a stale response from landing after the newer
        // request.
        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        // The request runs on the io scheduler and its callbacks on the main thread, since they
        // touch views and presenter state.
        loadSubscription = (io.reactivex.observers.DisposableObserver) liveApi
                .loadVideoOwner(videoOwner.videoId, videoOwner.ownerId)
                .delay(0, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .retryWhen(new io.reactivex.functions.Function() {
                    @Override public Object apply(Object o) throws Exception {
                        Observable handler = (Observable) o;
                        return handler
                                .flatMap(new io.reactivex.functions.Function() {
                                    // Retries after a delay while the API answers with error code 6.
                                    @Override public Object apply(Object value) throws Exception {
                                        Throwable error = (Throwable) value;
                                        final boolean restart =
                                                (error instanceof APIException)
                                                && (((APIException) error).errorResponse != null)
                                                && (((APIException) error).errorResponse.code == 6);
                                        // The timer emits once after 3000 ms, which makes
                                        // retryWhen subscribe to the request again; any other
                                        // error is passed on and ends in onError.
                                        if (restart) {
                                            Observable.just(new Object());
                                            return Observable.timer(3000, TimeUnit.MILLISECONDS);
                                        } else {
                                            return Observable.error(error);
                                        }
                                    }
                                });
                    }
                })
                .subscribeWith(new io.reactivex.observers.DisposableObserver() {


                    // Order matters: resolveState sets state before updateStateViews builds the
                    // panels, and both run before updateLiveState, which wires the write and
                    // highlight presenters that updateStateViews creates.
                    @Override public void onComplete() {
                        loadSubscription = null;
                        stateMachine.setProgressState(ProgressErrorStateMashine.State.HIDE);
                        stateMachine.setErrorState(ProgressErrorStateMashine.State.HIDE);
                        stateMachine.updateState();
                        stateMachine.apply();
                        resolveState();
                        updateStateViews();
                        // loaded is set before scheduleRefresh below, which refuses to arm while
                        // it is false.
                        loaded = true;
                        if (resumePending) {
                            updateLiveState();
                            scheduleRefresh();
                            // onResume may already have started the stream from the old video
                            // data; isRunning avoids starting it again.
                            if (!isRunning) {
                                startStreamIfReady();
                            }
                        }
                    }

                    // Fields are copied into the existing VideoOwner instead of replacing it, so
                    // the object passed to setVideoOwner and returned by getVideoOwner holds the
                    // loaded data.
                    @Override public void onNext(Object o) {
                        VideoOwner model = (VideoOwner) o;
                        videoOwner.video = model.video;
                        videoOwner.profile = model.profile;
                        videoOwner.group = model.group;
                        videoOwner.key = model.key;
                        videoOwner.videoId = model.videoId;
                        videoOwner.ownerId = model.ownerId;
                    }

                    // hasError is set before startStreamIfReady so that call takes the inactive
                    // branch; reset then clears both error flags, which is why networkError is set
                    // again at the end.
                    @Override public void onError(Throwable e) {
                        L.d(e);
                        hasError = true;
                        if (resumePending)
                            startStreamIfReady();
                        reset();
                        // Marking stats as logged skips the first-load stat batch and lets
                        // logScreen below send a network_error screen event.
                        statsLogged = true;
                        String errorText = null;
                        String errorButtonText = null;
                        ErrorPresenter errorPresenter = null;
                        boolean error = false;
                        // API codes -2 and -3 show the unavailable text with no retry action. -1
                        // and 6 show the network text with a retry button, and any other API code
                        // puts its error response into the text. A non-API error shows its
                        // toString. Example: code -3 leaves errorPresenter null.
                        if (e instanceof APIException && ((APIException) e).errorResponse != null) {
                            error = true;
                            if (((APIException) e).errorResponse.code == -2 || ((APIException) e).errorResponse.code == -3) {
                                errorText = view.getContext().getString(R.string.live_stream_unavailable);
                            } else if (((APIException) e).errorResponse.code == -1) {
                                errorText = view.getContext().getString(R.string.network_error_description);
                                errorButtonText = view.getContext().getString(R.string.retry);
                                errorPresenter = new ErrorPresenter() {
                                    @Override public void onRetry() {
                                        reload();
                                    }
                                };
                            } else if (((APIException) e).errorResponse.code == 6) {
                                errorText = view.getContext().getString(R.string.network_error_description);
                                errorButtonText = view.getContext().getString(R.string.retry);
                                errorPresenter = new ErrorPresenter() {
                                    @Override public void onRetry() {
                                        reload();
                                    }
                                };
                            } else {
                                errorText = view.getContext().getString(R.string.live_stream_error, ((APIException) e).errorResponse.toString());
                                errorButtonText = view.getContext().getString(R.string.retry);
                                errorPresenter = new ErrorPresenter() {
                                    @Override public void onRetry() {
                                        reload();
                                    }
                                };
                            }
                        }
                        // Non-API errors, and API exceptions without an error response, fall
                        // through to the general error text with a retry that reloads.
                        if (!error) {
                            errorText = view.getContext().getString(R.string.general_error_description, e.toString());
                            errorButtonText = view.getContext().getString(R.string.retry);
                            errorPresenter = new ErrorPresenter() {
                                @Override public void onRetry() {
                                    reload();
                                }
                            };
                        }
                        stateMachine.setProgressState(ProgressErrorStateMashine.State.HIDE);
                        stateMachine.setError(errorText, errorButtonText, errorPresenter);
                        stateMachine.setErrorState(ProgressErrorStateMashine.State.SHOW);
                        stateMachine.updateState();
                        stateMachine.apply();
                        networkError = true;
                        logScreen();
                    }
                });
    }

    /**
     * Before the first load finishes only resumePending is set; the load completion then runs
     * updateLiveState and scheduleRefresh.
     */
    @Override public void onResume() {
        if (!loaded) {
            resumePending = true;
        } else {
            updateLiveState();
            scheduleRefresh();
        }
        if (videoOwner.video != null) {
            String title = videoOwner.video.title;
            int width = videoOwner.video.width;
            int height = videoOwner.video.height;
        }

        // startStreamIfReady runs even before loading finishes, using whatever video data
        // videoOwner already holds; with no video it shows the inactive page.
        detached = false;
        startStreamIfReady();
    }

    /**
     * Starts the polls and a new playback only when nothing blocks it. It must not be paused or in
     * error, a video must be present and not finished, and the video must be live or have zero
     * viewers. Example: a video with viewersCount 0 passes; a non-live one with 5 viewers shows
     * the inactive page for videoOwner.key. setPageView and setDataSource must be called first, as
     * both are used without a null check.
     */
    final void startStreamIfReady() {
        if (!paused && !networkError && !hasError && videoOwner.video != null && (videoOwner.video.viewersCount == 0 || videoOwner.video.isLive()) && state != State.FINISHED) {
            isRunning = true;
            subscribeLiveEvents();
            subscribeSpectators();
            // The page is cleared before the data source hears of the owner and a fresh playback
            // is created for it.
            pageView.clear();
            dataSource.onVideoOwnerChanged(videoOwner);
            player = pageView.createPlayback(videoOwner);
            if (autoStart) {
                player.start(0, -2);
                autoStart = false;
            }
        } else {
            // The polls are cancelled in the inactive branch, so a stream that stops qualifying
            // also stops polling.
            cancelRequests();
            isRunning = false;
            pageView.clear();
            pageView.showInactive(videoOwner.key);
        }
    }

    /**
     * Stops the polls, sending stopWatching if the spectator poll was active, along with the
     * event-bus handlers and the upcoming-refresh timer; onAttach re-creates the handlers.
     */
    @Override public void onPause() {
        detached = true;
        cancelRequests();
        disposeSubscriptions();
        if (refreshSubscription != null) {
            refreshSubscription.dispose();
            refreshSubscription = null;
        }
    }

    @Override public void onAttach() {
        detached = false;
        subscribeToModelEvents();
    }

    /**
     * The subscribe methods do nothing while their subscription exists, so repeated calls open no
     * second poll.
     */
    @Override public void onVisible() {
        if (state == State.LIVE) {
            subscribeLiveEvents();
            subscribeSpectators();
        }
        scheduleRefresh();
    }
    
    /**
     * Disposes the event-bus, refresh and load subscriptions, then stops the polls.
     */
    @Override public void onDestroy() {
        disposeSubscriptions();
        if (refreshSubscription != null) {
            refreshSubscription.dispose();
            refreshSubscription = null;
        }
        if (closeSubscription != null) {
            closeSubscription.dispose();
            closeSubscription = null;
        }
        if (daSubscription != null) {
            daSubscription.dispose();
            daSubscription = null;
        }
        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        cancelRequests();
    }

    /**
     * Drops the child presenters and returns all three state fields to NOT_INITED, so the next
     * resolveState and update calls rebuild every panel. It leaves videoOwner, statsLogged,
     * resumePending, the event-bus handlers and the refresh timer as they are.
     */
    final void reset() {
        view.resetViews();
        chatPresenter = null;
        infoPresenter = null;
        writePresenter = null;
        giftsPresenter = null;
        actionsPresenter = null;
        spectatorsPresenter = null;
        daInfoPresenter = null;
        finishedPresenter = null;
        addButtonPresenter = null;
        upcomingPresenter = null;
        state = State.NOT_INITED;
        viewState = State.NOT_INITED;
        presentedState = State.NOT_INITED;
        cancelRequests();
        loaded = false;
        hasError = false;
        isRunning = false;
        fullscreen = false;
        paused = false;
        networkError = false;
        spectators = null;
        stateMachine.reset();
        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        if (pendingSubscription != null) {
            pendingSubscription.dispose();
            pendingSubscription = null;
        }
    }

    /**
     * Because load leaves loaded false, the onResume call here only sets resumePending and starts
     * or stops the stream from current data; the rest runs when the load completes.
     */
    @Override public void reload() {
        reset();
        load();
        onResume();
    }

    /**
     * The reset comes first, then paused is set; the retry action reloads, and reload's reset
     * clears paused again.
     */
    @Override public void onLivePaused() {
        reset();
        paused = true;
        pageView.showPaused();
        stateMachine.setLoadState(ProgressErrorStateMashine.State.HIDE);
        stateMachine.setError(view.getContext().getString(R.string.live_paused), view.getContext().getString(R.string.live_resumed), new ErrorPresenter() {
            @Override public void onRetry() {
                reload();
            }
        });
        stateMachine.setRetryState(ProgressErrorStateMashine.State.SHOW);
        stateMachine.updateState();
        stateMachine.apply();
    }

    /**
     * Reports 0 for both dimensions while no video is loaded.
     */
    @Override public int getVideoWidth() {
        if (videoOwner.video == null) {
            return 0;
        }
        return videoOwner.video.width;
    }

    @Override public int getVideoHeight() {
        if (videoOwner.video == null) {
            return 0;
        }
        return videoOwner.video.height;
    }

    /** The video is on air now. */
    @Override public boolean isLive() {
        return state == State.LIVE;
    }

    @Override public boolean isFullscreen() {
        return fullscreen;
    }

    @Override public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    @Override public VideoOwner getVideoOwner() {
        return videoOwner;
    }

    /**
     * stopWatching is sent only when the spectator poll was active, pairing it with the
     * loadSpectators call in subscribeSpectators; its errors are only logged.
     */
    private void cancelRequests() {
        if (sessionTracker != null) {
            sessionTracker.unsubscribeAll();
        }
        if (eventSubscription != null) {
            eventSubscription.dispose();
            eventSubscription = null;
        }
        if (spectatorsSubscription != null) {
            spectatorsSubscription.dispose();
            spectatorsSubscription = null;
            if (videoOwner.video != null) {
                LiveApi
                        .stopWatching(videoOwner.ownerId, videoOwner.videoId)
                        .subscribeWith(new io.reactivex.observers.DisposableObserver() {
                            @Override public void onComplete() {
                            }

                            @Override public void onNext(Object o) {
                            }

                            @Override public void onError(Throwable e) {
                                L.d(e);
                            }
                        });
            }
        }
    }

    /**
     * Builds the live-only panels once per entry into LIVE. For FINISHED and UPCOMING it only logs
     * the screen, and FINISHED also shows the inactive page and posts LiveFinishedEvent.
     */
    final void updateLiveState() {
        if (videoOwner.video != null) {
            if (state == State.LIVE && presentedState != State.LIVE) {
                presentedState = State.LIVE;
                logScreen();
                // Each panel's presenter is registered on sessionTracker, so dispatched live
                // events reach it.
                DonationContracts.DonationContainer donationView = view.showTopPanel(false);
                DonationContracts.DonationPresenter actionsPresenter = new DonationPresenterImpl(videoOwner.video, donationView);
                this.actionsPresenter = actionsPresenter;
                donationView.setPresenter(actionsPresenter);
                actionsPresenter.start();
                sessionTracker.setDonationView(actionsPresenter);
                GiftContract.GiftsListener giftsListener = view.showGiftsPanel(false);
                giftsPresenter = new GiftSendPresenter(videoOwner.video, currentUser, giftsListener);
                giftsListener.setPresenter(giftsPresenter);
                giftsPresenter.onStart();
                sessionTracker.setGiftsView(giftsPresenter);
                LikeContract.LikeView likeView = view.showBottomPanel(false);
                infoPresenter = new LikePresenterImpl(currentUser, likeView);
                likeView.setPresenter(infoPresenter);
                infoPresenter.start();
                sessionTracker.setStreamView(infoPresenter);
                ChatContract.ChatView chatView = view.showChatPanel(false);
                chatPresenter = new LiveChatPresenter(videoOwner, currentUser, chatView);
                chatView.setPresenter(chatPresenter);
                chatPresenter.start();
                sessionTracker.setChatView(chatPresenter);
                // writePresenter and daInfoPresenter are created by updateStateViews, so that
                // method must have handled LIVE before this branch runs.
                writePresenter.setLikeListener(infoPresenter);
                writePresenter.setChatListener(chatPresenter);
                writePresenter.setGiftsListener(giftsListener);
                daInfoPresenter.onCreate();
                // The cached spectators fill the panel when the spectator poll answered before the
                // panel existed.
                if (spectatorsPresenter != null) {
                    spectatorsPresenter.start();
                    if (spectators != null) {
                        spectatorsPresenter.update(spectators);
                    }
                }
            } else if (state == State.FINISHED && presentedState != State.FINISHED) {
                presentedState = State.FINISHED;
                logScreen();
                pageView.showInactive(videoOwner.key);
                eventBus.post(LiveFinishedEvent.create());
            } else if (state == State.UPCOMING && presentedState != State.UPCOMING) {
                presentedState = State.UPCOMING;
                logScreen();
            }
        }
        // Sent once per presenter, since reset never clears statsLogged; the batch carries the
        // first screen event, after which logScreen sends its own.
        if (videoOwner != null
                && videoOwner.video != null
                && !statsLogged
            ) {
            statsLogged = true;
            // vkDonations takes precedence over daDonations, and neither flag gives none, so the
            // key reads monetization_none.
            LiveStat.LiveDonationType dt = videoOwner.video.vkDonations ?
                    LiveStat.LiveDonationType.vk : videoOwner.video.daDonations ?
                    LiveStat.LiveDonationType.da : LiveStat.LiveDonationType.none;
            new StatBatch(new StatEvent[] {
                    new StatEvent()
                            .setStatName("live_layer_type")
                            .setKey1(
                                    (videoOwner.profile != null && LiveUserRepository.isProfileAllowed(videoOwner.profile))
                                    || (videoOwner.group != null && LiveUserRepository.isGroupAvailable(videoOwner.group))
                                            ? "not_subscribed" : "subscribed" )
                            .setKey2("monetization_" + dt.name())
                            .setKey3(videoOwner.video.canComment ? "comments_on" : "comments_off")
                            .setUnique(true),
                    LiveStat.show(getScreenType())
            }).send();
        }
    }

    /**
     * networkError outranks state. Example: a LIVE screen after showError reports network_error,
     * and an unresolved one reports notinited.
     */
    private LiveScreenType getScreenType() {
        return networkError ? LiveScreenType.network_error : state == State.LIVE ?
                LiveScreenType.view : state == State.FINISHED ? LiveScreenType.endscreen : state == State.UPCOMING ?
                LiveScreenType.upcoming : LiveScreenType.notinited;
    }

    final void logScreen() {
        if (statsLogged) {
            LiveStat.show(getScreenType()).send();
        }
    }

    /**
     * Only for upcoming videos. After 5000 ms the timer reloads and calls onResume, and since load
     * leaves loaded false, the load completion calls scheduleRefresh again. That gives one reload
     * every five seconds while the video stays upcoming and the screen is attached.
     */
    final void scheduleRefresh() {
        if (!detached && !paused && !hasError && loaded && videoOwner != null && videoOwner.video != null && videoOwner.video.isUpcoming()) {
            // Any earlier timer is disposed first, so at most one is pending.
            if (refreshSubscription != null) {
                refreshSubscription.dispose();
                refreshSubscription = null;
            }
            refreshSubscription = Observable
                    .timer(5000, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer() {
                        @Override public void accept(Object o) throws Exception {
                            loaded = false;
                            load();
                            onResume();
                        }
                    });
        }
    }

    /**
     * A no-op while a poll subscription exists; the poll uses the fixed arguments shown.
     */
    private void subscribeSpectators() {
        if (spectatorsSubscription == null) {
            spectatorsSubscription = liveApi.loadSpectators(videoOwner.videoId, videoOwner.ownerId, 10, true)
                    .subscribeWith(new io.reactivex.observers.DisposableObserver() {
                        @Override public void onComplete() {
                        }

                        @Override public void onNext(Object o) {
                            LiveSpectators spectators = (LiveSpectators) o;
                            LivePresenter.this.spectators = spectators;
                            if (spectatorsPresenter != null) {
                                spectatorsPresenter.update(spectators);
                            }
                            // The viewer count kept here feeds the zero-viewers check in
                            // startStreamIfReady.
                            if (videoOwner.video != null) {
                                videoOwner.video.viewersCount = spectators.count;
                            }
                            // Once a load has resolved the state, each update re-runs resolveState
                            // and both view updates against the current video data.
                            if (state != State.NOT_INITED) {
                                resolveState();
                                updateStateViews();
                                updateLiveState();
                            }
                        }

                        @Override public void onError(Throwable e) {
                            L.d(e);
                        }
                    });
        }
    }

    /**
     * Reads videoOwner.video without a null check, so callers need a loaded video. Moving between
     * two resolved states resets first; from NOT_INITED the state is just set. Example: UPCOMING
     * to LIVE resets, state becomes LIVE with viewState NOT_INITED, and updateStateViews then
     * builds the live buttons.
     */
    final void resolveState() {
        if (videoOwner.video.isLive()) {
            if (state != State.LIVE && state != State.NOT_INITED) reset();
            state = State.LIVE;
        } else if (videoOwner.video.isUpcoming()) {
            if (state != State.UPCOMING && state != State.NOT_INITED) reset();
            state = State.UPCOMING;
        } else {
            // Leaving a resolved state for FINISHED also cancels a pending super comment and gift
            // send, posts LiveEndEvent for this video and broadcasts CLOSE_VALIDATION_ACTION
            // locally before the reset.
            if (state != State.FINISHED && state != State.NOT_INITED) {
                if (writePresenter != null) writePresenter.cancelSuperComment();
                if (giftsPresenter != null) giftsPresenter.cancelSend();
                eventBus.post(LiveEndEvent.create().setVideo(videoOwner != null ? videoOwner.video : null));
                LocalBroadcastManager.getInstance(VKApplication.appContext).sendBroadcast(new Intent("CLOSE_VALIDATION_ACTION"));
                reset();
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds the panel set for the current state once per entry; the LIVE set is the highlight,
     * add, spectators and write views, laid out for the current fullscreen flag.
     */
    final void updateStateViews() {
        if (videoOwner.video != null) {
            if (state == State.LIVE && viewState != State.LIVE) {
                viewState = State.LIVE;
                LiveVideoActions.HighlightButtonContract actionsView = view.showHighlightButton(fullscreen);
                daInfoPresenter = new LiveVideoActionsController(videoOwner.video, videoOwner.profile, videoOwner.group, currentUser, actionsView);
                actionsView.setPresenter(daInfoPresenter);
                AddButtonContract.AddButtonView addButtonView = view.showAddButton(fullscreen);
                addButtonPresenter = new AddButtonPresenter(videoOwner.video, videoOwner.profile, videoOwner.group);
                addButtonPresenter.setScreenType(LiveStat.LiveScreenType.view);
                addButtonPresenter.attachView(addButtonView);
                addButtonView.setPresenter(addButtonPresenter);
                addButtonView.setVisible(true);
                addButtonPresenter.refresh();
                // The add button ends visible only when the owner profile or group passes the
                // repository check.
                if ((videoOwner.profile != null && LiveUserRepository.isProfileAllowed(videoOwner.profile)) || (videoOwner.group != null && LiveUserRepository.isGroupAvailable(videoOwner.group))) {
                    addButtonView.setVisible(true);
                } else {
                    addButtonView.setVisible(false);
                }
                SpectatorsContract.SpectatorsView spectatorsView = view.showTopButton(fullscreen);
                spectatorsPresenter = new SpectatorsPresenterImpl(videoOwner.video, videoOwner.profile, videoOwner.group, spectatorsView);
                spectatorsView.setPresenter(spectatorsPresenter);
                WriteContract.WriteView writeView = view.showWriteView(fullscreen);
                writeView.hideStickerPicker();
                writePresenter = new WritePresenter(videoOwner.video, currentUser, writeView);
                writeView.setPresenter(writePresenter);
                writePresenter.onStart();
            } else if (state == State.FINISHED && viewState != State.FINISHED) {
                viewState = State.FINISHED;
                EndScreenContract.EndScreenView finishedView = view.showBackPanel(false);
                finishedPresenter = new EndScreenPresenterImpl(videoOwner.video, videoOwner.profile, videoOwner.group, finishedView);
                // The end screen gets the presenter given to setRecommendedPresenter before it
                // starts.
                finishedPresenter.setRecommendedCallback(recommendedPresenter);
                finishedView.setPresenter(finishedPresenter);
                finishedPresenter.start();
            } else if (state == State.UPCOMING && viewState != State.UPCOMING) {
                viewState = State.UPCOMING;
                UpcomingContract.View upcomingView = view.showMainPanel(false);
                upcomingPresenter = new UpcomingPresenterImpl(videoOwner.video, videoOwner.profile, videoOwner.group, upcomingView);
                upcomingView.setPresenter(upcomingPresenter);
                upcomingPresenter.start();
            }
        }
    }

    /**
     * Clearing the field on completion or error lets the next call, as from onVisible, start a new
     * poll.
     */
    private void subscribeLiveEvents() {
        if (eventSubscription == null) {
            eventSubscription = eventRepository.loadEvents(videoOwner.videoId, videoOwner.ownerId)
                    .subscribeWith(new io.reactivex.observers.DisposableObserver() {
                        @Override public void onComplete() {
                            eventSubscription = null;
                        }

                        @Override public void onNext(Object o) {
                            LiveEventModel event = (LiveEventModel) o;
                            // Null events are skipped; the rest go to the session tracker.
                            if (view == null || event == null) { return; }
                            if (sessionTracker != null) {
                                sessionTracker.dispatch(event);
                            }
                        }

                        @Override public void onError(Throwable e) {
                            L.d(e);
                            eventSubscription = null;
                        }
                    });
        }
    }

    /**
     * The close stat is sent only when a listener is set, together with the navigation;
     * trackNavigateBack sends it without navigating.
     */
    @Override public void navigateBack() {
        if (eventListener != null) {
            LiveStat.closeLayer(getScreenType()).send();
            eventListener.onNavigationBack();
        }
    }

    @Override public void setReferrer(String reff) {
        this.referrer = reff;
    }

    public void setAutoStart(boolean enabled) {
        autoStart = enabled;
    }

    @Override public void trackNavigateBack() {
        LiveStat.closeLayer(getScreenType()).send();
    }

    public void setDataSource(VideoOwnerListener dataSource) {
        this.dataSource = dataSource;
    }

    public void setEventListener(NavigationCallback eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Ends the same way as a failed load: networkError is set after reset, so the stream stays
     * inactive and the screen reports network_error until a retry reloads.
     */
    @Override public void showError(String text) {
        reset();
        pageView.showInactive(videoOwner.key);
        stateMachine.setLoadState(ProgressErrorStateMashine.State.HIDE);
        stateMachine.setError(text, view.getContext().getString(R.string.retry), new ErrorPresenter() {
            @Override public void onRetry() {
                reload();
            }
        });
        stateMachine.setRetryState(ProgressErrorStateMashine.State.SHOW);
        stateMachine.updateState();
        stateMachine.apply();
        networkError = true;
        logScreen();
    }

    /**
     * Only the load overlay changes; updateState and apply push it to the view.
     */
    @Override public void showProgress() {
        stateMachine.setLoadState(ProgressErrorStateMashine.State.SHOW);
        stateMachine.updateState();
        stateMachine.apply();
    }

    @Override public void hideProgress() {
        stateMachine.setLoadState(ProgressErrorStateMashine.State.HIDE);
        stateMachine.updateState();
        stateMachine.apply();
    }

    public void setPageView(LiveController pageView) {
        this.pageView = pageView;
    }

    public void setLifecycleHandler(LifecycleHandler h) {
        this.lifecycleHandler = h;
    }

    public void setRecommendedPresenter(PresenterHost host) {
        this.recommendedPresenter = host;
    }
}

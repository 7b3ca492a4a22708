/*
 * Shows one conversation as a dialog fragment: it reads the peer id, target message id and
 * referral strings from its arguments, then builds a message list, header, pinned-message bar,
 * mention sheet and send bar, and connects them through inner listener classes. Conversation data
 * reaches the screen through loadDialog, which reads from cache and, when due, from the network,
 * and then passes the Dialog to applyDialog for the send bar and header. The lifecycle sets the
 * order: onCreate reads arguments, onCreateView builds the components, onResume starts them and
 * loads data, onPause stops them, and onDestroyView releases them and sets them to null.
 * handleIntent reuses a live instance for another peer, and the static current and currentPeerId
 * fields expose the chat that is currently resumed.
 */
package sova.app.fragments.messages.chat;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.vk.analytics.StatlogTracker;
import com.vk.analytics.eventtracking.Event;
import com.vk.analytics.eventtracking.VkTracker;
import com.vk.analytics.timing.PinnedMessageMigration;
import com.vk.core.drawable.TintedDrawable;
import com.vk.core.network.ServerTimeDiff;
import com.vk.core.ui.VkBottomSheetBehavior;
import com.vk.core.util.KeyboardUtils;
import com.vk.core.util.LinkUtils;
import com.vk.core.util.RxUtils;
import com.vk.core.util.Screen;
import com.vk.core.vc.AnimationSettings;
import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.users.UsersGetByIdCmd;
import com.vk.im.engine.commands.dialogs.DialogsInviteCmd;
import com.vk.im.engine.commands.dialogs.DialogsLoadParams;
import com.vk.im.engine.commands.dialogs.GetDialogCmd;
import com.vk.im.engine.commands.messages.MsgsMarkCmd;
import com.vk.im.engine.commands.dialogs.DialogNotificationsCmd;
import com.vk.im.engine.commands.messages.SetUserActivityCmd;
import com.vk.im.engine.event.OnIdAndTextEvent;
import com.vk.im.engine.event.OnIdAndTokenEvent;
import com.vk.core.util.ThrowableUtils;
import com.vk.im.engine.models.EntityIntMap;
import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.Source;
import com.vk.im.engine.models.Suggestion;
import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.attaches.AttachCall;
import com.vk.im.engine.models.attaches.AttachDoc;
import com.vk.im.engine.models.attaches.AttachGiftStickersProduct;
import com.vk.im.engine.models.attaches.AttachImage;
import com.vk.im.engine.models.attaches.AttachMarket;
import com.vk.im.engine.models.attaches.AttachSticker;
import com.vk.im.engine.models.conversations.BotKeyboard;
import com.vk.im.engine.models.dialogs.ChatSettings;
import com.vk.im.engine.models.dialogs.Dialog;
import com.vk.im.engine.models.messages.MessageAttachments;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.engine.models.messages.MsgFromUser;
import com.vk.im.engine.models.messages.MsgSendSource;
import com.vk.im.engine.models.messages.PinnedMsg;
import com.vk.im.engine.models.users.User;
import com.vk.im.engine.utils.AttachUtils;
import com.vk.im.engine.utils.DialogConverter;
import com.vk.im.engine.utils.collection.IntArrayList;
import com.vk.im.engine.utils.collection.IntCollections;
import com.vk.im.engine.utils.collection.IntSet;
import com.vk.im.ui.bridge.DocActions;
import com.vk.im.ui.bridge.ImBridge;
import com.vk.im.ui.bridge.ImBridgeHolder;
import com.vk.im.ui.components.common.DialogAction;
import com.vk.im.ui.components.dialog_header.DialogHeaderController;
import com.vk.im.ui.components.dialog_header.HeaderCallbacks;
import com.vk.im.ui.components.dialog_mention.MentionComponent;
import com.vk.im.ui.components.dialog_mention.MentionListener;
import com.vk.im.ui.components.msg_list.MsgListCallbacks;
import com.vk.im.ui.components.msg_list.MsgListComponent;
import com.vk.im.ui.components.msg_list.MsgListConfig;
import com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.view.DialogActionsView;
import com.vk.im.ui.components.viewcontrollers.pinnedmsg.PinnedMsgCallback;
import com.vk.im.ui.components.viewcontrollers.pinnedmsg.PinnedMsgController;
import com.vk.im.ui.media.audio.AudioPlayer;
import com.vk.im.ui.media.audiomsg.AudioMsgPlayer;
import com.vk.im.ui.utils.ViewUtils;
import com.vk.im.ui.utils.mentions.MentionsHelper;
import com.vk.im.ui.utils.mentions.UiCallback;
import com.vk.im.ui.views.RichEditText;
import com.vk.navigation.ActivityHost;
import com.vk.navigation.FragmentHostFactory;
import com.vk.navigation.FragmentLauncher;
import com.vk.navigation.IntentHandler;
import com.vk.permission.PermissionHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import sova.x.R;
import sova.x.fragments.Checkable2;
import sova.x.fragments.Selectable;
import sova.app.fragments.messages.chat.vc.ChatView;
import sova.app.fragments.messages.chat.vc.MsgSendVc;
import sova.im.ImManager;

/**
 * Checkable2 and Selectable supply the back-press and task-root hooks (isChecked, isSelected), and
 * IntentHandler lets a running instance switch conversations through handleIntent instead of being
 * recreated.
 */
public class ChatFragment extends DialogFragment implements IntentHandler, Checkable2, Selectable {
    private final static String TAG = ChatFragment.class.getSimpleName();

    //Interaction
    private final BroadcastReceiver giftReceiver = new BroadcastReceiver() {
        // Registered in onCreateView with a receiver permission and unregistered at the end of
        // onDestroyView. msgList is set to null earlier in onDestroyView, so the null check covers
        // a broadcast that arrives in that gap.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (msgList != null) {
                msgList.logErrorQuiet(ThrowableUtils.wrapMessage("New gift received"));
            }
        }
    };
    //Identity
    public static volatile int currentPeerId;
    /**
     * Both statics are written only in onResume and cleared in onPause, so current is non-null and
     * currentPeerId non-zero only while an instance is resumed. volatile makes other threads see
     * the latest write.
     */
    public static volatile ChatFragment current;
    //Tools
    private final ImBridge bridge = ImBridgeHolder.getBridge();
    /**
     * The engine comes from ImManager, while the bridge comes from ImBridgeHolder. The same engine
     * instance is passed to every component built in onCreateView.
     */
    private final ImEngine imEngine = ImManager.getEngine();
    /**
     * One router is shared by the message list config, the header controller and the send bar
     * (through getRouter), so every navigation goes through this fragment's host.
     */
    private final ActivityHost navDelegate = FragmentHostFactory.INSTANCE.create(this);
    //Components
    private final AudioPlayer audioPlayer;
    /**
     * Both players are assigned in the constructor from bridge. This works because field
     * initializers such as bridge run before the constructor body.
     */
    private final AudioMsgPlayer audioMsgPlayer;
    // components
    private MentionComponent mentionController;
    /**
     * These components exist only between onCreateView and onDestroyView, where each one is set to
     * null. Callbacks that can fire outside that window therefore check them for null first.
     */
    private DialogActionsController dialogActions;
    private MsgListComponent msgList;
    private DialogHeaderController headerController;
    private PinnedMsgController pinnedController;
    /**
     * Package-private so other classes in this package can reach the send bar; like the components
     * above, it is null once the view is destroyed.
     */
    MsgSendVc msgSender;
    //Views
    private ViewGroup messagesContainer;
    /**
     * Its visibility is driven only by updateMentionsVisibility, and WriteBarListener.isEnabled
     * reads it back.
     */
    private CoordinatorLayout mentionsLayout;
    /**
     * Wraps the write-bar edit text. It reports mention queries to WriteBarListener and inserts
     * the chosen user through insertMention.
     */
    private MentionsHelper writeBar;
    /**
     * The "unknown" default matches the fallback used when the arguments lack "entry_point", so
     * the field is never null.
     */
    @NonNull
    private String entryPoint = "unknown";
    //Data
    int peerId;
    /**
     * ref and refSource default to empty strings when missing from the arguments. They go to the
     * message list titles and setNames.
     */
    private String ref;
    private String refSource;
    /**
     * Holds -1 when there is no target message (the argument default, and what Builder.withMsgId
     * stores for 0). Only a positive value makes onCreateView observe the dialog around that
     * message.
     */
    private int msgId;
    /**
     * True while the mention sheet should be visible. It is set by the mention search and
     * suggestion callbacks and cleared on dismiss, on an empty suggestion, or when the sheet
     * reports state 5.
     */
    private boolean mentionsShown;
    /**
     * A disposed CompositeDisposable disposes anything added to it later. subscribeEvents
     * therefore replaces this set rather than reusing it after dispose.
     */
    @NonNull
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Taken from the mention container's layout params in onCreateView; updateMentionsVisibility
     * resets it to state 4 after hiding.
     */
    private VkBottomSheetBehavior<RecyclerView> mentionsBehavior;
    /**
     * The activity's base context, refreshed in onCreateView. It is used for the download toast
     * and for the bridge's openWithId call.
     */
    Context baseContext;

    /**
     * Only the players are fetched here; everything view-related waits for onCreateView.
     */
    public ChatFragment() {
        audioPlayer = bridge.getAudioPlayer();
        audioMsgPlayer = bridge.getAudioMsgPlayer();
    }

    /**
     * Requires non-null arguments (Builder always creates them). A missing "peer_id" yields 0,
     * which later makes isSendAllowed refuse to send.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        peerId = getArguments().getInt("peer_id", 0);
        msgId = getArguments().getInt("msgVkId", -1);
        ref = getArguments().getString("ref", "");
        refSource = getArguments().getString("ref_source", "");
        entryPoint = getArguments().getString("entry_point", "unknown");
        // Call actions are initialised before onCreateView asks them isCallActive for the list's
        // bottom visibility.
        bridge.getCallActions().init();
        baseContext = getActivity().getBaseContext();

        // Announces this peer and entry point to the engine. The matching OnIdAndTokenEvent goes
        // out in onDestroyView, or in handleIntent when the peer changes.
        imEngine.dispatchEvent(new OnIdAndTextEvent(peerId, entryPoint));
        ConversationAnalytics.INSTANCE.logOpenConversation(peerId);
    }

    /**
     * Switches this instance to the peer carried in the intent's "args" bundle. It needs the views
     * to exist, because msgList, headerController, pinnedController and msgSender are used without
     * null checks.
     */
    @Override
    public void handleIntent(@NonNull Intent intent) {
        // The old peer and entry point are copied before the fields are overwritten, so the
        // closing event below can still name the conversation being left.
        int bkPeerId = peerId;
        String bkEntryPoint = entryPoint;

        Bundle b = intent.getBundleExtra("args");
        peerId = b.getInt("peer_id", 0);
        msgId = b.getInt("msgVkId", -1);
        ref = b.getString("ref", "");
        refSource = b.getString("ref_source", "");
        entryPoint = b.getString("entry_point", "unknown");

        // Unlike onCreateView, this always passes msgId, including -1 when the bundle has no
        // target message.
        msgList.observeDialog(peerId, msgId);
        msgList.setNames(ref, refSource, entryPoint);
        headerController.setDialogId(peerId);
        pinnedController.setUnreadCount(peerId);
        msgSender.setPeerId(peerId);
        msgSender.restoreAttachments(b);
        msgSender.isAnyPopupShown();

        // Must run before loadMessages. subscribeEvents disposes the whole set, which would also
        // cancel the dialog and user loads that loadMessages adds.
        subscribeEvents();
        loadMessages();
        // Marking after loadMessages lets loadMessages measure the time since the previous open
        // before this call resets it.
        OpenTimer.INSTANCE.markOpened(peerId);

        // The close event for the old peer is sent before the open event for the new one,
        // mirroring onDestroyView followed by onCreate.
        imEngine.dispatchEvent(new OnIdAndTokenEvent(bkPeerId, bkEntryPoint));
        imEngine.dispatchEvent(new OnIdAndTextEvent(peerId, entryPoint));
        ConversationAnalytics.INSTANCE.logOpenConversation(peerId);
    }

    /**
     * msgSender is null after onDestroyView, and the state can still be saved then, hence the
     * check.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (msgSender != null) {
            msgSender.saveState(outState);
        }
    }

    /**
     * The bundle may be null on a first start, and it is passed on as is. msgSender must already
     * exist, which holds because onCreateView runs before this callback.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        msgSender.restoreState(savedInstanceState);
    }

    /**
     * Build order matters. msgSender comes first because the audio message listener and the
     * mention insertions go through its views. msgList comes before the header and pinned
     * controllers, whose callbacks drive it. dialogActions and headerController must both exist
     * before updateHeaderActions runs.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Makes the window background transparent behind this dialog-style fragment.
        getActivity().getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        //init view
        final View root = inflater.inflate(R.layout.chat, container, false);
        baseContext = getActivity().getBaseContext();
        final boolean selectionEnabled = bridge.getSelectionChecker().isSelectionEnabled();

        msgSender = new MsgSendVc(imEngine, bridge, getActivity(), peerId);
        // The send bar gets the fragment arguments as well as its views and the ChatView callbacks
        // implemented by MsgSendListener.
        msgSender.bindViews(new MsgSendListener(), root, getArguments());

        messagesContainer = (ViewGroup) root.findViewById(R.id.messages_list_container);
        writeBar = new MentionsHelper((RichEditText) root.findViewById(R.id.writebar_edit), new WriteBarListener());
        ViewGroup mentionsContainer = (ViewGroup) root.findViewById(R.id.mentions_container);
        mentionController = new MentionComponent(imEngine);
        // Suggestions with a null or empty member list hide the sheet; any member present shows
        // it. A picked user is inserted into the write bar by first name and id.
        mentionController.setListener(new MentionListener() {
            @Override
            public void onSuggestionLoaded(@NonNull Suggestion suggestion) {
                if (suggestion.getMembers().getValue() == null || suggestion.getMembers().getValue().isEmpty()) {
                    mentionsShown = false;
                    updateMentionsVisibility();
                } else {
                    mentionsShown = true;
                    updateMentionsVisibility();
                }
            }

            @Override
            public void onUserSelected(@NonNull User user) {
                writeBar.insertMention(user.getFirstNameNom(), user.getId());
            }
        });
        // The mention list view is created inside the container whose layout params carry the
        // bottom-sheet behavior used below.
        mentionsContainer.addView(mentionController.createView(mentionsContainer, savedInstanceState));

        mentionsLayout = (CoordinatorLayout) root.findViewById(R.id.mentions_cl);
        // Assumes the layout declares a VkBottomSheetBehavior on mentions_container. Any other
        // behavior fails this cast, and a missing one makes the next line throw.
        mentionsBehavior = (VkBottomSheetBehavior<RecyclerView>) ((CoordinatorLayout.LayoutParams) mentionsContainer.getLayoutParams()).getBehavior();
        mentionsBehavior.setBottomSheetCallback(new VkBottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Reaching state 5 clears mentionsShown and hides the layout, the same result as a
                // dismiss from the write bar.
                if (newState == 5) {
                    mentionsShown = false;
                    updateMentionsVisibility();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        // The sheet starts hideable, in state 4, with a 160dp peek height;
        // updateMentionsVisibility returns it to state 4 after each hide.
        mentionsBehavior.setHideable(true);
        mentionsBehavior.setState(4);
        mentionsBehavior.setPeekHeight(Screen.dp(160));

        audioPlayer.play();
        audioMsgPlayer.attach(getActivity());
        // The write-bar view listens to the audio message player, and onDestroyView removes this
        // listener before releasing the player.
        audioMsgPlayer.addListener(msgSender.getWriteBarView());

        // Keep-scroll follows the "highlight" argument set by Builder.withHighlight. Pages hold 50
        // messages, and the list scrolls to the end and hides when empty.
        final MsgListConfig.MsgListConfigBuilder configBuilder = new MsgListConfig.MsgListConfigBuilder()
                .withRouter(navDelegate)
                .withEngine(imEngine)
                .withCache(ImBridgeHolder.getBridge())
                .withAudioPlayer(audioPlayer)
                .withAudioMsgPlayer(audioMsgPlayer)
                .withKeepScroll(getArguments().getBoolean("highlight"))
                .withTitles(ref, refSource, entryPoint)
                .withMsgLimit(50)
                .withScrollToEnd(true)
                .withHideEmpty(true);
        final MsgListConfig config = new MsgListConfig(configBuilder);

        msgList = new MsgListComponent(config);
        // The bottom area of the list depends on whether a call is active; onResume repeats the
        // check.
        msgList.setBottomVisibility(bridge.getCallActions().isCallActive());
        // Leaves 60dp at the bottom of the list for the write bar.
        msgList.setPaddingBottom(Screen.dp(60));
        msgList.setListener(new MsgListListener());

        // A positive msgId opens the history around that message; otherwise the default position
        // is used.
        if (msgId > 0) {
            msgList.observeDialog(peerId, msgId);
        } else {
            msgList.observeDialog(peerId);
        }

        // The list's views are inflated with the IM theme, wrapped around the container's context,
        // rather than with the activity theme.
        Context themedContext = bridge.getThemeProvider().wrapWithStyle(messagesContainer.getContext(), R.style.VkIm_Theme);
        messagesContainer.addView(msgList.createView(themedContext, messagesContainer, savedInstanceState));

        HeaderListener headerListener = new HeaderListener();
        headerController = new DialogHeaderController(imEngine, bridge, navDelegate, peerId, selectionEnabled, headerListener);
        // The header's info section is enabled only on tablets.
        headerController.setInfoEnabled(Screen.isTablet(getActivity()));
        headerController.attach(root, savedInstanceState);

        pinnedController = new PinnedMsgController(getActivity(), imEngine, bridge);
        // Same call as in handleIntent, so the pinned bar follows the current peer.
        pinnedController.setUnreadCount(peerId);
        pinnedController.setPinnedListener(new PinnedMsgListener());
        pinnedController.attach(root, savedInstanceState);

        ViewGroup actionsContainer = (ViewGroup) root.findViewById(R.id.dialog_actions);
        dialogActions = new DialogActionsController(actionsContainer);
        // The actions panel starts hidden. updateHeaderActions hides it again and chooses whether
        // the header routes its actions here.
        dialogActions.setActionsVisible(false);
        updateHeaderActions();

        // With a receiver permission, Android delivers this broadcast only from senders holding
        // "sova.x.permission.ACCESS_DATA".
        getActivity().registerReceiver(
                giftReceiver,
                new IntentFilter("sova.x.ACTION_GIFT_SENT"),
                "sova.x.permission.ACCESS_DATA", null
        );

        View view = root.findViewById(R.id.toolbar);
        // Tints the toolbar navigation icon once. An icon that is already a TintedDrawable is
        // skipped, so it is not wrapped again.
        if (view instanceof Toolbar) {
            Toolbar mToolbar = (Toolbar) view;
            Drawable drawable2 = mToolbar.getNavigationIcon();
            if(drawable2 != null && !(drawable2 instanceof TintedDrawable))
                ViewUtils.setNavigationIconTinted(mToolbar, drawable2);
        }

        subscribeEvents();
        return root;
    }

    /**
     * Refreshes data for peerId. For a user peer it fetches the user from Source.ACTUAL and sets
     * that user's id as the forward id. For a chat peer it resets the quoted messages to an empty
     * set. It then always loads the dialog from cache.
     */
    private void loadMessages() {
        if (DialogConverter.isUserPeer(peerId)) {
            UsersGetByIdCmd cmd = new UsersGetByIdCmd(peerId, Source.ACTUAL, true, msgList.getLock());
            Disposable d2 = imEngine.executeRx(this, cmd).subscribe(new Consumer<EntityIntMap<User>>() {
                @Override
                public void accept(EntityIntMap<User> users) throws Exception {
                    User user = users.getValue(peerId);
                    if (user != null) {
                        msgSender.setForwardId(user.getId());
                    }
                }
            }, RxUtils.errorLogger(TAG));
            disposables.add(d2);
        }
        if (DialogConverter.isChatPeer(peerId)) {
            ArraySet<Msg> msgs = new ArraySet<>();
            msgSender.setQuotedMessages(msgs);
        }
        loadDialog(Source.CACHE);
        // если открываем диалог в первый раз за 10 минут, то сразу же дёргаем подгрузку данных о диалоге с сервера
        long elapsedSinceOpen = OpenTimer.INSTANCE.elapsedSinceOpen(peerId);
        long tenMin = TimeUnit.MINUTES.toMillis(10);
        // Example: a negative elapsed value or 12 minutes both trigger the network load (12 ≥ 10),
        // while 5 minutes relies on the cache alone. Callers run markOpened only after this method
        // returns.
        if (elapsedSinceOpen < 0 || elapsedSinceOpen >= tenMin) {
            loadDialog(Source.NETWORK);
        }
    }

    /**
     * Tears down every current subscription, including pending dialog and user loads, then starts
     * a fresh set. Engine events for this peer are handed to ChatDialogLoader on the main thread,
     * the thread applyDialog is marked for.
     */
    private void subscribeEvents() {
        disposables.dispose();
        disposables = new CompositeDisposable();
        Disposable d1 = imEngine.observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ChatDialogLoader(peerId, this));
        disposables.add(d1);
    }

    /**
     * Publishes this instance as the current chat, starts the components and reloads data. The
     * message list is started only while the actions panel is hidden, because the panel stops the
     * list while it is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        PinnedMessageMigration.getAnchorMsgVkId.onFragmentShown(this);
        current = this;
        currentPeerId = peerId;

        msgList.setBottomVisibility(bridge.getCallActions().isCallActive());
        msgSender.onResume();
        if (!dialogActions.isActionsVisible()) {
            msgList.start();
        }
        mentionController.start();
        headerController.onStart();
        pinnedController.showPinnedViews();
        // Reports the open peer to the bridge's intent actions each time the screen resumes, not
        // only on creation.
        bridge.getIntentActions().openWithId(baseContext, peerId);
        loadMessages();
        OpenTimer.INSTANCE.markOpened(peerId);
    }

    /**
     * Undoes onResume: it clears the current-chat statics and stops the components, but keeps them
     * allocated until onDestroyView.
     */
    @Override
    public void onPause() {
        super.onPause();
        PinnedMessageMigration.getAnchorMsgVkId.onFragmentHidden(this);
        current = null;
        currentPeerId = 0;
        msgSender.onPause();
        msgList.stop();
        mentionController.stop();
        headerController.onStop();
        pinnedController.hidePinnedViews();
    }

    /**
     * Hiding and showing without pausing still reports visibility, using the same calls as
     * onResume and onPause.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            PinnedMessageMigration.getAnchorMsgVkId.onFragmentHidden(this);
        } else {
            PinnedMessageMigration.getAnchorMsgVkId.onFragmentShown(this);
        }
    }

    /**
     * Releases everything built in onCreateView and sets the fields to null, so later callbacks
     * that check for null do nothing. disposables is disposed but not replaced; subscribeEvents
     * creates a new set if a view is built again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        audioPlayer.pause();
        audioMsgPlayer.removeListener(msgSender.getWriteBarView());
        audioMsgPlayer.release();
        audioMsgPlayer.play();
        msgSender.isAnyPopupShown();
        msgSender.onDestroy();
        msgSender = null;
        messagesContainer.removeAllViews();
        msgList.destroyView();
        msgList.destroy();
        msgList = null;
        headerController.onDetach();
        headerController.release();
        headerController = null;
        pinnedController.detach();
        pinnedController.refresh();
        pinnedController = null;
        dialogActions.destroy();
        dialogActions = null;
        mentionController.destroyView();
        mentionController.destroy();
        mentionController = null;
        disposables.dispose();

        // Pairs with the registration in onCreateView, then sends the closing event for the peer
        // being left.
        getActivity().unregisterReceiver(giftReceiver);
        imEngine.dispatchEvent(new OnIdAndTokenEvent(peerId, entryPoint));
    }

    /**
     * Rotation can change the tablet-landscape test, so the routing of header actions is
     * recomputed after the header and list adapt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        headerController.onConfigurationChanged(newConfig);
        msgList.onConfigurationChanged(newConfig);
        updateHeaderActions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        msgSender.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When this chat is the task root, it opens the dialog list, finishes the activity and returns
     * true. Otherwise it returns false and does nothing. HeaderListener.onEditFinished finishes
     * the activity only in the false case.
     */
    @Override
    public boolean isSelected() {
        if (getActivity().isTaskRoot()) {
            bridge.getDialogActions().openDialogs(getActivity());
            getActivity().finish();
            return true;
        }
        return false;
    }

    /**
     * Back-press hook that returns true when the press is consumed. With the actions panel
     * visible, the panel handles it. Otherwise the header is asked first, and because of
     * short-circuiting the send bar's popups are checked only if the header declines.
     */
    @Override
    public boolean isChecked() {
        if (dialogActions.isActionsVisible()) {
            dialogActions.setActionsVisible(true);
            return true;
        } else {
            return headerController.onBackPressed() || msgSender.isAnyPopupShown();
        }
    }

    /**
     * A positive vkId with a live list highlights and scrolls to the message in place. A missing
     * id, or a destroyed list, opens the dialog through the bridge instead. Either path records
     * whether the message was found in history.
     */
    public final void openPinnedMsg(int dialogId, @NonNull PinnedMsg pinnedMsg) {
        int msgId = pinnedMsg.getVkId();
        if (msgId > 0 && msgList != null) {
            msgList.highlightMsg(msgId, true);
            msgList.scrollTo(msgId);

            trackPinnedInHistory(true);
        } else {
            bridge.getDialogActions().openDialog(getActivity(), dialogId);

            trackPinnedInHistory(false);
        }
    }

    /**
     * Sends one "im_pinned_messages" event whose is_in_history parameter tells the two paths of
     * openPinnedMsg apart.
     */
    private static void trackPinnedInHistory(boolean isInHistory) {
        VkTracker tracker = VkTracker.instance;
        Event.Builder builder = Event.newBuilder().setName("im_pinned_messages").addParam("is_in_history", isInHistory);
        tracker.trackEvent(builder.build());
    }

    /**
     * Only on a tablet in landscape does the header send its actions to the side actions panel;
     * elsewhere the header's listener is set to null. The panel is hidden first in both cases.
     */
    private void updateHeaderActions() {
        dialogActions.setActionsVisible(false);
        if (Screen.isTablet(getActivity()) && Screen.isLandscape(getActivity())) {
            headerController.setCommonListener(dialogActions);
        } else {
            headerController.setCommonListener(null);
        }
    }

    /**
     * A dialog without chat settings counts as not a channel. In a channel the header's actions
     * are disabled.
     */
    @MainThread
    public final void applyDialog(Dialog dialog) {
        ChatSettings chatSettings = dialog.getChatSettings();
        boolean isChannel = chatSettings != null && chatSettings.isChannel();

        msgSender.setDialog(dialog);

        headerController.setActionsEnabled(!isChannel);
    }

    /**
     * Guarded by isAdded because it runs from asynchronous mention callbacks that can fire after
     * the fragment leaves its activity. The sheet shows only when mentionsShown is set and the
     * screen reports landscape or portrait.
     */
    private void updateMentionsVisibility() {
        if (!isAdded())
            return;
        boolean show = mentionsShown && (Screen.isLandscape(getActivity()) || Screen.isPortrait(getActivity()));
        mentionsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            // After hiding, the sheet is put back into state 4 300ms later, so the next show
            // starts from the same place.
            mentionsLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mentionsBehavior.setState(4);
                }
            }, 300);
        }
    }

    /**
     * Loads one dialog, peerId, from the given source, holding the message list's lock, and
     * applies it only if the result contains that peer. Errors are logged under the lock's
     * toString. msgList must be non-null.
     */
    public void loadDialog(Source mode) {
        Object lock = msgList.getLock();
        DialogsLoadParams p = new DialogsLoadParams(IntArrayList.of(peerId), mode, true, lock);
        GetDialogCmd cmd = new GetDialogCmd(p);

        Disposable d2 = imEngine.executeRx(this, cmd).subscribe(new Consumer<EntityIntMap<Dialog>>() {
            @Override
            public void accept(EntityIntMap<Dialog> e) throws Exception {
                Dialog d = e.getValue(peerId);
                if (d != null) {
                    applyDialog(d);
                }
            }
        }, RxUtils.errorLogger(lock.toString()));

        disposables.add(d2);
    }

    /**
     * Refuses to send when the list is gone, or when either the fragment's peer or the list's
     * dialog id is 0. Example: a chat opened with peer id 0 fails the second test, logs a snapshot
     * of fragment and list state, and clears the input.
     */
    private boolean isSendAllowed() {
        String msg;
        boolean res = true;
        VkTracker tracker;
        if (msgList == null) {
            tracker = VkTracker.instance;
            tracker.logError(new Exception("Failed to send msg because component is null"));
            msgSender.clearInput();
            res = false;
        } else if (this.peerId == 0 || msgList.getDialogId() == 0) {
            msg = String.format(Locale.US,
                    "Failed to send msg because of incorrect dialogId. hasCredentials = %s, argsPeerId = %s, isAdded = %s, isResumed = %s, isHidden = %s, isDetached = %s, componentPeerId = %s, componentIsObserving: %s, componentVcNull = %s, componentIsLoadInit = %s, componentIsLoadMore = %s, componentIsLoadUpdate = %s, ",
                    ImManager.getEngine().hasUserCredentials() + "",
                    this.peerId + "",
                    isAdded() + "",
                    isResumed() + "",
                    isHidden() + "",
                    isDetached() + "",
                    msgList.getDialogId() + "",
                    msgList.getObserving() + "",
                    (msgList.getView() == null) + "",
                    msgList.getStateHistory().isInitLoading() + "",
                    msgList.getStateHistory().isMoreLoading() + "",
                    msgList.getStateHistory().getRefreshing() + ""
            );
            tracker = VkTracker.instance;
            tracker.logError(new Exception(msg));
            msgSender.clearInput();
            res = false;
        }
        return res;
    }

    /**
     * Callbacks from MentionsHelper. A mention query runs a member search for this peer and shows
     * the sheet; dismiss clears the search and hides the sheet.
     */
    private final class WriteBarListener implements UiCallback {
        private WriteBarListener() {
        }

        @Override
        public void showMessage(String text) {
            // Text put back while a draft is being restored does not start a mention search or
            // open the sheet.
            if (msgSender != null && msgSender.isRestoringDraft()) {
                return;
            }
            if (mentionController == null) {
                return;
            }
            mentionController.search(peerId, text);
            mentionsShown = true;
            updateMentionsVisibility();
        }

        @Override
        public void dismiss() {
            if (mentionController != null) {
                // Peer 0 with a null query clears the current search.
                mentionController.search(0, null);
            }
            mentionsShown = false;
            updateMentionsVisibility();
        }

        @Override
        public boolean isEnabled() {
            // Reports the sheet as active exactly when its layout is visible.
            return mentionsLayout.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Header callbacks: they finish edit mode, clear or update the selection, and feed selected
     * messages to the send bar as quotes.
     */
    private final class HeaderListener implements HeaderCallbacks {
        private HeaderListener() {
        }

        @Override
        public void onEditFinished() {
            if (!isSelected()) {
                getActivity().finish();
            }
        }

        @Override
        public void onActionsEmpty() {
            if (msgList != null) {
                msgList.clearMsgs();
            }
        }

        @Override
        public void onActionsUpdated(@NonNull List<? extends Msg> actions) {
            msgSender.setQuotedMessages(actions);
        }

        @Override
        public void onEditCancelled() {
            msgList.stopEditMsg();
            msgSender.exitEditMode();
        }
    }

    /**
     * Links a full-screen attachment viewer to the list. The viewer's id is an index into
     * attaches, and getViewById returns the list item for that attachment's local id. The list is
     * stopped while the viewer looks up views and started again on hide, and the send bar is
     * paused and resumed around the viewer.
     */
    private final class AttachViewerProvider implements DocActions.AttachCallback {
        private final List<? extends Attach> attaches;

        public AttachViewerProvider(List<? extends Attach> attaches) {
            this.attaches = attaches;
        }

        @Nullable
        @Override
        public View getViewById(int id) {
            if (msgList != null) {
                msgList.stop();
            }
            // An id outside the list's range throws, because it is used directly as an index.
            Attach attach = attaches.get(id);
            return msgList != null ? msgList.getItemView(attach.getLocalId()) : null;
        }

        @Nullable
        @Override
        public View getRootView() {
            return messagesContainer;
        }

        @Override
        public void onShow() {
            msgSender.onPause();
        }

        @Override
        public void onHide() {
            if (msgList != null) {
                msgList.start();
            }
            if (msgSender != null) {
                msgSender.onResume();
            }
        }
    }

    /**
     * Message-list callbacks for quoting, editing, selection, online status and attachment clicks.
     */
    final class MsgListListener implements MsgListCallbacks {
        MsgListListener() {
        }

        @Override
        public void onQuoteMessages(Collection<? extends Msg> messages) {
            msgSender.setQuotedMessages(messages);
        }

        @Override
        public void onEditMessage(MsgFromUser msg) {
            headerController.startEdit(msg);
            // Edit mode is entered in both the header and the send bar, which the header's
            // onEditCancelled later leaves.
            msgSender.setEditMessage(msg);
        }

        @Override
        public boolean isNormalState() {
            return msgSender.isNormalState();
        }

        /**
         * Dispatches on the attachment type. Images open in a gallery, stickers and gift packs go
         * to openProfile, documents open by kind, and calls show call options for the other party.
         * Every other type goes to the bridge's generic openAttach.
         */
        @Override
        public void onAttachClick(MessageAttachments attaches, Attach attach) {
            if (attach instanceof AttachImage) {
                List<AttachImage> images = attaches.getAttachesOf(AttachImage.class, false);
                // Images without image data are dropped first. Example: of three images where the
                // second has none, the gallery holds two, and tapping the third opens index 1.
                // Tapping a dropped image gives index -1, so nothing opens.
                for (Iterator<AttachImage> it = images.iterator(); it.hasNext(); ) {
                    Attach attach1 = it.next();
                    if (!((AttachImage) attach1).hasImages()) {
                        it.remove();
                    }
                }
                int index = images.indexOf(attach);

                if (index >= 0) {
                    bridge.getDocActions().showImages(index, images, getActivity(), new AttachViewerProvider(images));
                }
            } else if (attach instanceof AttachSticker) {
                int productId = ((AttachSticker) attach).getProductId();
                openProfile(productId);
            } else if (attach instanceof AttachGiftStickersProduct) {
                int productId = ((AttachGiftStickersProduct) attach).getProductId();
                openProfile(productId);
            } else if (attach instanceof AttachDoc) {
                AttachDoc doc = (AttachDoc) attach;
                String type = doc.getExtension();
                // The MIME type decides what counts as an image. GIF documents get a preview,
                // other animated or video images the doc viewer, and everything else is handled by
                // URL below.
                boolean isImage = AttachUtils.getMimeType(doc).contains("image");

                if (isImage && type.equalsIgnoreCase("gif")) {
                    bridge.getDocActions().showDocPreview(doc, getActivity(), new AttachViewerProvider(Collections.singletonList(doc)));
                } else if (isImage && (doc.isAnimated() || doc.isVideo())) {
                    List<AttachDoc> docs = Collections.singletonList(doc);
                    bridge.getDocActions().showDoc(doc, getActivity(), new AttachViewerProvider(docs));
                } else {
                    Uri uri = Uri.parse(doc.getUrl());
                    String scheme = uri.getScheme();
                    // http and https links are tried with LinkUtils first. If that fails, storage
                    // permission is requested and the file is downloaded once it is granted. Other
                    // schemes are opened directly.
                    if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                        if (!LinkUtils.tryOpenUri(getActivity(), uri)) {
                            PermissionHelper.INSTANCE.requestPermissionsWithFragment(
                                    getActivity(),
                                    PermissionHelper.INSTANCE.getExternalStoragePermissions(),
                                    R.string.permissions_storage,
                                    R.string.permissions_storage,
                                    new Function0<Unit>() {
                                        @Override
                                        public Unit invoke() {
                                            Toast.makeText(baseContext, R.string.vkim_download_started, Toast.LENGTH_SHORT).show();
                                            LinkUtils.downloadFile(getActivity(), doc.getTitle(), doc.getUrl());
                                            return Unit.INSTANCE;
                                        }
                                    },
                                    null);
                        }
                    } else {
                        LinkUtils.openUrl(getActivity(), doc.getUrl());
                    }
                }
            } else if (attach instanceof AttachCall) {
                Member peerMember;
                AttachCall call = (AttachCall) attach;
                Member me = imEngine.getMember();
                // Whoever of initiator and receiver is not the current member is the one offered
                // call options.
                if (call.getInitiator().hasSameTypeAndId(me)) {
                    peerMember = call.getReceiver();
                } else {
                    peerMember = call.getInitiator();
                }
                bridge.getCallActions().showCallOptions(getActivity(), peerMember.getId());
            } else {
                bridge.getAttachActions().openAttach(getActivity(), attach);
            }
        }

        private void openProfile(int productId) {
            // When the pack is available (canCall), it is shown in the send bar. Otherwise the
            // bridge's showCallOptions is called for it.
            if (bridge.getCallActions().canCall(productId)) {
                msgSender.showStickersPack(productId);
            } else {
                bridge.getCallActions().showCallOptions(getActivity(), productId);
            }
        }

        @Override
        public void onInfoOnlineChanged(boolean isOnline) {
            if (headerController != null) {
                headerController.setInfoOnline(isOnline);
            }
        }

        @Override
        public void onSelectedMsgsChanged(@NonNull List<? extends Msg> selectedMsgs) {
            if (headerController != null) {
                headerController.showActions(selectedMsgs);
            }
        }
    }

    /**
     * Actions panel whose display is delayed. Each request clears the handler first, so only the
     * latest pending show runs.
     */
    private final class DialogActionsController extends DialogActionsView {
        private final Handler handler = new Handler();

        private DialogActionsController(@NonNull ViewGroup vg) {
            super(vg);
        }

        @Override
        public void showActions(@NonNull List<? extends DialogAction> actions, @Nullable Function1<? super DialogAction, Unit> callback) {
            handler.removeCallbacksAndMessages(null);
            KeyboardUtils.hideKeyboard((Context) getActivity());
            if (msgList != null) {
                msgList.stop();
            }
            // The delay is 160ms with animations enabled and 0 without. When the send bar has a
            // popup open it is 220ms (160 + 60) whatever the animation setting.
            long delay = AnimationSettings.INSTANCE.isEnabled() ? 160 : 0;
            handler.postDelayed(showAction(actions, callback), (msgSender != null && msgSender.isAnyPopupShown()) ? 160 + 60 : delay);
        }

        @Override
        public void setActionsVisible(boolean actionsVisible) {
            handler.removeCallbacksAndMessages(null);
            // The list is restarted only when the panel was visible and the fragment is resumed,
            // matching the stop in showActions and the check in onResume.
            if (msgList != null && isActionsVisible() && isResumed()) {
                msgList.start();
            }
            super.setActionsVisible(actionsVisible);
        }

        private Runnable showAction(final List<? extends DialogAction> actions, Function1<? super DialogAction, Unit> callback) {
            // Calls the base showActions directly, so the delayed run does not loop back through
            // this class's delaying override.
            return () -> super.showActions(actions, callback);
        }
    }

    private final class PinnedMsgListener implements PinnedMsgCallback {
        private PinnedMsgListener() {
        }

        @Override
        public void onPinnedMsgChanged(int dialogId, @NonNull PinnedMsg msg) {
            openPinnedMsg(dialogId, msg);
        }

        /**
         * The unread count is passed to the list as its top padding.
         */
        @Override
        public void onUnreadCount(int unreadCount) {
            msgList.setPaddingTop(unreadCount);
        }
    }

    /**
     * Send-bar callbacks. Each send leaves edit mode first, is checked by isSendAllowed, and then
     * goes through msgList and closes an open bot keyboard.
     */
    private final class MsgSendListener implements ChatView {
        private MsgSendListener() {
        }

        @Override
        public void onMessageSelected(@NonNull MsgFromUser msg) {
            headerController.startEdit(msg);
            msgList.startEditMsg(msg);
        }

        @Override
        public void refresh() {
            headerController.cancelEdit();
            msgList.stopEditMsg();
        }

        @Override
        public void sendMessage(int peerId, @NonNull String body, @NonNull List<? extends Attach> attaches, @NonNull IntSet forwardMsgIds, @NonNull Consumer<Object> onSuccess, @NonNull Action onError) {
            headerController.cancelEdit();
            msgList.stopEditMsg();
            // Edit mode has already been cancelled at this point, so a refused send still leaves
            // the header and list out of edit mode.
            if (!isSendAllowed()) {
                return;
            }
            msgList.sendMsg(peerId, body, attaches, forwardMsgIds, MsgSendSource.USER_INPUT, onSuccess, onError);
            resetBotKeyboard();
        }

        @Override
        public void sendAttach(int peerId, @NonNull Attach attach, @NonNull Consumer<Object> onSuccess, @NonNull Action onError) {
            headerController.cancelEdit();
            msgList.stopEditMsg();
            if (isSendAllowed()) {
                msgList.sendAttach(peerId, attach, MsgSendSource.USER_INPUT, onSuccess, onError);
                resetBotKeyboard();
            }
        }

        @Override
        public void showAlert(@NonNull String dialogId, @NonNull String text) {
            // Sends the text as a BOT_KEYBOARD message, without the isSendAllowed check used for
            // typed input.
            msgList.sendTextMsg(dialogId, MsgSendSource.BOT_KEYBOARD, text);
            resetBotKeyboard();
        }

        /**
         * Disables the bot keyboard only when the current dialog has one and it is open; with no
         * dialog loaded yet it does nothing.
         */
        private void resetBotKeyboard() {
            Dialog d = msgSender.getDialog();
            BotKeyboard kbd = d == null ? null : d.getBotKeyboard();
            if (kbd != null && d.isBotKeyboardOpen()) {
                msgSender.disableBotKeyboard();
            }
        }

        @Override
        public void removeAttach(@Nullable Attach a) {
            // Only market attachments are handled. The event's item id joins owner and id, so
            // owner -5 and id 12 give "-5_12", and it is sent only to the StatlogTracker.
            if (!(a instanceof AttachMarket))
                return;
            AttachMarket market = (AttachMarket) a;
            VkTracker tracker = VkTracker.instance;
            Event.Builder builder = Event.newBuilder().setName("market_contact").addParam("item_id", market.getOwnerId() + "_" + market.getId())
                    .addParam("action", "write");
            StatlogTracker statlogTracker = StatlogTracker.INSTANCE;
            tracker.trackEvent(builder.setTrackers(Collections.singletonList("StatlogTracker")).build());
        }

        @Override
        public void scrollToBottom() {
            // Reports user activity for this peer through the command's throttled sender.
            SetUserActivityCmd.sendThrottled(imEngine, peerId);
        }

        @Override
        public void sendFwdCount(int peerId, boolean botKeyboardVisible) {
            // Nothing keeps the bot keyboard state of a paused chat yet (ChatView's default).
        }

        /**
         * Flips the dialog's mute state using the server-adjusted local time: a muted dialog is
         * unmuted and vice versa, keeping the current sound setting. Nothing happens before a
         * dialog has been loaded.
         */
        @Override
        public void reloadDialog() {
            Dialog dialog = msgSender.getDialog();
            if(dialog == null)
                return;
            long localTime = ServerTimeDiff.INSTANCE.getLocalTime();
            boolean muted = dialog.isMuted(localTime);
            DialogNotificationsCmd.Builder builder = new DialogNotificationsCmd.Builder()
                    .setMuted(!muted, -1)
                    .setUseSound(dialog.getNotificationsIsUseSound())
                    .setPeerId(peerId);
            imEngine.submitCommand(builder.build());
        }

        @Override
        public void showEmptyState() {
            ImEngine imEngine = ChatFragment.this.imEngine;
            // Submits an invite command for this peer with the current member.
            DialogsInviteCmd dialogsInviteCommand = new DialogsInviteCmd(peerId, imEngine.getMember(), true, null);
            imEngine.submitCommand(dialogsInviteCommand);
        }

        @Override
        public void deleteMessage(@Nullable MsgFromUser f, Function0<Unit> function0) {
            if(f == null) {
                return;
            }
            // A null message is ignored; otherwise the list's menu for it is shown, with the given
            // callback.
            msgList.showMsgMenu(f, function0);
        }

        @Override
        public void setProgressVisible(boolean priority0) {
            if(msgSender == null) {
                return;
            }
            // While progress is shown, header actions, forwarding and replying are all turned off,
            // and they are turned back on when it ends.
            headerController.setActionsSelectable(!priority0);
            headerController.setActionsVisible(!priority0);
            msgList.setCanForward(!priority0);
            msgList.setCanReply(!priority0);
        }

        @NonNull
        @Override
        public ActivityHost getRouter() {
            return navDelegate;
        }

        @Override
        public Fragment getFragment() {
            return ChatFragment.this;
        }

        @Override
        public void setHighlighted(int msgId, boolean isHighlighted) {
            ImEngine imEngine = ChatFragment.this.imEngine;
            // Submits a mark command for a single message that sets or clears only the highlighted
            // flag.
            imEngine.submitCommand(new MsgsMarkCmd(peerId, IntCollections.of(msgId), false, false, isHighlighted, false, null));
        }
    }

    /**
     * Writes the argument keys that onCreate, onCreateView and handleIntent read. By default it
     * sets the IM theme, hides bottom navigation and prefers ChatActivity.
     */
    public static final class Builder extends FragmentLauncher {
        private boolean useChatActivity;

        public Builder() {
            super(ChatFragment.class);
            args.putInt("theme", R.style.VkIm_Theme);
            args.putBoolean("no_bottom_navigation", true);
            this.useChatActivity = true;
        }

        public final Builder withoutChatActivity() {
            this.useChatActivity = false;
            return this;
        }

        public final Builder withChatActivity() {
            this.useChatActivity = true;
            return this;
        }

        /**
         * Stores both the peer id from the dialog and the dialog itself as a parcelable.
         */
        public final Builder withDialog(@NonNull Dialog dialog) {
            this.withPeerId(dialog.getId());
            this.args.putParcelable("dialog", dialog);
            return this;
        }

        public final Builder withPeerId(int peerId) {
            // A zero peer id is logged but still stored, and isSendAllowed later blocks sending
            // for it.
            if(peerId == 0) {
                Throwable th = new IllegalStateException("Peer id is invalid = " + peerId);
                VkTracker.instance.logError(th);
            }

            this.args.putInt("peer_id", peerId);
            return this;
        }

        public final Builder withPhotos(ArrayList<String> uris) {
            this.args.putStringArrayList("photos", uris);
            return this;
        }

        public final Builder withPost(Parcelable arrayList) {
            this.args.putParcelable("post", arrayList);
            return this;
        }

        public final Builder withText(String s) {
            this.args.putString("text", s);
            return this;
        }

        public final Builder withAttachments(Parcelable[] attaches) {
            this.args.putParcelableArray("attachments", attaches);
            return this;
        }

        public final Builder withForwarded(List<Integer> ids) {
            this.args.putIntegerArrayList("fwd", new ArrayList<>(ids));
            return this;
        }

        public final Builder withMsgId(int msgId) {
            // Zero is stored as -1, the same value as a missing argument, so onCreateView treats
            // it as no target message.
            if(msgId == 0) {
                msgId = -1;
            }
            this.args.putInt("msgVkId", msgId);
            return this;
        }

        public final Builder withHighlight(int msgId) {
            // Only a positive id replaces "msgVkId", but the highlight flag is always set, which
            // turns on keep-scroll in the list config.
            if(msgId > 0)
                this.args.putInt("msgVkId", msgId);
            this.args.putBoolean("highlight", true);
            return this;
        }

        public final Builder withRef(String ref) {
            this.args.putString("ref", ref);
            return this;
        }

        public final Builder withRefSource(String refSource) {
            this.args.putString("ref_source", refSource);
            return this;
        }

        public final Builder withEntryPoint(String entryPoint) {
            this.args.putString("entry_point", entryPoint);
            return this;
        }

        public final Builder withFromPush(boolean fromPush) {
            this.args.putBoolean("from_push", fromPush);

            // The entry point follows from the push flag. A later withEntryPoint call overrides
            // it, because the last write to "entry_point" wins.
            if (fromPush) {
                withEntryPoint("message_push");
            } else {
                withEntryPoint("conversation_link");
            }

            return this;
        }

        @Override
        @NonNull
        public Intent createIntent(@NonNull Context context) {
            // ChatActivity is used only when this builder allows it and the theme provider has it
            // enabled; otherwise the launcher's default intent is returned.
            return useChatActivity && ImBridgeHolder.getBridge().getThemeProvider().isChatActivityEnabled() ?
                    super.createIntent(context).setComponent(new ComponentName(context, ChatActivity.class)) :
                    super.createIntent(context);
        }
    }
}

/*
 * Displays one playlist held by an AudioModel2: a toolbar, a ViewAnimator switching between
 * progress, network error and a swipe-refreshable RecyclerView, and one merged adapter built from
 * header, shuffle, track, loading, follow and attach sections. The view registers with the model,
 * its track actions and its player model only while attached to a window. Model callbacks
 * re-render through updateContent, edit the track adapter in place, rebind visible track rows, or
 * report errors through ViewAction. The inner Listener handles clicks, menus, refresh, end of list
 * and activity results, and sibling helper classes reach this view through
 * Listener.getPlaylistView.
 */
package com.vk.music.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.vk.core.util.AnimProps;
import com.vk.core.util.AppResources;
import com.vk.core.util.CollectionUtils;
import com.vk.core.util.ToastUtils;
import com.vk.core.widget.LifecycleHandler;
import com.vk.core.widget.LifecycleListener;
import com.vk.music.dto.Playlist;
import com.vk.music.events.EventBus;
import com.vk.music.events.PlaylistRemovedEvent;
import com.vk.music.formatter.Duration;
import com.vk.music.formatter.MusicTextFormatter;
import com.vk.music.fragment.EditPlaylistFragment;
import com.vk.music.fragment.PlaylistsFragment;
import com.vk.music.fragment.SearchFragment;
import com.vk.music.fragment.menu.ActionSheetFragment;
import com.vk.music.fragment.menu.TrackMenuFragment;
import com.vk.music.model.AudioModel2;
import com.vk.music.model.PlayerController;
import com.vk.music.model.PlayerModel;
import com.vk.music.utils.BoomHelper;
import com.vk.music.view.adapter.FooterAdapter;
import com.vk.music.view.adapter.FooterBinder;
import com.vk.music.view.adapter.IdProvider;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.TrackDetailBinder;
import com.vk.music.view.adapter.TrackNumberBinder;
import com.vk.music.view.adapter.TrackPlayingBinder;
import com.vk.profile.base.BaseProfileFragment;
import com.vk.sharing.Sharing;
import com.vk.sharing.action.ActionsInfo;
import com.vk.sharing.attachment.AttachmentInfoFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

import sova.x.AlertDialogs;
import sova.x.R;
import sova.api.ViewAction;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.auth.AuthSession;
import sova.x.functions.Action2;
import sova.x.functions.ViewFactory;
import sova.x.ui.NetworkErrorView;
import sova.app.utils.ActivityUtils;

@SuppressLint("ViewConstructor")
final public class PlaylistView extends FrameLayout implements PlayerController.PlayerListener,
        PlayerModel.PlayerListener, AudioModel2.AudioModelListener {
    /**
     * Stays null until the first updateContent pass that finds a loaded playlist builds it and
     * inserts it after the shuffle header; onQueueLoaded, onQueueUpdated and onPlaylistTrackAdded
     * use it directly.
     */
    ItemAdapter<MusicTrack> tracksAdapter;
    @NonNull
    final Activity activity;
    final AppResources resources;
    @NonNull
    final AudioModel2 playlistModel;
    @NonNull
    final LayoutInflater inflater;
    @NonNull
    final Listener listener;

    TextView titleView;
    View editButton;
    ViewAnimator contentAnimator;
    View progressView;
    /**
     * Wraps the R.id.error child; its getView() is the child the animator shows when no playlist
     * could be loaded.
     */
    final NetworkErrorView errorView;
    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;

    /**
     * The info header holder is both the factory and the binder of headerAdapter, and caches its
     * child views between create and run.
     */
    PlaylistHeaderHolder headerHolder;
    FooterAdapter headerAdapter;
    SavedTracksHeaderHolder savedHeaderHolder;
    FooterAdapter savedHeaderAdapter;
    FooterAdapter shuffleHeaderAdapter;
    FooterAdapter footerLoadingAdapter;
    FooterBinder trackInfoHolder;
    FooterAdapter followAdapter;
    FooterAdapter attachFooterAdapter;
    /**
     * Holds the section adapters in display order with stable ids; the constructor adds every
     * section except the tracks, which updateContent inserts later.
     */
    me.brasavel.appkit.utils.UsableMergeRecyclerAdapter adapter;

    /**
     * Starts pick activities keyed by Listener.getKey() and, while Listener is registered,
     * delivers resumes and activity results to it.
     */
    @NonNull
    final LifecycleHandler lifecycleHandler;

    /**
     * Used by the error retry paths: asks the model for data again with next() and shows the
     * progress child until a model callback changes the display.
     */
    final void showProgress() {
        playlistModel.next();
        contentAnimator.setDisplayedChild(contentAnimator.indexOfChild(progressView));
    }

    /**
     * Wires the layout, the shared Listener and all list sections, but registers with no model;
     * that waits for onAttachedToWindow.
     */
    public PlaylistView(@NonNull Context context, @NonNull AudioModel2 playlistModel) {
        super(context);
        activity = ActivityUtils.getActivity(context);
        this.resources = AppResources.from(context);

        this.playlistModel = playlistModel;

        inflater = LayoutInflater.from(context);
        listener = new Listener();

        // Inflates with this FrameLayout as root, so the findViewById calls below search the
        // inflated layout.
        inflater.inflate(R.layout.music_playlist, this);

        titleView = (TextView) findViewById(R.id.toolbar_title);
        findViewById(R.id.back_btn).setOnClickListener(listener);
        editButton = findViewById(R.id.edit_btn);
        findViewById(R.id.more_btn).setOnClickListener(listener);

        contentAnimator = (ViewAnimator) findViewById(R.id.content_animator);
        progressView = findViewById(R.id.progress);
        errorView = new NetworkErrorView(findViewById(R.id.error));
        errorView.setRetryListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.header_blue);
        // A pull gesture calls Listener.onRefresh, which calls next(); the spinner is cleared
        // later in updateContent or onLoadError.
        refreshLayout.setOnRefreshListener(listener);

        recyclerView = (RecyclerView) findViewById(R.id.list);
        // The list's own size does not depend on its items, so adapter changes need not relayout
        // the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // End-of-list events go to Listener.onEndReached, which calls previous() only while
        // isPlaying() is true.
        EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager);
        scrollListener.setListener(listener);
        recyclerView.addOnScrollListener(scrollListener);

        headerHolder = new PlaylistHeaderHolder();
        // Passing the holder twice makes it both the view factory and the Action2 binder of this
        // section.
        headerAdapter = new FooterAdapter(headerHolder, headerHolder, 1);

        savedHeaderHolder = new SavedTracksHeaderHolder();
        // Its run() does nothing, so this header's content is fixed once create has set it up.
        savedHeaderAdapter = new FooterAdapter(savedHeaderHolder, savedHeaderHolder, 7);

        // The shuffle header's two buttons share Listener, which maps the shuffle button to
        // attach() and the download button to detach().
        shuffleHeaderAdapter = new FooterAdapter(new ViewFactory() {
            @Override
            public Object create(Object vg) {
                ViewGroup parent = (ViewGroup) vg;
                View header = inflater.inflate(R.layout.music_header_shuffle_with_download, parent, false);
                View downloadButton = header.findViewById(R.id.playlist_download_btn);
                downloadButton.setOnClickListener(listener);
                // The download button is hidden unless the current session can download music.
                downloadButton.setVisibility(!AuthSession.getCurrent().canDownloadMusic() ? GONE : VISIBLE);
                TextView shuffleButton = (TextView) header.findViewById(R.id.music_shuffle_btn);
                AnimProps.setTintedDrawable(shuffleButton, R.drawable.ic_shuffle_24, R.color.music_action_button_blue);
                shuffleButton.setOnClickListener(listener);
                return header;
            }
        }, 2);

        // Starts hidden; updateContent and onQueueLoaded show it only while the queue is non-empty
        // and isPlaying() is true.
        footerLoadingAdapter = new FooterAdapter(inflater, R.layout.music_footer_loading, 4);
        footerLoadingAdapter.setVisible(false);

        // The data source asks the model for its queue on each call, so the binder sees the
        // current queue without being rebuilt.
        trackInfoHolder = new FooterBinder(new FooterBinder.FooterDataSource() {
            @NonNull
            @Override
            public LayoutInflater inflater() {
                return inflater;
            }

            @NonNull
            @Override
            public AppResources resources() {
                return resources;
            }

            @Nullable
            @Override
            public List<MusicTrack> tracks() {
                return playlistModel.getQueue();
            }
        });

        // Shares trackInfoHolder as factory and binder; updateFollowVisibility shows it only when
        // there are tracks and isPlaying() is false.
        followAdapter = new FooterAdapter(
                trackInfoHolder,
                trackInfoHolder,
                5
        );

        attachFooterAdapter = new FooterAdapter(new AttachMusicFooterHolder(this), 6);

        adapter = new me.brasavel.appkit.utils.UsableMergeRecyclerAdapter();
        // Track rows take their ids from MusicTrack.getStableId through the IdProvider set in
        // updateContent.
        adapter.setHasStableIds(true);
        // The saved-tracks header is added first and only when the session enables saved tracks;
        // updateContent then shows it only for type 2.
        if (AuthSession.getCurrent().isSavedTracksEnabled()) {
            adapter.addAdapter(savedHeaderAdapter);
        }
        Playlist playlist = playlistModel.getPlaylist();
        // Saved tracks have no playlist info header
        if (playlist == null || playlist.type != 2) {
            // Resulting order is saved header, info header, shuffle header, loading footer, follow
            // footer and attach footer, with tracks inserted after the shuffle header.
            adapter.addAdapter(headerAdapter);
        }
        adapter.addAdapter(shuffleHeaderAdapter);
        adapter.addAdapter(footerLoadingAdapter);
        adapter.addAdapter(followAdapter);
        adapter.addAdapter(attachFooterAdapter);
        recyclerView.setAdapter(adapter);

        // Assigned last; the Listener and AttachMusicClickListener use it only from click, menu
        // and result handlers, after construction.
        lifecycleHandler = LifecycleHandler.from(activity);
    }

    @Override
    protected void onAttachedToWindow() {
        // Registers on the model, its track actions, its player model, the track menu and the
        // lifecycle handler; onDetachedFromWindow removes each in the same order.
        super.onAttachedToWindow();

        playlistModel.addListener(this);
        playlistModel.getTrackActions().addListener(this);
        playlistModel.getPlayerModel().addListener(this);
        // Lets Listener.handle receive actions chosen in the track menu for this activity.
        TrackMenuFragment.attachListener(activity, listener);
        // While attached, onActivityResumed fires on every resume of the activity and calls next()
        // each time.
        lifecycleHandler.addListener(listener);

        // Renders what the model already holds, so a reattached view catches up even if it missed
        // callbacks while detached.
        updateContent();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        playlistModel.removeListener(this);
        playlistModel.getTrackActions().removeListener(this);
        playlistModel.getPlayerModel().removeListener(this);
        // Passing null undoes the track-menu registration made in onAttachedToWindow.
        TrackMenuFragment.attachListener(activity, null);
        lifecycleHandler.removeListener(listener);
    }

    /**
     * Central render pass, run on attach, onStarted and onUpdated: picks the animator child, sets
     * title and edit button, asks the model for missing data, sets section visibility, and builds
     * or refills the track adapter.
     */
    private void updateContent() {
        Playlist playlist = playlistModel.getPlaylist();
        // With no playlist, a non-null source shows the error child without a new request, while a
        // null source shows progress and calls next().
        if (playlist == null) {
            if (playlistModel.getSource() != null) {
                contentAnimator.setDisplayedChild(contentAnimator.indexOfChild(errorView.getView()));
                return;
            }
            contentAnimator.setDisplayedChild(contentAnimator.indexOfChild(progressView));
            playlistModel.next();
            return;
        }

        // Types 0 and 1 use fixed titles and type 2 uses the playlist's own title; any other type
        // keeps the previous text.
        switch (playlist.type) {
            case 0:
                titleView.setText(R.string.music_title_playlist);
                break;
            case 1:
                titleView.setText(R.string.music_title_album);
                break;
            case 2:
                titleView.setText(playlist.title);
                break;
            default:
                break;
        }

        // The edit button shows only when isShuffled() is true and the type is not 2; its click
        // listener is set only on this path.
        if (playlistModel.isShuffled() && (playlistModel.getPlaylist() == null || playlistModel.getPlaylist().type != 2)) {
            editButton.setVisibility(VISIBLE);
            editButton.setOnClickListener(listener);
        } else {
            editButton.setVisibility(GONE);
        }

        // Switching to the list and clearing the spinner here ends a pull-to-refresh once the
        // model reports back.
        contentAnimator.setDisplayedChild(contentAnimator.indexOfChild(refreshLayout));
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        // Title and queue are checked separately, so with both missing next() is called twice in
        // one pass.
        if (playlistModel.getTitle() == null) {
            playlistModel.next();
        }
        if (playlistModel.getQueue() == null) {
            playlistModel.next();
        }
        // Rebinding the info header refreshes its title, owner, snippets and follow state from the
        // model.
        headerAdapter.notifyDataSetChanged();
        // Exactly one header shows: the saved-tracks header for type 2, the info header for every
        // other type.
        headerAdapter.setVisible(playlist.type != 2);
        savedHeaderAdapter.setVisible(playlist.type == 2);

        updateShuffleVisibility();
        updateAttachVisibility();
        // A null or empty queue hides the loading footer; otherwise it follows isPlaying(), the
        // opposite of the follow footer.
        if (CollectionUtils.isEmpty(playlistModel.getQueue())) {
            footerLoadingAdapter.setVisible(false);
        } else {
            footerLoadingAdapter.setVisible(playlistModel.isPlaying());
        }

        updateFollowVisibility();

        // Built once, so the layout chosen from the type at that time is kept even if the
        // playlist's type changes later.
        if (tracksAdapter == null) {
            // A tap on R.id.audio_menu opens the track menu; a tap anywhere else on the row plays
            // that track within the current queue.
            ItemViewHolder.ItemClickListener trackClickListener = new ItemViewHolder.ItemClickListener() {
                @Override
                public void onClick2(@NonNull View view, @NonNull Object item, int position) {
                    MusicTrack track = (MusicTrack) item;
                    switch (view.getId()) {
                        case R.id.audio_menu:
                            new TrackMenuFragment.TrackMenuBuilder(track, listener, playlistModel.getTrackActions(),
                                    playlistModel.getPlayerModel(), playlistModel.getPlayer())
                                    .show(activity);
                            break;
                        default:
                            playlistModel.getPlayerModel().play(track, playlistModel.getQueue(), playlistModel.getPlayer());
                            break;
                    }
                }
            };

            ItemAdapter.AdapterBuilder builder = new ItemAdapter.AdapterBuilder<>(inflater);
            // Type 1 with accessType 1 uses item2 with TrackNumberBinder, type 1 otherwise item3
            // with TrackDetailBinder, and every other type item1 with TrackPlayingBinder.
            if (playlist.type == 1) {
                if (playlist.accessType == 1) {
                    builder.setLayout(R.layout.music_audio_item2).setBinder(new TrackNumberBinder(playlistModel.getPlayerModel()));
                } else {
                    builder.setLayout(R.layout.music_audio_item3).setBinder(new TrackDetailBinder(playlistModel.getPlayerModel()));
                }
            } else {
                builder.setLayout(R.layout.music_audio_item1).setBinder(new TrackPlayingBinder(playlistModel.getPlayerModel()));
            }
            // View type 3 marks track rows for rebindTrackHolders, and the stable ids match
            // setHasStableIds(true) on the merged adapter.
            tracksAdapter = builder
                    .setClickListener(trackClickListener)
                    .addClickListener(R.id.audio_menu, trackClickListener)
                    .setIdProvider(new IdProvider() {
                        @Override
                        public long getId(@NonNull Object item) {
                            return ((MusicTrack) item).getStableId();
                        }
                    })
                    .setViewType(3)
                    .build();
            // Inserting at the shuffle header's index plus one places the tracks between it and
            // the loading footer, e.g. index 2 puts tracks at 3.
            adapter.addAdapter(adapter.indexOf(shuffleHeaderAdapter) + 1, tracksAdapter);
        }
        // Replaces the rows with the model's current queue on every pass, not only when the
        // adapter was just built.
        tracksAdapter.setItems(playlistModel.getQueue());
    }

    /**
     * Shuffle needs at least two tracks: a null queue or one track hides the header, two or more
     * show it.
     */
    private void updateShuffleVisibility() {
        shuffleHeaderAdapter.setVisible(playlistModel.getQueue() != null && playlistModel.getQueue().size() > 1);
    }

    /**
     * The attach footer shows only when the queue is null or empty and isShuffled() is true; any
     * track hides it.
     */
    private void updateAttachVisibility() {
        if (CollectionUtils.isEmpty(playlistModel.getQueue())) {
            attachFooterAdapter.setVisible(playlistModel.isShuffled());
            return;
        }
        attachFooterAdapter.setVisible(false);
    }

    /**
     * With tracks, the follow footer and the loading footer take opposite states of isPlaying(),
     * so at most one of them shows.
     */
    private void updateFollowVisibility() {
        if (CollectionUtils.isEmpty(playlistModel.getQueue())) {
            followAdapter.setVisible(false);
        } else {
            followAdapter.setVisible(!playlistModel.isPlaying());
        }
    }

    /**
     * Only rows currently laid out are walked, and only holders of view type 3 are rebound; rows
     * scrolled in later are bound by the adapter as usual.
     */
    private void rebindTrackHolders() {
        for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
            View childView = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder viewHolder = recyclerView.findContainingViewHolder(childView);
            if (viewHolder != null && viewHolder.getItemViewType() == 3) {
                ItemViewHolder vh = (ItemViewHolder) viewHolder;
                vh.rebind();
            }
        }
    }

    @Override
    public void onStarted() {
        updateContent();
    }

    /**
     * The spinner is always cleared, but the error child replaces the content only when no
     * playlist was loaded; with a playlist, the list stays.
     */
    @Override
    public void onLoadError(@NonNull AudioModel2 model, @NonNull ViewAction viewAction) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        if (model.getPlaylist() == null) {
            contentAnimator.setDisplayedChild(contentAnimator.indexOfChild(errorView.getView()));
            // Hands the error view to the ViewAction so it can bind its own content there.
            viewAction.bindView(errorView.getView());
        }
    }

    /**
     * Appends the new page rather than replacing rows, then resets the loading and follow footers
     * from isPlaying() and the model's full queue.
     */
    @Override
    public void onQueueLoaded(@NonNull AudioModel2 model, @NonNull List<MusicTrack> tracks) {
        tracksAdapter.append(tracks);
        boolean isPlaying = model.isPlaying();
        footerLoadingAdapter.setVisible(isPlaying);
        followAdapter.setVisible(!CollectionUtils.isEmpty(model.getQueue()) && !isPlaying);
    }

    @Override
    public void onLoadMoreError(@NonNull ViewAction viewAction) {
        // Errors after the first load are reported through the ViewAction with this view's
        // context, leaving the list as it is.
        viewAction.attach(getContext());
    }

    @Override
    public void onFollowChanged() {
        // The info header's run() reads isRepeating() again, so rebinding updates the follow
        // button.
        headerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFollowError(@NonNull ViewAction viewAction) {
        viewAction.attach(getContext());
    }

    /**
     * Shows a toast, publishes PlaylistRemovedEvent on EventBus when the playlist is known, then
     * finishes the activity.
     */
    @Override
    public void onPlaylistDeleted(@NonNull AudioModel2 model) {
        ToastUtils.showToast(R.string.music_toast_playlist_deletion_done);
        Playlist playlist = model.getPlaylist();
        if (playlist != null) {
            EventBus.post(new PlaylistRemovedEvent(playlist));
        }
        activity.finish();
    }

    @Override
    public void onDeleteError(@NonNull ViewAction viewAction) {
        viewAction.attach(getContext());
    }

    /**
     * The toast counts the callback's queue argument, e.g. three tracks give the plural form for
     * 3, while the rows come from model.getQueue().
     */
    @Override
    public void onQueueUpdated(@NonNull AudioModel2 model, @NonNull List<MusicTrack> queue) {
        ToastUtils.showToast(resources.getQuantityString(R.plurals.music_toast_playlist_attaching_done, queue.size()));
        tracksAdapter.setItems(model.getQueue());

        headerAdapter.notifyDataSetChanged();
        updateAttachVisibility();
        updateShuffleVisibility();
        updateFollowVisibility();
    }

    @Override
    public void onAttachError(@NonNull ViewAction viewAction) {
        viewAction.attach(getContext());
    }

    @Override
    public void onUpdated() {
        updateContent();
    }

    @Override
    public void onPlaylistLoaded(@NonNull Playlist playlist) {
        // Reports the playlist title through a formatted toast string.
        ToastUtils.showToast(resources.getFormattedString(R.string.music_toast_audio_addition_to_playlist_done, new Object[]{playlist.title}));
    }

    @Override
    public void onPlaybackProgress(@NonNull ViewAction viewAction) {
        viewAction.attach(getContext());
    }

    /**
     * Removes the given track's row and recomputes header and section visibility; Listener.handle
     * also calls it directly after removing a saved track.
     */
    @Override
    public void onPlaylistTrackAdded(@NonNull Playlist playlist, @NonNull MusicTrack removedTrack) {
        tracksAdapter.removeItem(removedTrack);

        headerAdapter.notifyDataSetChanged();
        updateAttachVisibility();
        updateShuffleVisibility();
        updateFollowVisibility();
    }

    @Override
    public void onPlaybackStopped(@NonNull ViewAction viewAction) {
        viewAction.attach(getContext());
    }

    @Override
    public void onPlaying() {
        // Player state changes only need visible track rows rebound so their binders can reflect
        // the new state.
        rebindTrackHolders();
    }

    @Override
    public void onPaused() {
        rebindTrackHolders();
    }

    @Override
    public void onStopped2() {
        rebindTrackHolders();
    }

    @Override
    public void onPlayerStateChanged(@NonNull ViewAction viewAction) {
    }

    @Override
    public void onTrackStarted(@NonNull MusicTrack musicTrack) {
    }

    @Override
    public void onPlaybackError(@NonNull ViewAction viewAction) {
    }

    @Override
    public void onTrackChanged(@NonNull MusicTrack musicTrack) {
    }

    /**
     * One object acts as lifecycle listener, refresh, popup menu, click, action-sheet and
     * end-of-list listener for this view; sibling helpers use getPlaylistView to reach the outer
     * view.
     */
    final class Listener extends LifecycleListener implements SwipeRefreshLayout.OnRefreshListener, PopupMenu.OnMenuItemClickListener, OnClickListener, ActionSheetFragment.ActionHandler, EndlessScrollListener.OnEndReachedListener {
        Listener() {
        }

        PlaylistView getPlaylistView() {
            return PlaylistView.this;
        }

        @Override
        public boolean handle(@NonNull Context context, @NonNull Object item, int menuId) {
            final MusicTrack track = (MusicTrack) item;
            switch (menuId) {
                case R.id.music_action_play_similar:
                    playlistModel.getPlayerModel().playSimilar(PlaylistView.this.getContext(), track, playlistModel.getPlayer());
                    return true;

                case R.id.music_action_add_to_playlist:
                    playlistModel.getTrackActions().play(track);
                    // The result under request code 10 is matched with getCurrentTrack() in
                    // onActivityResult.
                    lifecycleHandler.startActivityForResult(getKey(), new PlaylistsFragment.Builder().setPickMode(true).createIntent(activity), 10);
                    // The track passed to play() above is what getCurrentTrack() is expected to
                    // return when the picker result comes back.
                    return true;

                case R.id.music_action_remove_from_my_music:
                    // Tracks for which isInQueue is false are left alone, though the action still
                    // reports true.
                    if (playlistModel.getTrackActions().isInQueue(track)) {
                        if (playlistModel.getPlaylist() != null && playlistModel.getPlaylist().type == 2) {
                            // The last saved track removes the whole playlist
                            if (PlaylistView.this.tracksAdapter.getItemCount() == 1) {
                                // With a single row left, pause() is called and nothing is removed
                                // from the adapter here.
                                playlistModel.pause();
                            } else {
                                // Otherwise the track is removed by full id through AudioFacade,
                                // dropped from the model's queue, and its row removed via
                                // onPlaylistTrackAdded, e.g. five rows become four.
                                AudioFacade.removeSavedTracks(new String[]{track.getFullId()});
                                if (playlistModel.getQueue() != null) {
                                    playlistModel.getQueue().remove(track);
                                }
                                PlaylistView.this.onPlaylistTrackAdded(playlistModel.getPlaylist(), track);
                            }
                        } else {
                            // Non-type-2 playlists confirm first: yes runs
                            // RemoveTrackConfirmListener, no only dismisses.
                            AlertDialogs.AlertDialogBuilder alertBuilder = new AlertDialogs.AlertDialogBuilder(getContext());
                            alertBuilder.setTitle(R.string.confirm);
                            alertBuilder.setMessage(R.string.music_alert_remove_audio_message);
                            alertBuilder.setPositiveButton(R.string.picker_yes, new RemoveTrackConfirmListener(this, track));
                            alertBuilder.setNegativeButton(R.string.picker_no, new CancelRemoveListener(this));
                            alertBuilder.show();
                        }
                    }
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            super.onActivityResumed(activity);

            // Each resume asks the model for data again through next().
            playlistModel.next();
        }

        @Override
        public void onActivityResult(@NonNull String key, int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(key, requestCode, resultCode, data);
            // Cancelled or failed results are ignored for both request codes.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            if (requestCode == 10) {
                final MusicTrack track = playlistModel.getTrackActions().getCurrentTrack();
                // A result counts only with a current track, a non-null intent and a result extra;
                // otherwise request 10 ends with no action.
                if (track != null && data != null && data.hasExtra("result")) {
                    playlistModel.getTrackActions().playFromPlaylist(track, (Playlist) data.getParcelableExtra("result"));
                }
                return;
            }
            // Request 11 comes from AttachMusicClickListener; the attached track list replaces the
            // model's queue.
            if (requestCode == 11 && data != null && data.hasExtra("result_attached")) {
                playlistModel.setQueue(data.getParcelableArrayListExtra("result_attached"));
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_btn:
                    activity.finish();
                    break;

                case R.id.edit_btn:
                    (new EditPlaylistFragment.Builder()).setPlaylist(playlistModel.getPlaylist()).setTracks(playlistModel.getPosition(), playlistModel.getQueue()).go(v.getContext());
                    break;

                case R.id.error_retry:
                    // Same action as the error view's own retry listener.
                    showProgress();
                    break;

                case R.id.more_btn:
                    // Anchored to the more button and right-aligned with the MenuPopup style.
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), v, Gravity.RIGHT, 0, R.style.MenuPopup);
                    popupMenu.inflate(R.menu.music_playlist);
                    // mi_1 stays only when isShuffled() is true and mi_2 only when isLoading() is
                    // true, so neither shows when both are false.
                    if (!playlistModel.isShuffled()) {
                        popupMenu.getMenu().removeItem(R.id.mi_1);
                    }
                    if (!playlistModel.isLoading()) {
                        popupMenu.getMenu().removeItem(R.id.mi_2);
                    }
                    // Chosen items go to onMenuItemClick on this same listener.
                    popupMenu.setOnMenuItemClickListener(PlaylistView.this.listener);
                    popupMenu.show();
                    break;

                case R.id.music_shuffle_btn:
                    // Each header button maps to a single model call made with the tapped view's
                    // context or none.
                    playlistModel.attach(v.getContext());
                    break;

                case R.id.playlist_download_btn:
                    playlistModel.detach(v.getContext());
                    break;

                case R.id.playlist_follow_btn:
                    playlistModel.stop();
                    break;

                // Opens the profile of the model's owner id.
                case R.id.playlist_owner:
                    (new BaseProfileFragment.ProfileArgs(playlistModel.getOwnerId())).go(v.getContext());
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onRefresh() {
            // Pull-to-refresh reloads with next(), the same call a resume makes.
            playlistModel.next();
        }

        @Override
        public void onEndReached() {
            // End of list loads more only while isPlaying() is true; otherwise nothing is
            // requested.
            if (playlistModel.isPlaying()) {
                playlistModel.previous();
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returns true for every item, including unknown ids.
            switch (item.getItemId()) {
                case R.id.mi_1:
                    // Confirming calls pause() on the model; declining only dismisses.
                    AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(getContext());
                    builder.setTitle(R.string.confirm);
                    builder.setMessage(R.string.music_alert_remove_playlist_message);
                    builder.setPositiveButton(R.string.picker_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            playlistModel.pause();
                        }
                    });
                    builder.setNegativeButton(R.string.picker_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    break;

                case R.id.mi_2:
                    final Playlist playlist = playlistModel.getPlaylist();
                    // Sharing needs a loaded playlist; the attachment is built from it with
                    // default actions.
                    if (playlist != null) {
                        Sharing.from(activity).withAttachment(AttachmentInfoFactory.fromPlaylist(playlist))
                                .withActions(new ActionsInfo.Builder().build()).share();
                    }
                    break;

                default:
                    break;
            }
            return true;
        }

    }

    /**
     * create must run before run(), because run() writes to the child views that create caches in
     * these fields; run() does nothing while the model has no playlist.
     */
    private final class PlaylistHeaderHolder implements ViewFactory, Action2 {
        ThumbsImageView imageView;
        TextView titleView;
        TextView ownerView;
        TextView descriptionView;
        TextView snippet1View;
        TextView snippet2View;
        CheckedTextView followButton;

        final OnClickListener openProfileListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile for the model's owner id, read at click time.
                new BaseProfileFragment.ProfileArgs(playlistModel.getOwnerId()).go(activity);
            }
        };

        final OnClickListener openSearchListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Playlist playlist = playlistModel.getPlaylist();
                // Searches the playlist's artist only when accessType is 1; otherwise the tap does
                // nothing.
                if (playlist != null && playlist.accessType == 1) {
                    new SearchFragment.Builder().setQuery(playlist.artist).setArtistMode().setAutoSearch().go(activity);
                }
            }
        };

        @Override
        public Object create(Object vg) {
            ViewGroup parent = (ViewGroup) vg;
            View infoView = inflater.inflate(R.layout.music_playlist_header_info, parent, false);

            imageView = (ThumbsImageView) infoView.findViewById(R.id.playlist_image);
            titleView = (TextView) infoView.findViewById(R.id.playlist_title);
            ownerView = (TextView) infoView.findViewById(R.id.playlist_owner);
            snippet1View = (TextView) infoView.findViewById(R.id.playlist_snippet1);
            snippet2View = (TextView) infoView.findViewById(R.id.playlist_snippet2);
            descriptionView = (TextView) infoView.findViewById(R.id.playlist_description);
            followButton = (CheckedTextView) infoView.findViewById(R.id.playlist_follow_btn);

            // The follow button is hidden when isShuffled() is true; otherwise it routes to
            // Listener, which calls stop().
            if (PlaylistView.this.playlistModel.isShuffled()) {
                followButton.setVisibility(GONE);
            } else {
                followButton.setVisibility(VISIBLE);
                followButton.setOnClickListener(listener);
            }

            return infoView;
        }

        @Override
        public void run() {
            final Playlist playlist = playlistModel.getPlaylist();
            if (playlist != null) {
                // A single thumb wins; the thumbs list is used only when thumb is null.
                if (playlist.thumb != null) {
                    imageView.setThumb(playlist.thumb);
                } else {
                    imageView.setThumbs(playlist.thumbs);
                }
                titleView.setText(playlist.title);

                // Three owner cases: type 1 shows formatted artists, linked to search only for
                // accessType 1; negative ownerId with positive accessType shows the artist in link
                // color; all others show the model title linked to the profile.
                if (playlist.type == 1) {
                    if (playlist.accessType == 1) {
                        ownerView.setOnClickListener(openSearchListener);
                        ownerView.setTextColor(resources.getColorStateList(R.color.music_link_text));
                    } else {
                        ownerView.setTextColor(resources.getColor(R.color.music_list_item_snippet_color));
                    }
                    ownerView.setText(MusicTextFormatter.formatPlaylistArtists(resources, playlist));
                } else if (playlist.ownerId < 0 && playlist.accessType > 0) {
                    ownerView.setTextColor(resources.getColorStateList(R.color.music_link_text));
                    ownerView.setText(playlist.artist);
                } else {
                    ownerView.setOnClickListener(openProfileListener);
                    ownerView.setTextColor(resources.getColorStateList(R.color.music_link_text));
                    ownerView.setText(playlistModel.getTitle());
                }

                // Snippet 1 hides only when the user list is empty and the count is non-zero, e.g.
                // no users and count 0 still shows it.
                if (!CollectionUtils.isEmpty(playlist.snippetUsers) || playlist.snippetCount == 0) {
                    snippet1View.setVisibility(VISIBLE);
                    snippet1View.setText(MusicTextFormatter.formatSnippet(resources, playlist.snippetUsers, playlist.snippetCount));
                } else {
                    snippet1View.setVisibility(GONE);
                }

                if (TextUtils.isEmpty(playlist.description)) {
                    descriptionView.setVisibility(GONE);
                } else {
                    descriptionView.setVisibility(VISIBLE);
                    descriptionView.setText(playlist.description);
                }

                // An updateTime of 0 hides the followers and update line entirely.
                if (playlist.updateTime == 0L) {
                    snippet2View.setVisibility(GONE);
                } else {
                    snippet2View.setVisibility(VISIBLE);
                    long updateTime = playlist.updateTime;
                    CharSequence followersText = MusicTextFormatter.formatFollowers(resources, playlist.followersCount);
                    CharSequence updatedText;
                    if (updateTime == 0L) {
                        updatedText = "";
                    } else {
                        // Seconds since the last update
                        long elapsed = System.currentTimeMillis() / 1000L - updateTime;
                        // The first Duration larger than elapsed picks the unit; weeks, months and
                        // years are whole days divided by 7, 30 and 365, e.g. 45 days in the month
                        // branch gives 45 / 30 = 1.
                        if (Duration.MINUTE.isGreaterThan(elapsed)) {
                            updatedText = resources.getString(R.string.music_snippet_uptime_now);
                        } else if (Duration.HOUR.isGreaterThan(elapsed)) {
                            updatedText = resources.getQuantityString(R.plurals.music_snippet_uptime_minute,
                                    (int) TimeUnit.SECONDS.toMinutes(elapsed));
                        } else if (Duration.DAY.isGreaterThan(elapsed)) {
                            updatedText = resources.getQuantityString(R.plurals.music_snippet_uptime_hour,
                                    (int) TimeUnit.SECONDS.toHours(elapsed));
                        } else if (Duration.WEEK.isGreaterThan(elapsed)) {
                            updatedText = resources.getQuantityString(R.plurals.music_snippet_uptime_day,
                                    (int) TimeUnit.SECONDS.toDays(elapsed));
                        } else if (Duration.MONTH.isGreaterThan(elapsed)) {
                            updatedText = resources.getQuantityString(R.plurals.music_snippet_uptime_week,
                                    (int) TimeUnit.SECONDS.toDays(elapsed) / 7);
                        } else if (Duration.YEAR.isGreaterThan(elapsed)) {
                            updatedText = resources.getQuantityString(R.plurals.music_snippet_uptime_month,
                                    (int) TimeUnit.SECONDS.toDays(elapsed) / 30);
                        } else {
                            updatedText = resources.getQuantityString(R.plurals.music_snippet_uptime_year,
                                    (int) TimeUnit.SECONDS.toDays(elapsed) / 365);
                        }
                    }
                    // Empty followers text leaves only the update text; when both are present they
                    // are joined with the dot delimiter.
                    if (followersText.length() == 0) {
                        followersText = updatedText;
                    } else if (updatedText.length() != 0) {
                        followersText = resources.getFormattedString(R.string.music_dot_delimiter, new Object[]{followersText, updatedText});
                    }
                    snippet2View.setText(followersText);
                }

                // isRepeating() selects the checked label and done icon; otherwise the button
                // shows the unchecked label and add icon.
                if (playlistModel.isRepeating()) {
                    followButton.setChecked(true);
                    followButton.setText(R.string.music_playlist_follow_button_label2);
                    AnimProps.setTintedDrawable(followButton, R.drawable.ic_done_24, R.color.music_check_button_content_checked);
                    return;
                }
                followButton.setChecked(false);
                followButton.setText(R.string.music_playlist_follow_button_label1);
                AnimProps.setTintedDrawable(followButton, R.drawable.ic_add, R.color.music_check_button_content_normal);
            }
        }
    }

    /**
     * Builds the saved-tracks header from the parent's own inflater and wires its button to Boom;
     * run() is empty, so nothing rebinds it.
     */
    final class SavedTracksHeaderHolder implements ViewFactory, Action2 {

        @Override
        public Object create(Object vg) {
            ViewGroup parent = (ViewGroup) vg;
            View infoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_tracks_header, parent, false);

            TextView button = (TextView) infoView.findViewById(R.id.button);
            button.setOnClickListener(new BoomClickListener(this));
            // The label is picked at creation from whether Boom is installed and is not updated
            // later.
            button.setText(BoomHelper.isBoomInstalled(parent.getContext()) ? R.string.music_saved_playlist_boom_open : R.string.music_saved_playlist_boom_install);

            return infoView;
        }

        @Override
        public void run() {
        }
    }

}

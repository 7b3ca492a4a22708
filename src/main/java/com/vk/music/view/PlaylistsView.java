/*
 * Shows a screen of playlists from a PlaylistRepository: a title and back button above a
 * ViewAnimator that switches between a progress spinner, a network error view and a
 * pull-to-refresh list. The list merges an optional add-playlist header, the playlist items and a
 * loading footer into one adapter with stable ids. A single ActionListener handles clicks,
 * end-of-list scrolling, playlist menu actions and activity resume, and the repository's callbacks
 * update the adapters. When the repository reports isEmpty, the screen works as a picker: item
 * menus are hidden, no header is added, and opening a playlist returns it as the activity result.
 */
package com.vk.music.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.vk.core.util.AnimProps;
import com.vk.core.util.AppResources;
import com.vk.core.util.ToastUtils;
import com.vk.core.widget.LifecycleHandler;
import com.vk.core.widget.LifecycleListener;
import com.vk.music.dto.Playlist;
import com.vk.music.fragment.EditPlaylistFragment;
import com.vk.music.fragment.PlaylistFragment;
import com.vk.music.fragment.menu.ActionSheetFragment;
import com.vk.music.fragment.menu.PlaylistMenuFragment;
import com.vk.music.model.PlaylistRepository;
import com.vk.music.view.adapter.FooterAdapter;
import com.vk.music.view.adapter.IdProvider;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.PlaylistSnippetBinder;
import com.vk.sharing.Sharing;
import com.vk.sharing.action.ActionsInfo;
import com.vk.sharing.attachment.AttachmentInfoFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import me.brasavel.appkit.utils.MergeRecyclerAdapter;

import sova.x.AlertDialogs;
import sova.x.R;
import sova.api.ApiRequest;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.api.ViewAction;
import sova.x.api.audio.AudioListRequest;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.data.VKList;
import sova.x.functions.ViewFactory;
import sova.x.ui.NetworkErrorView;
import sova.app.utils.ActivityUtils;

/**
 * The constructor takes a repository and a ref, so this view cannot be inflated from XML; the lint
 * warning is suppressed.
 */
@SuppressLint("ViewConstructor")
public final class PlaylistsView extends FrameLayout implements PlaylistRepository.Listener {
    @NonNull
    final PlaylistRepository model;
    @NonNull
    final LayoutInflater inflater;
    @NonNull
    final Activity activity;
    /**
     * Passed unchanged to PlaylistFragment.Builder whenever a playlist is opened.
     */
    private final String ref;

    final ViewAnimator animator;
    final NetworkErrorView errorView;
    final SwipeRefreshLayout refreshLayout;
    final RecyclerView recyclerView;
    final View progressView;

    /**
     * View types: header is 1, playlist items are 2 and the footer is 3. onPlaylistRemoved looks
     * for type 2 to find playlist rows.
     */
    final FooterAdapter footerAdapter;
    /**
     * Stays null in picker mode (model.isEmpty()), so each use checks for null first.
     */
    final FooterAdapter headerAdapter;
    final ItemAdapter<Playlist> playlistAdapter;

    final ActionListener listener;
    final LifecycleHandler lifecycleHandler;

    public PlaylistsView(Context context, @NonNull PlaylistRepository model, String ref) {
        super(context);

        // The context must resolve to an Activity; it is used to finish, set results, open
        // fragments and install the lifecycle handler.
        this.activity = ActivityUtils.toActivity(context);
        this.model = model;
        this.inflater = LayoutInflater.from(context);
        this.ref = ref;
        this.listener = new ActionListener();

        inflater.inflate(R.layout.music_playlists, this);

        // The back button goes to ActionListener.onClick, which finishes the activity.
        findViewById(R.id.back_btn).setOnClickListener(listener);

        animator = (ViewAnimator) findViewById(R.id.content_animator);

        progressView = findViewById(R.id.progress);

        errorView = new NetworkErrorView(findViewById(R.id.error));
        // reload restarts loading and shows the spinner.
        errorView.setRetryListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                reload();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.header_blue);
        // Does the same as ActionListener.onRefresh, which is not registered here.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public final void onRefresh() {
                model.reload();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        final LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);

        // The scroll listener reports the end of the list to ActionListener.onEndReached.
        final EndlessScrollListener scrollListener = new EndlessScrollListener(manager);
        scrollListener.setListener(listener);
        recyclerView.addOnScrollListener(scrollListener);

        final TextView titleView = (TextView) findViewById(R.id.title);
        // The title is read once, at construction.
        titleView.setText(model.getTitle());

        footerAdapter = new FooterAdapter(inflater, R.layout.music_footer_loading, 3);
        // A tap on the menu button opens the playlist menu with the repository's followed and
        // editable flags; a tap anywhere else on a row opens the playlist.
        final ItemViewHolder.ItemClickListener clickListener = new ItemViewHolder.ItemClickListener() {
            @Override public final void onClick2(@NonNull View view, @NonNull Object o, int type) {
                // The click listener is raw, so the item arrives as Object and is cast to
                // Playlist.
                final Playlist playlist = (Playlist) o;
                if (view.getId() == R.id.playlist_menu) {
                    new PlaylistMenuFragment.PlaylistMenuBuilder(playlist, listener, model.isFollowed(playlist), model.isEditable(playlist))
                            .show(activity);
                } else {
                    listener.openPlaylist(playlist);
                }
            }
        };
        // Stable ids come from each child adapter; playlist rows use the playlist id through the
        // IdProvider below.
        final MergeRecyclerAdapter adapter = new MergeRecyclerAdapter();
        adapter.setHasStableIds(true);
        final ItemAdapter.AdapterBuilder builder = new ItemAdapter.AdapterBuilder<Playlist>(inflater)
                .setLayout(R.layout.music_playlist_item1)
                .setBinder(new PlaylistSnippetBinder(AppResources.from(context)))
                .setClickListener(clickListener)
                .setIdProvider(new IdProvider() {
                    @Override public final long getId(@NonNull Object o) {
                        return ((Playlist) o).getId();
                    }
                })
                .setViewType(2);

        // In picker mode every created row hides its menu button, and no header is added.
        if (model.isEmpty()) {
            builder.setViewCreated(new ItemViewHolder.ViewHolderBuilder.ViewCreatedListener() {
                @Override public final void onViewCreated(View view) {
                    view.findViewById(R.id.playlist_menu).setVisibility(GONE);
                }
            });
            headerAdapter = null;
        } else {
            // Registers clicks on each row's menu button, so they reach clickListener with the
            // playlist_menu view id.
            builder.addClickListener(R.id.playlist_menu, clickListener);

            // The header row is a TextView with a tinted add icon. Its clicks go to
            // ActionListener.onClick, which dispatches on the view id.
            headerAdapter = new FooterAdapter(new ViewFactory() {
                @Override public final Object create(Object parent) {
                    final ViewGroup group = (ViewGroup) parent;
                    final TextView view = (TextView) inflater.inflate(R.layout.music_header_add_playlist, group, false);
                    AnimProps.setTintedDrawable(view, R.drawable.ic_list_add_24, R.color.music_action_button_blue);
                    view.setOnClickListener(listener);
                    return view;
                }
            }, 1);
            // The order of addAdapter sets the row order: header first, then playlists, then the
            // footer.
            adapter.addAdapter(headerAdapter);
        }

        playlistAdapter = builder.build();
        adapter.addAdapter(playlistAdapter);
        adapter.addAdapter(footerAdapter);

        recyclerView.setAdapter(adapter);

        // The handler is tied to the activity's lifecycle; ActionListener reloads the model when
        // the activity resumes (back from a playlist added or edited).
        lifecycleHandler = LifecycleHandler.install(activity);
        lifecycleHandler.addListener(listener);
    }

    /**
     * Registration comes before updateContent, so a load started there reports back to this view;
     * PlaylistMenuFragment actions are sent to listener.
     */
    @Override protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        model.addListener(this);
        PlaylistMenuFragment.attachListener(activity, listener);
        updateContent();
    }

    @Override protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        model.removeListener(this);
        // Passing null clears the menu handler that was set on attach.
        PlaylistMenuFragment.attachListener(activity, null);
    }

    /**
     * With no playlists, an error shows the error view, and otherwise the spinner shows and a
     * reload starts. With playlists, the list is shown, the spinner is stopped, the header follows
     * hasMore, the footer follows isLoading, and the items are replaced.
     */
    private void updateContent() {
        final List<Playlist> playlists = model.getPlaylists();
        if (playlists == null) {
            if (model.getError() != null) {
                animator.setDisplayedChild(animator.indexOfChild(errorView.getView()));
            } else {
                animator.setDisplayedChild(animator.indexOfChild(progressView));
                model.reload();
            }
            return;
        }

        animator.setDisplayedChild(animator.indexOfChild(refreshLayout));
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        if (headerAdapter != null) {
            headerAdapter.setVisible(model.hasMore());
        }
        footerAdapter.setVisible(model.isLoading());
        playlistAdapter.setItems(playlists);
    }

    /**
     * Shows the spinner even if playlists are already listed; a later callback switches the view
     * again.
     */
    final void reload() {
        model.reload();
        animator.setDisplayedChild(animator.indexOfChild(progressView));
    }

    /**
     * Re-runs the full state choice whenever a load starts.
     */
    @Override public final void onLoadStarted() {
        updateContent();
    }

    @Override public final void onLoadError(@NonNull PlaylistRepository m, @NonNull ViewAction a) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        // If playlists are already listed, a failed load only stops the refresh spinner and the
        // list stays.
        if (m.getPlaylists() == null) {
            animator.setDisplayedChild(animator.indexOfChild(errorView.getView()));
            a.bindView(errorView.getView());
        }
    }

    /**
     * Appends a loaded page after the existing rows and updates the footer from the repository's
     * current isLoading.
     */
    @Override public final void onPlaylistsLoaded(@NonNull PlaylistRepository m, @NonNull List<Playlist> list) {
        playlistAdapter.append(list);
        footerAdapter.setVisible(m.isLoading());
    }

    @Override public final void onLoadFinished() {
        ToastUtils.showToast(R.string.music_toast_playlist_added);
    }

    @Override public final void onFollowError(@NonNull ViewAction a) {
        a.attach(getContext());
    }

    @Override public final void onLoadMoreError(@NonNull ViewAction a) {
        a.attach(getContext());
    }

    @Override public final void onDeleteError(@NonNull ViewAction a) {
        a.attach(getContext());
    }

    @Override public final void onPlaylistAdded(@NonNull Playlist p) {
        // Removes the matching playlist from the list adapter.
        playlistAdapter.removeItem(p);
    }

    @Override public final void onPlaylistUpdated(@NonNull Playlist p) {
        // Inserts the playlist as a single item at index 0 of the list adapter.
        playlistAdapter.prependAll(0, Collections.singletonList(p));
    }

    /**
     * Only rows currently attached are scanned. A row with view type 2 and an item id equal to the
     * playlist id is rebound with the given object; off-screen rows are not touched here.
     */
    @Override public final void onPlaylistRemoved(@NonNull Playlist p) {
        int c = recyclerView.getChildCount();
        for(int i = 0; i < c; i++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findContainingViewHolder(recyclerView.getChildAt(i));
            if (viewHolder != null && viewHolder.getItemViewType() == 2 && viewHolder.getItemId() == p.getId()) {
                ((ItemViewHolder) viewHolder).bindItem(p);
            }
        }
    }

    @Override public final void onPlaylistError(@NonNull Playlist p) {
        // Removes the matching playlist from the list adapter.
        playlistAdapter.removeItem(p);
    }

    /**
     * Gathers every user-driven action in one object: it is registered as the lifecycle listener,
     * click listener, end-of-list listener and playlist menu handler.
     */
    final class ActionListener extends LifecycleListener implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ActionSheetFragment.ActionHandler, EndlessScrollListener.OnEndReachedListener {
        @Override public final void onActivityResumed(@NonNull Activity activity) {
            super.onActivityResumed(activity);
            model.reload();
        }

        /**
         * Dispatches on the view id; ids other than these three are ignored.
         */
        @Override public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.error_retry:
                    reload();
                    break;
                case R.id.back_btn:
                    activity.finish();
                    break;
                case R.id.music_add_playlist_btn:
                    new EditPlaylistFragment.Builder().open(activity);
                    break;
            }
        }

        @Override public final void onRefresh() {
            model.reload();
        }

        /**
         * EndlessScrollListener calls this; the next page is requested only while
         * model.isLoading() returns true.
         */
        @Override public final void onEndReached() {
            if (model.isLoading()) {
                model.loadMore();
            }
        }

        /**
         * Returns true for the five handled action ids and false for any other id.
         */
        @Override public final boolean handle(@NonNull Context context, @NonNull Object o, int actionId) {
            final Playlist playlist = (Playlist) o;
            switch (actionId) {
                case R.id.music_action_header:
                    openPlaylist(playlist);
                    return true;
                case R.id.music_action_add_to_my_music:
                    // Calls model.removePlaylist only when the repository reports the playlist as
                    // followed.
                    if (model.isFollowed(playlist)) {
                        model.removePlaylist(playlist);
                    }
                    return true;
                case R.id.music_action_remove_from_my_music:
                    // For an editable playlist, a confirmation dialog is shown: yes calls
                    // model.updatePlaylist and no just dismisses the dialog.
                    if (model.isEditable(playlist)) {
                        new AlertDialogs.Builder(PlaylistsView.this.getContext())
                                .setTitle(R.string.confirm)
                                .setMessage(R.string.music_alert_remove_playlist_message)
                                .setPositiveButton(R.string.picker_yes, new DialogInterface.OnClickListener() {
                                    @Override public final void onClick(DialogInterface dialog, int which) {
                                        model.updatePlaylist(playlist);
                                    }
                                })
                                .setNegativeButton(R.string.picker_no, new DialogInterface.OnClickListener() {
                                    @Override public final void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                    return true;
                case R.id.music_action_play_next:
                    // Requests the first 100 tracks of the playlist from its owner (offset 0,
                    // count 100). A non-empty result is queued to play next. An empty or null
                    // result, or an error, has no visible effect.
                    new AudioListRequest(playlist.ownerId).playlist(playlist).offset(0).count(100).build().setCallback(new ResultListener() {
                        @Override public final void onResult(Object o) {
                            final VKList<MusicTrack> r = (VKList<MusicTrack>) o;
                            if (r != null && r.size() > 0) {
                                AudioFacade.playNext(PlaylistsView.this.getContext(), r);
                            }
                        }

                        @Override public final void onError(ApiRequest2.ApiError e) {
                        }
                    }).exec();
                    return true;
                case R.id.music_action_share:
                    // Shares the playlist as an attachment with a default ActionsInfo.
                    Sharing.from(context).withAttachment(AttachmentInfoFactory.fromPlaylist(playlist)).withActions(new ActionsInfo.Builder().build()).share();
                    return true;
            }
            return false;
        }

        /**
         * In picker mode, the playlist goes back to the caller as the "result" extra with
         * RESULT_OK and the activity finishes. Otherwise the playlist is opened in
         * PlaylistFragment.
         */
        public final void openPlaylist(@NonNull Playlist playlist) {
            if (model.isEmpty()) {
                Intent intent = new Intent();
                intent.putExtra("result", playlist);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();

            } else {
                // The opened playlist is the object that model.addPlaylist returns, not
                // necessarily the argument.
                playlist = model.addPlaylist(playlist);
                new PlaylistFragment.Builder(playlist, ref).open(activity);
            }
        }

    }

}

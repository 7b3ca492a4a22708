/*
 * Shows one block of music search results from a MusicBlockModel as a ViewAnimator that switches
 * between a progress view, an error view, a list and an empty text. The list merges five adapters
 * in order: a horizontal communities row, playlist tracks, a caption, recommended tracks and a
 * loading footer. While attached it listens to the model, the playback queue and the player state;
 * attaching refreshes the content and requests loading, and detaching removes the listeners.
 * Scrolling to the end loads more pages, and track menu actions go through ClickHandler. Adding to
 * a playlist calls a HostListener that opens a picker, whose result comes back through
 * addCurrentTrackTo.
 */
package com.vk.music.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.vk.core.util.AnimProps;
import com.vk.core.util.CollectionUtils;
import com.vk.core.util.ToastUtils;
import com.vk.music.dto.Playlist;
import com.vk.music.fragment.menu.ActionSheetFragment;
import com.vk.music.fragment.menu.TrackMenuFragment;
import com.vk.music.formatter.DurationFormatter;
import com.vk.music.model.MusicBlockModel;
import com.vk.music.model.PlayerController;
import com.vk.music.model.PlayerModel;
import com.vk.music.view.adapter.FooterAdapter;
import com.vk.music.view.adapter.IdProvider;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.TrackPlayingBinder;
import com.vk.music.view.adapter.ViewList;

import java.util.List;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.api.Group;
import sova.api.ViewAction;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.AudioPlayerState;
import sova.x.functions.Action2;
import sova.x.functions.ViewFactory;
import sova.x.ui.NetworkErrorView;
import sova.app.utils.ActivityUtils;

@SuppressLint("ViewConstructor")
public final class MusicSectionView extends ViewAnimator implements MusicBlockModel.MusicBlockListener, PlayerController.PlayerListener, PlayerModel.PlayerListener {

    /**
     * One object serves as click listener (retry, show all), track menu action handler and
     * end-of-list listener.
     */
    final ClickHandler clickHandler = new ClickHandler();
    final MusicBlockModel model;

    final Activity activity;
    final LayoutInflater inflater;

    /**
     * Set by the search screen; when null, the add-to-playlist action only plays the track.
     */
    private HostListener host;

    final View progressView;
    final NetworkErrorView errorView;
    final SwipeRefreshLayout refreshLayout;
    /**
     * View types 1 to 6 passed to the adapters tell the rows of the merged adapter apart; the two
     * track adapters share a builder and differ only by types 4 and 5.
     */
    final FooterAdapter communitiesBlock;
    final ItemAdapter<Group> communitiesAdapter;
    /**
     * Assigned when the caption factory creates its view, and read by the caption's update action.
     */
    TextView captionView;
    final FooterAdapter captionBlock;
    final ItemAdapter<MusicTrack> tracksAdapter;
    final ItemAdapter<MusicTrack> similarTracksAdapter;
    final FooterAdapter footerBlock;

    @SuppressWarnings("ConstantConditions")
    public MusicSectionView(@NonNull Context context, @NonNull MusicBlockModel model) {
        super(context);
        this.activity = ActivityUtils.getActivity(context);
        this.model = model;

        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.music_page, this);
        // Inflated without a parent, then added as another animator child and used as the list's
        // empty view.
        View empty = inflater.inflate(R.layout.appkit_empty, null);
        addView(empty);
        ((TextView) empty.findViewById(R.id.empty_text)).setText(R.string.nothing_found);
        // The animator is sized by the displayed child only, not by the largest child.
        setMeasureAllChildren(false);

        progressView = findViewById(R.id.progress);
        errorView = new NetworkErrorView(findViewById(R.id.error));
        errorView.setRetryListener(new OnClickListener() {
            public void onClick(View view) {
                retry();
            }
        });
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // Pull to refresh is off; onLoadError only clears a refreshing flag if one is set.
        refreshLayout.setEnabled(false);
        UsableRecyclerView list = (UsableRecyclerView) findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setEmptyView(empty);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        list.setLayoutManager(layoutManager);
        // End-of-list events go to clickHandler.onEndReached, which loads more only while the
        // model allows it.
        EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager);
        scrollListener.setListener(clickHandler);
        list.addOnScrollListener(scrollListener);
        communitiesAdapter = new ItemAdapter.AdapterBuilder<Group>(inflater)
                .setLayout(R.layout.music_community_item)
                .setBinder(new ItemViewHolder.ItemBinder<Group>() {
                    @Override
                    @NonNull
                    public ViewList createHolder(@NonNull View itemView) {
                        return new ViewList()
                                .add(itemView.findViewById(R.id.community_image))
                                .add(itemView.findViewById(R.id.community_title));
                    }

                    @Override
                    public void bind(@NonNull ViewList views, @NonNull Group item, int position) {
                        ((CommunityImageView) views.next()).setGroup(item);
                        ((TextView) views.next()).setText(item.name);
                    }
                })
                .setIdProvider(new IdProvider<Group>() {
                    @Override
                    public long getId(@NonNull Group item) {
                        return item.id;
                    }
                })
                .setViewType(3)
                .build();
        // Stable ids come from the group id set by the IdProvider above.
        communitiesAdapter.setHasStableIds(true);
        // The communities row is built on demand; its inner horizontal list has nested scrolling
        // off, leaving vertical scrolling to the outer list.
        communitiesBlock = new FooterAdapter(new ViewFactory() {
            @Override
            public Object create(Object arg) {
                ViewGroup parent = (ViewGroup) arg;
                View view = inflater.inflate(R.layout.music_header_scrolling_block, parent, false);
                ((TextView) view.findViewById(R.id.music_block_title)).setText(R.string.music_title_communities);
                view.findViewById(R.id.music_show_all_btn).setOnClickListener(clickHandler);
                RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
                list.setHasFixedSize(true);
                list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
                list.setAdapter(communitiesAdapter);
                list.setNestedScrollingEnabled(false);
                return view;
            }
        }, 1);
        // Reused for both track adapters, so playlist and recommended rows share layout, binder,
        // clicks and ids.
        ItemAdapter.AdapterBuilder<MusicTrack> tracksAdapterBuilder = new ItemAdapter.AdapterBuilder<MusicTrack>(inflater)
                .setLayout(R.layout.music_audio_item4)
                .setBinder(new TrackPlayingBinder(model.getQueue()) {
                    @NonNull
                    @Override
                    public ViewList createHolder(@NonNull View itemView) {
                        // The duration view is added after the base binder's views, and bind reads
                        // it after super.bind, in the same order.
                        return super.createHolder(itemView)
                                .add(itemView.findViewById(R.id.audio_duration));
                    }

                    @Override
                    public void bind(@NonNull ViewList views, @NonNull MusicTrack item, int position) {
                        super.bind(views, item, position);
                        ((TextView) views.next()).setText(DurationFormatter.formatDuration(item.duration));
                    }
                })
                .setClickListener(new ItemViewHolder.ItemClickListener<MusicTrack>() {
                    @Override
                    public void onClick2(@NonNull View view, @NonNull MusicTrack item, int position) {
                        // Tapping a row plays it with all loaded tracks as context and SEARCH as
                        // the source.
                        model.getQueue().play(item, model.getAllTracks(), AudioPlayerState.SEARCH);
                    }
                })
                .addClickListener(R.id.audio_menu, new ItemViewHolder.ItemClickListener<MusicTrack>() {
                    @Override
                    public void onClick2(@NonNull View view, @NonNull MusicTrack item, int position) {
                        new TrackMenuFragment.TrackMenuBuilder(item, clickHandler, model.getState(), model.getQueue(), AudioPlayerState.SEARCH)
                                .show(activity);
                    }
                })
                .setIdProvider(new IdProvider<MusicTrack>() {
                    @Override
                    public long getId(@NonNull MusicTrack item) {
                        return item.getStableId();
                    }
                });
        tracksAdapter = tracksAdapterBuilder.setViewType(4)
                .build();
        captionBlock = new FooterAdapter(new ViewFactory() {
            @Override
            public Object create(Object arg) {
                ViewGroup parent = (ViewGroup) arg;
                captionView = (TextView) inflater.inflate(R.layout.music_caption, parent, false);
                captionView.setText(R.string.music_caption_global_search);
                return captionView;
            }
        }, new Action2() {
            @Override
            public void run() {
                // Draws the divider only when playlist tracks exist; a null or empty list passes 0
                // (no drawable).
                AnimProps.setDrawable(captionView, CollectionUtils.isEmpty(model.getPlaylistTracks()) ? 0 : R.drawable.music_divider_1);
            }
        }, 2);
        similarTracksAdapter = tracksAdapterBuilder.setViewType(5)
                .build();
        // Loading footer, hidden until updateContent or onTracksLoaded finds more pages available.
        footerBlock = new FooterAdapter(inflater, R.layout.music_footer_loading, 6);
        footerBlock.setVisible(false);
        // The order of addAdapter calls is the on-screen order of the blocks.
        me.brasavel.appkit.utils.UsableMergeRecyclerAdapter adapter = new me.brasavel.appkit.utils.UsableMergeRecyclerAdapter();
        adapter.addAdapter(communitiesBlock);
        adapter.addAdapter(tracksAdapter);
        adapter.addAdapter(captionBlock);
        adapter.addAdapter(similarTracksAdapter);
        adapter.addAdapter(footerBlock);
        list.setAdapter(adapter);
    }

    /**
     * Reloads and shows the progress view; used by the error view's retry listener and by the
     * retry click.
     */
    final void retry() {
        model.loadTracks();
        setDisplayedChild(indexOfChild(progressView));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        model.addListener(this);
        model.getQueue().addListener(this);
        model.getState().addListener(this);
        TrackMenuFragment.attachListener(activity, clickHandler);
        // Shows cached content or progress first, then asks the model to load.
        updateContent();
        model.loadTracks();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        model.removeListener(this);
        model.getState().removeListener(this);
        model.getQueue().removeListener(this);
        // Passing null clears the track menu listener while detached.
        TrackMenuFragment.attachListener(activity, null);
    }

    public void setHost(@Nullable HostListener host) {
        this.host = host;
    }

    /**
     * Receives the picker result; does nothing without a playlist or a current track, otherwise
     * passes both to the player state.
     */
    public void addCurrentTrackTo(@Nullable Playlist playlist) {
        if (playlist == null) {
            return;
        }
        MusicTrack track = model.getState().getCurrentTrack();
        if (track == null) {
            return;
        }
        model.getState().playFromPlaylist(track, playlist);
    }

    /**
     * Loaded: shows the list and refills all blocks, hiding the communities and caption blocks
     * when their lists are null or empty. Not loaded: shows progress and starts loading.
     */
    private void updateContent() {
        if (model.isLoaded()) {
            setDisplayedChild(indexOfChild(refreshLayout));
            List<Group> groups = model.getGroups();
            communitiesAdapter.setItems(groups);
            communitiesBlock.setVisible(!CollectionUtils.isEmpty(groups));
            List<MusicTrack> tracks = model.getPlaylistTracks();
            tracksAdapter.setItems(tracks);
            List<MusicTrack> similarTracks = model.getRecommendedTracks();
            similarTracksAdapter.setItems(similarTracks);
            captionBlock.setVisible(!CollectionUtils.isEmpty(similarTracks));
            footerBlock.setVisible(model.canLoadMore());
        } else {
            setDisplayedChild(indexOfChild(progressView));
            model.loadTracks();
        }
    }

    @Override
    public void onLoadStart() {
        updateContent();
    }

    @Override
    public void onLoadFinish() {
        updateContent();
    }

    @Override
    public void onLoadError(@NonNull MusicBlockModel model, @NonNull ViewAction error) {
        // Stops any refresh spinner so it does not keep running after a failure.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        // The error screen only replaces the view while no tracks are loaded yet; if tracks are
        // already loaded, the list stays.
        if (model.getAllTracks() == null) {
            setDisplayedChild(indexOfChild(errorView.getView()));
            error.bindView(errorView.getView());
        }
    }

    @Override
    public void onTracksLoaded(@NonNull MusicBlockModel model, @NonNull List<MusicTrack> playlist, @NonNull List<MusicTrack> recommendations) {
        // Pages are appended, not replaced; empty pages skip the append, and the footer is checked
        // again each time.
        if (!playlist.isEmpty()) {
            tracksAdapter.append(playlist);
        }
        if (!recommendations.isEmpty()) {
            similarTracksAdapter.append(recommendations);
        }
        footerBlock.setVisible(model.canLoadMore());
    }

    @Override
    public void onError(@NonNull ViewAction error) {
        error.attach(getContext());
    }

    @Override
    public void onTrackChanged(@NonNull MusicTrack track) {
        ToastUtils.showToast(R.string.music_toast_audio_addition_done);
    }

    @Override
    public void onTrackStarted(@NonNull MusicTrack track) {
        // A started track is removed from the playlist tracks adapter only; the recommended list
        // keeps it.
        tracksAdapter.removeItem(track);
    }

    @Override
    public void onPlaylistLoaded(@NonNull Playlist playlist) {
        ToastUtils.showToast(getResources().getString(R.string.music_toast_audio_addition_to_playlist_done, playlist.title));
    }

    @Override public void onPlaybackStopped(@NonNull ViewAction error) {}
    @Override public void onPlaylistTrackAdded(@NonNull Playlist playlist, @NonNull MusicTrack track) {}
    @Override public void onPlaybackError(@NonNull ViewAction error) { error.attach(getContext()); }
    @Override public void onPlaybackProgress(@NonNull ViewAction error) { error.attach(getContext()); }
    @Override public void onPlayerStateChanged(@NonNull ViewAction error) { error.attach(getContext()); }
    /**
     * Playback state changes redraw both track lists so rows bound by TrackPlayingBinder are bound
     * again.
     */
    @Override
    public void onStopped2() {
        tracksAdapter.notifyDataSetChanged();
        similarTracksAdapter.notifyDataSetChanged();
    }
    @Override
    public void onPaused() {
        tracksAdapter.notifyDataSetChanged();
        similarTracksAdapter.notifyDataSetChanged();
    }
    @Override
    public void onPlaying() {
        tracksAdapter.notifyDataSetChanged();
        similarTracksAdapter.notifyDataSetChanged();
    }

    /**
     * Implemented by the screen hosting this view to open a playlist picker.
     */
    public interface HostListener {
        void openPlaylistPicker();
    }

    final class ClickHandler implements OnClickListener, ActionSheetFragment.ActionHandler, EndlessScrollListener.OnEndReachedListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.error_retry: {
                    retry();
                } return;
                // The show-all button is wired but does nothing.
                case R.id.music_show_all_btn:
                    return;
            }
        }

        @Override
        public void onEndReached() {
            if (model.canLoadMore()) {
                model.loadMore();
            }
        }

        @Override
        public boolean handle(@NonNull Context context, @NonNull Object data, int id) {
            MusicTrack track = (MusicTrack) data;
            switch(id) {
                case R.id.music_action_add_to_playlist: {
                    // The chosen track is made current first, because addCurrentTrackTo later
                    // reads the current track when the picker returns.
                    model.getState().play(track);
                    if (host != null) {
                        host.openPlaylistPicker();
                    }
                } return true;
                case R.id.music_action_play_similar: {
                    model.getQueue().playSimilar(getContext(), track, AudioPlayerState.SEARCH);
                } return true;
            }
            return false;
        }
    }
}

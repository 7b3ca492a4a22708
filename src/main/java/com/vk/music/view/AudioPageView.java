/*
 * Shows a page of recommended music sections and switches between a progress spinner, a network
 * error view and a pull-to-refresh list, depending on the state of a RecommendedModel. While
 * attached to a window, the view registers itself with the model, the model's player and its
 * queue, and it registers a track menu handler with the activity; detaching undoes all four. Model
 * callbacks put section lists into the nested adapter. Playback state callbacks rebind the section
 * holders on screen. Track menu actions pass through one handler, which can notify an optional
 * Host.
 */
package com.vk.music.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.vk.core.util.ToastUtils;
import com.vk.music.dto.Playlist;
import com.vk.music.dto.Section;
import com.vk.music.fragment.menu.ActionSheetFragment;
import com.vk.music.fragment.menu.TrackMenuFragment;
import com.vk.music.model.PlayerController;
import com.vk.music.model.PlayerModel;
import com.vk.music.model.RecommendedModel;
import com.vk.music.view.holders.SectionHolder;
import com.vk.music.view.holders.SpecialAudiosHolder;

import java.util.ArrayList;

import me.brasavel.appkit.views.DividerItemDecoration;
import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.api.ViewAction;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.AudioPlayerState;
import sova.x.ui.NetworkErrorView;
import sova.ui.holder.BaseHolder;
import sova.app.utils.ActivityUtils;

/**
 * The only constructor needs a model, so the view cannot be inflated from XML; the lint warning
 * about that is suppressed.
 */
@SuppressLint("ViewConstructor")
public final class AudioPageView extends ViewAnimator implements SwipeRefreshLayout.OnRefreshListener, PlayerModel.PlayerListener, PlayerController.PlayerListener, RecommendedModel.RecommendedListener {
    /**
     * Supplies the sections and error text, and gives access to the player and queue that the menu
     * actions and listeners use.
     */
    final RecommendedModel model;
    final SectionAdapter adapter;
    final LayoutInflater inflater;

    final View progressView;
    final NetworkErrorView errorView;
    final SwipeRefreshLayout refreshLayout;
    final RecyclerView recyclerView;

    /**
     * Gets a callback after the add-to-playlist menu action; while it is null, nobody is notified.
     */
    @Nullable
    Host host;

    @NonNull
    ActionSheetFragment.ActionHandler<MusicTrack> menuListener = new ActionSheetFragment.ActionHandler() {
        @Override public final boolean handle(@NonNull Context context, @NonNull Object o, int actionId) {
            // The handler is declared raw, so the item arrives as Object and is cast to
            // MusicTrack.
            final MusicTrack track = (MusicTrack) o;
            switch (actionId) {
                case R.id.music_action_add_to_playlist:
                    model.getPlayer().play(track);
                    if (host != null) {
                        host.onHostAction();
                    }
                    return true;

                case R.id.music_action_play_similar:
                    model.getQueue().playSimilar(getContext(), track, AudioPlayerState.DEFAULT);
                    return true;
            }
            return false;
        }
    };

    public AudioPageView(Context context, RecommendedModel model) {
        super(context);
        this.model = model;
        // menuListener is a field initializer, so it is already assigned when the constructor body
        // runs after super().
        this.adapter = new SectionAdapter(this.model, menuListener);
        this.inflater = LayoutInflater.from(context);

        // Inflating with this as the root adds the layout's children to the animator; every
        // findViewById below depends on those ids.
        inflater.inflate(R.layout.music_page, this);
        // Only the displayed child is measured, so hidden states do not affect the size of the
        // page.
        setMeasureAllChildren(false);

        progressView = findViewById(R.id.progress);

        errorView = new NetworkErrorView(findViewById(R.id.error));
        // Retry starts a new load and shows the spinner right away; onLoaded or onLoadError then
        // replaces it.
        errorView.setRetryListener(new View.OnClickListener(){
            @Override public final void onClick(View view) {
                AudioPageView.this.model.loadSections();
                setDisplayedChild(indexOfChild(progressView));
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.header_blue);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.list);
        // Removes the list's top and bottom padding and keeps the side padding.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), 0, recyclerView.getPaddingRight(), 0);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, R.drawable.music_divider_1);
        // No divider is drawn under a special-audio section or after the last item; with 3 items,
        // only positions 0 and 1 can get one.
        dividerItemDecoration.setItemFilter(new DividerItemDecoration.DividerFilter() {
            @Override public boolean shouldShowDivider(int itemPosition) {
                return adapter.getItemViewType(itemPosition) != Section.Type.audios_special.ordinal()
                        && itemPosition < (adapter.getItemCount() - 1);
            }
        });
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Registration happens before updateContent so that callbacks from a load started there reach
     * this view.
     */
    @Override protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        model.addListener(this);
        model.getPlayer().addListener(this);
        model.getQueue().addListener(this);
        // The activity's track menu routes its actions to menuListener while the page is on
        // screen.
        TrackMenuFragment.attachListener(ActivityUtils.toActivity(getContext()), menuListener);
        updateContent();
    }

    @Override protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        model.removeListener(this);
        model.getPlayer().removeListener(this);
        model.getQueue().removeListener(this);
        // Passing null clears the menu handler so that the activity does not keep calling into
        // this detached view.
        TrackMenuFragment.attachListener(ActivityUtils.toActivity(getContext()), null);
    }

    /**
     * Picks the visible state. Null sections with error text show the error view. Null sections
     * without error text show the spinner and start a load. Otherwise the list is shown and given
     * the sections.
     */
    private void updateContent() {
        final ArrayList<Section> sections = model.getSections();
        if (sections == null) {
            if (model.getErrorText() != null) {
                setDisplayedChild(indexOfChild(errorView.getView()));
            } else {
                setDisplayedChild(indexOfChild(progressView));
                model.loadSections();
            }
            return;
        }

        setDisplayedChild(indexOfChild(refreshLayout));
        // Ends a pull-to-refresh spinner once data is available.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        adapter.setSections(sections);
    }

    /**
     * Only holders attached as children of the list, that is on screen, are refreshed; others are
     * rebound through onBindViewHolder when they scroll in. Holders that are not SectionHolder are
     * skipped.
     */
    private void refreshVisibleHolders() {
        final int c = recyclerView.getChildCount();
        for (int i = 0; i < c; i++) {
            final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof SectionHolder) {
                ((SectionHolder) holder).refresh();
            }
        }
    }

    /**
     * A swipe only starts a load; onLoaded or onLoadError stops the spinner.
     */
    @Override public final void onRefresh() {
        model.loadSections();
    }

    /**
     * updateContent then picks the displayed child from the same model state.
     */
    @Override public final void onLoaded(@NonNull RecommendedModel model) {
        adapter.setSections(model.getSections());
        updateContent();
    }

    /**
     * When sections are already loaded, a failed refresh only stops the spinner and keeps the
     * list. The error screen appears only when there is nothing to show.
     */
    @Override public final void onLoadError(@NonNull RecommendedModel model, @NonNull ViewAction a) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        if (model.getSections() == null) {
            setDisplayedChild(indexOfChild(errorView.getView()));
            a.bindView(errorView.getView());
        }
    }

    @Override public final void onTrackStarted(@NonNull MusicTrack musicTrack) {
    }

    /**
     * Each playback state change rebinds the visible section holders.
     */
    @Override public final void onStopped2() {
        refreshVisibleHolders();
    }

    @Override public final void onPaused() {
        refreshVisibleHolders();
    }

    @Override public final void onPlaying() {
        refreshVisibleHolders();
    }

    @Override public final void onTrackChanged(@NonNull MusicTrack musicTrack) {
        ToastUtils.showToast(R.string.music_toast_audio_addition_done);
    }

    @Override public final void onPlayerStateChanged(@NonNull ViewAction a) {
        a.attach(getContext());
    }

    @Override public final void onPlaybackError(@NonNull ViewAction a) {
        a.attach(getContext());
    }

    @Override public final void onPlaybackProgress(@NonNull ViewAction a) {
        a.attach(getContext());
    }

    @Override public final void onPlaybackStopped(@NonNull ViewAction a) {
        a.attach(getContext());
    }

    @Override public final void onPlaylistLoaded(@NonNull Playlist playlist) {
        ToastUtils.showToast(getResources().getString(R.string.music_toast_audio_addition_to_playlist_done, playlist.title));
    }

    @Override public final void onPlaylistTrackAdded(@NonNull Playlist p, @NonNull MusicTrack musicTrack) {
        ToastUtils.showToast(R.string.music_toast_audio_removal_done);
    }

    /**
     * Pass null to stop host notifications.
     */
    public final void setHost(@Nullable Host listener) {
        this.host = listener;
    }

    /**
     * Maps each Section to one row; the row's view type is the ordinal of the section's type, and
     * its stable id is the section's id.
     */
    private static final class SectionAdapter extends UsableRecyclerView.Adapter {
        @NonNull final RecommendedModel model;
        @NonNull final ActionSheetFragment.ActionHandler<MusicTrack> menuListener;
        /**
         * Stays null until the first setSections; getItemCount then returns 0, so the
         * position-based methods are not called on a null list.
         */
        ArrayList<Section> sections = null;

        public SectionAdapter(@NonNull RecommendedModel m, @NonNull ActionSheetFragment.ActionHandler<MusicTrack> l) {
            super();
            model = m;
            menuListener = l;
            // With stable ids, each section id must be unique within the list.
            setHasStableIds(true);
        }

        final void setSections(ArrayList<Section> sections) {
            this.sections = sections;
            notifyDataSetChanged();
        }

        @Override public final int getItemViewType(int position) {
            return sections.get(position).type.ordinal();
        }

        @Override public final long getItemId(int position) {
            return sections.get(position).id;
        }

        @Override public final int getItemCount() {
            return sections == null ? 0 : sections.size();
        }

        @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // SectionHolder.typeOf turns the ordinal back into a type: audios_special gets its own
            // holder, and every other type gets a SectionHolder built with the view type.
            switch (SectionHolder.typeOf(viewType)) {
                case audios_special:
                    return new SpecialAudiosHolder(parent, model);

                default:
                    return new SectionHolder(parent, viewType, model, menuListener);
            }
        }

        /**
         * Every holder created above is treated as a BaseHolder and given its Section.
         */
        @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((BaseHolder) holder).setItem(sections.get(position));
        }

    }

    /**
     * Implemented by whoever embeds the page; it is called from menuListener after the
     * add-to-playlist action.
     */
    interface Host {

        void onHostAction();

    }

}

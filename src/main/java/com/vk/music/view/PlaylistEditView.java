/*
 * Builds the playlist editing screen: a header with title and description inputs, an add-music
 * button, a drag-reorderable track list, a loading footer and a further section, all merged into
 * one RecyclerView adapter. While attached it listens to the MusicModel. New track pages are
 * appended, a changed playlist is broadcast on the EventBus and closes the activity, and errors
 * switch from the progress view back to the content. EditCallbacks routes clicks, end-of-list
 * paging, activity results and pauses into the model, and ReorderCallback applies drags to both
 * the model and the track adapter.
 */
package com.vk.music.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.vk.core.util.AnimProps;
import com.vk.core.util.AppResources;
import com.vk.core.util.CollectionUtils;
import com.vk.core.util.ToastUtils;
import com.vk.core.widget.LifecycleHandler;
import com.vk.core.widget.LifecycleListener;
import com.vk.music.attach.AttachMusicActivity;
import com.vk.music.dto.Playlist;
import com.vk.music.events.EventBus;
import com.vk.music.events.PlaylistAddedEvent;
import com.vk.music.events.PlaylistInsertedEvent;
import com.vk.music.model.MusicModel;
import com.vk.music.view.adapter.FooterAdapter;
import com.vk.music.view.adapter.FooterBinder;
import com.vk.music.view.adapter.IdProvider;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.TrackActionBinder;

import java.util.ArrayList;
import java.util.List;

import sova.x.R;
import sova.api.ViewAction;
import sova.x.audio.MusicTrack;
import sova.x.functions.Action2;
import sova.x.functions.DragStateListener;
import sova.x.functions.ViewFactory;
import sova.app.utils.ActivityUtils;

@SuppressLint("ViewConstructor")
public final class PlaylistEditView extends LinearLayout implements MusicModel.MusicModelListener {
    /**
     * Upper bound on visible tracks: attach results are cut to fit under it, and the add-music
     * button is hidden once the count reaches it.
     */
    private static final int MAX_PLAYLIST_SIZE = 100;
    /**
     * Request code passed with the attach screen request; onActivityResult only handles results
     * carrying this code.
     */
    private static final int REQUEST_CODE_ATTACH_MUSIC = 10;

    @NonNull
    private final MusicModel playlistModel;
    private final Activity activity;
    private final LayoutInflater inflater;
    private final AppResources resources;
    /**
     * Delivers activity results and pauses to EditCallbacks; it is assigned near the end of the
     * constructor, and the add-music click handler only reads it after construction.
     */
    @NonNull
    private final LifecycleHandler lifecycle;
    private final EditCallbacks callbacks;

    /**
     * Switches between contentView and progressView; saving shows the progress child, and the
     * attach, success and error paths switch back to the content.
     */
    ViewAnimator contentAnimator;
    View contentView;
    View progressView;

    RecyclerView trackList;
    HeaderHolder header;
    /**
     * The five sections use view types 1 to 5, and the order in which they are added to the merged
     * adapter sets their row order; toggleTrack relies on track rows having type 3.
     */
    FooterAdapter headerItem;
    FooterAdapter addButtonItem;
    ItemAdapter<MusicTrack> tracksAdapter;
    FooterAdapter footerItem;
    FooterBinder itemsSource;
    FooterAdapter itemsSection;
    private TextView saveButton;

    public PlaylistEditView(final Context context, @NonNull final MusicModel playlistModel) {
        super(context);
        this.activity = ActivityUtils.getActivity(context);
        this.resources = AppResources.from(context);
        this.playlistModel = playlistModel;
        this.inflater = LayoutInflater.from(context);
        // One object serves as the close and save click listener, the end-of-list listener and the
        // lifecycle listener, so user and activity events all meet in EditCallbacks.
        this.callbacks = new EditCallbacks();

        inflater.inflate(R.layout.music_edit_playlist, this);
        setOrientation(VERTICAL);

        final TextView tv = findViewById(R.id.toolbar_title);
        // The model's loading flag picks the toolbar title, and onPlaylistChanged uses the same
        // flag to choose which event to send.
        if (playlistModel.isLoading()) {
            tv.setText(R.string.music_title_new_playlist);
        } else {
            tv.setText(R.string.music_title_playlist);
        }
        contentAnimator = findViewById(R.id.content_animator);
        contentView = findViewById(R.id.content);
        progressView = findViewById(R.id.progress);

        findViewById(R.id.close_btn).setOnClickListener(callbacks);
        saveButton = findViewById(R.id.save_btn);
        saveButton.setOnClickListener(callbacks);
        trackList = findViewById(R.id.list);
        trackList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        trackList.setLayoutManager(layoutManager);

        // Scrolling to the last row calls EditCallbacks.onEndReached to request another page.
        final EndlessScrollListener endlessScrollListener = new EndlessScrollListener(layoutManager);
        endlessScrollListener.setListener(callbacks);
        trackList.addOnScrollListener(endlessScrollListener);

        header = new HeaderHolder();
        header.listener = new Action2() {
            @Override
            public void run() {
                // Save stays disabled while the trimmed title is empty; HeaderHolder runs this
                // after each text change and once when its view is created.
                saveButton.setEnabled(!header.getTitle().isEmpty());
            }
        };
        // HeaderHolder acts as both the view factory and the Action2 for this section.
        headerItem = new FooterAdapter(header, header, 1);
        addButtonItem = new FooterAdapter(new ViewFactory() {
            @Override
            public final Object create(Object o) {
                TextView btn = (TextView) inflater.inflate(R.layout.music_header_shuffle, (ViewGroup) o, false);
                btn.setText(R.string.music_button_add_music);
                AnimProps.setIconAndTint(btn, R.drawable.ic_add_24, R.color.music_action_button_blue);
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        final String token = callbacks.getId();
                        final Intent intent = new Intent(activity, AttachMusicActivity.class);
                        ArrayList<MusicTrack> tracks;
                        // The attach screen gets a copy of the model's current tracks, or an empty
                        // list while the model is loading or has none.
                        if (playlistModel.isLoading() || playlistModel.getTracks() == null) {
                            tracks = new ArrayList<>();
                        } else {
                            tracks = new ArrayList<>(playlistModel.getTracks());
                        }
                        intent.putExtra("tracks", tracks);
                        // The result comes back through EditCallbacks.onActivityResult under
                        // REQUEST_CODE_ATTACH_MUSIC.
                        lifecycle.startActivityForResult(token, intent, REQUEST_CODE_ATTACH_MUSIC);
                    }
                });
                return btn;
            }
        }, 2);
        // Track rows use view type 3 and report each track's unique id as their item id, which
        // toggleTrack matches against; tapping the action view removes or re-adds the track
        // through toggleTrack.
        tracksAdapter = new ItemAdapter.AdapterBuilder<MusicTrack>(inflater)
            .setLayout(R.layout.music_audio_item6)
            .setBinder(new TrackActionBinder(playlistModel.getAllTracks()))
            .addClickListener(R.id.audio_action, new ItemViewHolder.ItemClickListener() {
                @Override
                public final void onClick2(@NonNull final View v, @NonNull final Object item, final int position) {
                    final MusicTrack track = (MusicTrack) item;
                    callbacks.toggleTrack(track);
                }
            })
            .addLongClickListener(-1, new ItemViewHolder.ItemLongClickListener() {
                @Override
                public final boolean onLongClick2(@NonNull final View v, @NonNull final Object item, final int position) {
                    // Every long press on a track row is reported as handled.
                    return true;
                }
            })
            .setIdProvider(new IdProvider() {
                @Override
                public final long getId(@NonNull final Object item) {
                    return ((MusicTrack) item).getUniqueId();
                }
            })
            .setViewType(3)
            .build();
        // The loading footer starts hidden (set at the end of the constructor) and is shown while
        // a further page is being fetched.
        footerItem = new FooterAdapter(inflater, R.layout.music_footer_loading, 4);
        // Reads the tracks from the model on each call instead of holding its own copy.
        itemsSource = new FooterBinder(new FooterBinder.FooterDataSource() {
            @Override
            @NonNull
            public final LayoutInflater inflater() {
                return inflater;
            }

            @Override
            @NonNull
            public final AppResources resources() {
                return resources;
            }

            @Override
            @Nullable
            public final List<MusicTrack> tracks() {
                return playlistModel.getTracks();
            }
        });
        // Shown only while the model has tracks; updatePlaceholder keeps it in step.
        itemsSection = new FooterAdapter(itemsSource, itemsSource, 5);

        final me.brasavel.appkit.utils.UsableMergeRecyclerAdapter adapter = new me.brasavel.appkit.utils.UsableMergeRecyclerAdapter();
        // Stable ids let toggleTrack find an on-screen row through getItemId.
        adapter.setHasStableIds(true);
        adapter.addAdapter(headerItem);
        adapter.addAdapter(addButtonItem);
        adapter.addAdapter(tracksAdapter);
        adapter.addAdapter(footerItem);
        adapter.addAdapter(itemsSection);
        trackList.setAdapter(adapter);

        final DragStateListener stateListener = new DragStateListener() {
            @Override
            public final void onStateChanged(int newState) {
                // Hides the save button for the duration of a drag and shows it for every other
                // state.
                saveButton.setVisibility(newState == ItemTouchHelper.ACTION_STATE_DRAG ? View.GONE : View.VISIBLE);
            }
        };
        // Dragging is wired after the merged adapter is built because ReorderCallback maps
        // positions through its offsets.
        new ItemTouchHelper(new ReorderCallback(adapter, tracksAdapter, playlistModel, stateListener))
            .attachToRecyclerView(trackList);

        // Registering EditCallbacks here is what lets activity results and pauses reach it.
        lifecycle = LifecycleHandler.install(activity);
        lifecycle.addListener(callbacks);
        // The footer stays hidden until onEndReached starts a fetch.
        footerItem.setVisible(false);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Keeps the keyboard hidden when the screen appears, even though the header contains text
        // inputs.
        ActivityUtils.getActivity(getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Registering here and unregistering in onDetachedFromWindow limits model callbacks to the
        // time the view is attached.
        playlistModel.addListener(this);
        final List<MusicTrack> initialTracks = playlistModel.getTracks();
        updatePlaceholder();
        // Loads the tracks the model already holds; later pages arrive through onTracksChanged.
        tracksAdapter.setItems(initialTracks);
        contentAnimator.setDisplayedChild(contentAnimator.indexOfChild(contentView));
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        playlistModel.removeListener(this);
    }

    private void updatePlaceholder() {
        final List<MusicTrack> tracks = playlistModel.getTracks();
        // The items section is visible only when CollectionUtils.isEmpty reports the model's track
        // list as not empty.
        itemsSection.setVisible(!CollectionUtils.isEmpty(tracks));
    }

    @Override
    public void onPlaylistChanged(@NonNull final MusicModel source, @NonNull final Playlist target) {
        // Sends PlaylistInsertedEvent when the model is loading and PlaylistAddedEvent otherwise,
        // then leaves the progress view and closes the activity.
        if (source.isLoading()) {
            EventBus.send(new PlaylistInsertedEvent(target));
        } else {
            EventBus.send(new PlaylistAddedEvent(target));
        }
        contentAnimator.setDisplayedChild(contentAnimator.indexOfChild(contentView));
        activity.finish();
    }

    @Override
    public void onError(@NonNull final ViewAction errorAction) {
        // Shows the error through the action and switches from the progress view shown during save
        // back to the content.
        errorAction.attach(getContext());
        contentAnimator.setDisplayedChild(contentAnimator.indexOfChild(contentView));
    }

    @Override
    public void onTracksChanged(@NonNull final MusicModel source, @NonNull final List<MusicTrack> appended) {
        // Appended tracks go to the end of the adapter; the footer stays visible only while
        // isEditing() is true, the same condition onEndReached checks before fetching.
        tracksAdapter.append(appended);
        footerItem.setVisible(source.isEditing());
        updatePlaceholder();
    }

    @Override
    public void onRetry(@NonNull final ViewAction retryAction) {
        retryAction.attach(getContext());
    }

    /**
     * Receives every event the screen reacts to and turns it into model calls and section
     * visibility changes, so the adapter sections and the add button stay consistent with the
     * model.
     */
    final class EditCallbacks extends LifecycleListener implements OnClickListener, EndlessScrollListener.OnEndReachedListener {
        @Override
        public final void onActivityResult(@NonNull final String token, final int requestCode, final int resultCode, @Nullable final Intent data) {
            super.onActivityResult(token, requestCode, resultCode, data);
            // Cancelled or failed results are ignored.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            if (requestCode == REQUEST_CODE_ATTACH_MUSIC) {
                if (data != null) {
                    final ArrayList<MusicTrack> attached = data.getParcelableArrayListExtra("result_attached");
                    if (attached != null) {
                        // Example: with 95 visible tracks and 10 attached, total is 105, so the
                        // limit toast shows and fitting becomes 5, adding only the first five;
                        // with 10 visible and 3 attached, fitting is 90, clamped to 3, and all
                        // three are added.
                        int count = playlistModel.getVisibleTracks().size();
                        final int total = attached.size() + count;
                        if (total > MAX_PLAYLIST_SIZE) {
                            ToastUtils.showToast(resources.getFormattedString(R.string.music_toast_attach_limit_exceeded, new Object[]{MAX_PLAYLIST_SIZE}));
                        }
                        // only as many tracks as still fit into the playlist are added
                        int fitting = MAX_PLAYLIST_SIZE - count;
                        if (fitting > attached.size()) {
                            fitting = attached.size();
                        }
                        // The remainder is negative only when more than MAX_PLAYLIST_SIZE tracks
                        // are already visible; that case adds nothing.
                        if (fitting < 0) {
                            fitting = 0;
                        }
                        final List<MusicTrack> added = new ArrayList<>();
                        if (fitting == attached.size()) {
                            added.addAll(attached);
                        } else {
                            for (int i = 0; i < fitting; i++) {
                                added.add(attached.get(i));
                            }
                        }
                        // The adapter is reloaded from getTracks() after setTracks instead of
                        // being appended to, so it shows whatever list the model now holds.
                        playlistModel.setTracks(added);
                        tracksAdapter.setItems(playlistModel.getTracks());
                    }
                    final ArrayList<MusicTrack> removed = data.getParcelableArrayListExtra("result_removed");
                    if (removed != null) {
                        for (final MusicTrack it : removed) {
                            // Each removed track goes through toggleTrack, which also updates the
                            // adapter rows and the add button.
                            toggleTrack(it);
                        }
                    }
                    // Recomputed after both lists are applied; the add button disappears once 100
                    // tracks are visible.
                    addButtonItem.setVisible(playlistModel.getVisibleTracks().size() < MAX_PLAYLIST_SIZE);
                    updatePlaceholder();
                }
            }
        }

        @Override
        public final void onActivityPaused(@NonNull final Activity activity) {
            super.onActivityPaused(activity);
            // Copies the header text into the model on every pause, so the model holds the typed
            // title and description while the activity is in the background.
            playlistModel.setTitle(header.getTitle());
            playlistModel.setSubtitle(header.getDescription());
        }

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.close_btn:
                    activity.finish();
                    break;
                case R.id.save_btn:
                    playlistModel.setTitle(header.getTitle());
                    playlistModel.setSubtitle(header.getDescription());
                    // After reset the progress view is shown; the outcome arrives through
                    // onPlaylistChanged or onError.
                    playlistModel.reset();
                    contentAnimator.setDisplayedChild(contentAnimator.indexOfChild(progressView));
                    break;
            }
        }

        @Override
        public final void onEndReached() {
            // Fetches another page only while the model is editing; onTracksChanged sets the
            // footer's visibility again when tracks arrive.
            if (playlistModel.isEditing()) {
                footerItem.setVisible(true);
                playlistModel.refresh();
            }
        }

        /**
         * When removeTrack returns true, the row is dropped and the add button and placeholder are
         * recomputed; otherwise the track is added back to the model and its visible row is
         * refreshed in place.
         */
        public final void toggleTrack(@NonNull final MusicTrack track) {
            if (playlistModel.removeTrack(track)) {
                playlistModel.playTrack(track);
                tracksAdapter.removeItem(track);
                addButtonItem.setVisible(playlistModel.getVisibleTracks().size() < MAX_PLAYLIST_SIZE);
                updatePlaceholder();
            } else {
                playlistModel.addTrack(track);
                // Only rows currently laid out are checked: view type 3 and an item id equal to
                // the track's unique id mark that track's row, which is rebound to reflect the
                // model's new state.
                final int childCount = trackList.getChildCount();
                RecyclerView.ViewHolder vh2;
                for (int a = 0; a < childCount; a++) {
                    vh2 = trackList.findContainingViewHolder(trackList.getChildAt(a));
                    if (vh2 != null && vh2.getItemViewType() == 3 && vh2.getItemId() == track.getUniqueId()) {
                        ((ItemViewHolder)vh2).rebind();
                    }
                }
            }
        }
    }

    /**
     * Lets long-pressed track rows be dragged up or down within the track section, never swiped,
     * and keeps the model and the track adapter in the same order.
     */
    private static final class ReorderCallback extends ItemTouchHelper.Callback {
        final me.brasavel.appkit.utils.UsableMergeRecyclerAdapter adapter;
        final ItemAdapter<MusicTrack> trackAdapter;
        private final MusicModel model;
        private final DragStateListener listener;

        ReorderCallback(final me.brasavel.appkit.utils.UsableMergeRecyclerAdapter adapter, final ItemAdapter<MusicTrack> trackAdapter,
                        final MusicModel model, final DragStateListener listener) {
            this.adapter = adapter;
            this.trackAdapter = trackAdapter;
            this.model = model;
            this.listener = listener;
        }

        @Override
        public final boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public final boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public final int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
            final int adapterPosition = viewHolder.getAdapterPosition();
            // Rows outside the track range (header, add button, footer, items section) get no
            // movement flags and cannot be dragged.
            if (isTrackPosition(adapterPosition)) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }
            return 0;
        }

        @Override
        public final void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        }

        @Override
        public final boolean canDropOver(final RecyclerView recyclerView, final RecyclerView.ViewHolder current, final RecyclerView.ViewHolder target) {
            final int targetPosition = target.getAdapterPosition();
            // Drops are accepted only over other track rows.
            return isTrackPosition(targetPosition);
        }

        @Override
        public final boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
            final int position = viewHolder.getAdapterPosition();
            final int targetPosition = target.getAdapterPosition();
            // Moves happen as adjacent swaps; if getOffset returns 2, moving from position 5 to 3
            // swaps track indices 3 and 2, then 2 and 1, which keeps the other tracks in order.
            if (position < targetPosition) {
                for (int i = position; i < targetPosition; i++) {
                    model.setRange(toTrackPosition(i), toTrackPosition(i + 1));
                    trackAdapter.swap(toTrackPosition(i), toTrackPosition(i + 1));
                }
            } else {
                for (int i = position; i > targetPosition; i--) {
                    model.setRange(toTrackPosition(i), toTrackPosition(i - 1));
                    trackAdapter.swap(toTrackPosition(i), toTrackPosition(i - 1));
                }
            }
            // The swaps above change only data; the merged adapter gets one move notification for
            // the whole step.
            adapter.notifyItemMoved(position, targetPosition);
            return true;
        }

        private int toTrackPosition(final int i) {
            // Converts a position in the combined adapter to a track index by subtracting the
            // value adapter.getOffset returns for trackAdapter.
            return i - adapter.getOffset(trackAdapter);
        }

        private boolean isTrackPosition(final int position) {
            // True for positions from adapter.getOffset(trackAdapter) up to, but not including, that value
            // plus the track count.
            return position >= adapter.getOffset(trackAdapter) && position < (adapter.getOffset(trackAdapter) + trackAdapter.getItemCount());
        }

        @Override
        public final void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState) {
            // ItemTouchHelper passes a null holder when the state returns to idle, and the holder
            // is only used here for the drag state.
            super.onSelectedChanged(viewHolder, actionState);
            this.listener.onStateChanged(actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder.itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
    }

    /**
     * Builds the header view, binds it from the model or from edited text, and reports each edit
     * through listener so PlaylistEditView can update the save button.
     */
    final class HeaderHolder implements ViewFactory, Action2 {
        ThumbsImageView thumb;
        EditText titleInput;
        EditText descriptionInput;
        Action2 listener;
        String titleOverride = null;
        String descriptionOverride = null;

        @Override
        public final Object create(final Object o) {
            final View v = inflater.inflate(R.layout.music_edit_playlist_header_info, (ViewGroup) o, false);
            thumb = v.findViewById(R.id.playlist_image);
            titleInput = v.findViewById(R.id.playlist_title);
            descriptionInput = v.findViewById(R.id.playlist_description);
            titleInput.addTextChangedListener(new TextWatcher() {
                @Override
                public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

                }

                @Override
                public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                }

                @Override
                public final void afterTextChanged(final Editable s) {
                    // Every edit is stored as an override that getTitle reads before the field,
                    // and notifyChanged then updates the save button.
                    titleOverride = s.toString();
                    notifyChanged();
                }
            });
            descriptionInput.addTextChangedListener(new TextWatcher() {
                @Override
                public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

                }

                @Override
                public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                }

                @Override
                public final void afterTextChanged(final Editable s) {
                    descriptionOverride = s.toString();
                    notifyChanged();
                }
            });
            // Runs once on creation so the save button's enabled state matches the header before
            // any typing.
            notifyChanged();
            return v;
        }

        @Override
        public final void run() {
            thumb.setThumb(playlistModel.getThumb());
            // A stored override wins over the model's value, so rebinding keeps typed text;
            // setText also fires the watchers, so after this bind both overrides hold the shown
            // text even when it came from the model.
            titleInput.setText(titleOverride != null ? titleOverride : playlistModel.getTitle());
            // Places the cursor after the title text.
            titleInput.setSelection(titleInput.getText().length());
            descriptionInput.setText(descriptionOverride != null ? descriptionOverride : playlistModel.getSubtitle());
        }

        @NonNull
        final String getTitle() {
            // Returns the trimmed override when present, otherwise the trimmed input text; a title
            // of only spaces yields an empty string, which keeps save disabled.
            if (titleOverride != null) {
                return titleOverride.trim();
            }
            return titleInput.getText().toString().trim();
        }

        @NonNull
        final String getDescription() {
            // Same rule as getTitle: the override if set, else the input's text, trimmed in both
            // cases.
            final String description = descriptionOverride != null ? descriptionOverride : descriptionInput.getText().toString();
            return description.trim();
        }

        final void notifyChanged() {
            // Does nothing until PlaylistEditView assigns listener in its constructor.
            if (listener != null) {
                listener.run();
            }
        }
    }
}

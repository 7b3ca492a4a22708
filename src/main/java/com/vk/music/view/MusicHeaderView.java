/*
 * Builds the header screen for one AudioModel and places a PlaylistsView under its toolbar. The
 * layout is picked by whether the model has an icon. The subtitle depends on the sign of the owner
 * id, and tapping the header or icon opens the owner's profile. To add the current track to a
 * playlist, it starts a pick-mode PlaylistsFragment through the activity's LifecycleHandler with
 * request code 10. ActivityResultHandler receives the chosen playlist and hands it back to
 * PlaylistsView. The view listens to the model only when the model is shuffleable, and then only
 * data changes re-bind the title and icon.
 */
package com.vk.music.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.core.widget.LifecycleHandler;
import com.vk.core.widget.LifecycleListener;
import com.vk.imageloader.view.VKImageView;
import com.vk.music.dto.Playlist;
import com.vk.music.fragment.PlaylistsFragment;
import com.vk.music.model.AudioModel;
import com.vk.profile.base.BaseProfileFragment;

import java.util.List;

import sova.x.R;
import sova.api.ViewAction;
import sova.x.audio.MusicTrack;
import sova.app.utils.ActivityUtils;

@SuppressLint("ViewConstructor")
public final class MusicHeaderView extends FrameLayout
        implements View.OnClickListener, AudioModel.AudioModelListener {

    /**
     * Resolved from the constructor context; finished by the back button and used to build the
     * picker intent.
     */
    final Activity activity;
    /**
     * Its id tags the playlist-pick request, so LifecycleHandler routes that result back to this
     * handler.
     */
    final ActivityResultHandler resultReceiver;
    final LifecycleHandler lifecycle;
    final AudioModel model;

    TextView titleView;
    /**
     * May be null, because findViewById returns null when the inflated layout has no
     * android.R.id.icon view; every use checks it first.
     */
    @Nullable
    VKImageView iconView;

    PlaylistsView playlistsView;

    public MusicHeaderView(Context context, @NonNull AudioModel model) {
        super(context);

        this.activity = ActivityUtils.from(context);
        this.model = model;
        this.resultReceiver = new ActivityResultHandler();
        this.lifecycle = LifecycleHandler.get(activity);
        // Must be registered before onHostAction can start a request under resultReceiver's id, or
        // the picker's result would have no listener here.
        this.lifecycle.addListener(resultReceiver);

        // The icon variant is inflated only when the model reports an icon, and bindHeader loads
        // an image only under the same condition.
        inflate(context, model.hasIcon() ? R.layout.music_user_music2_icon : R.layout.music_user_music2, this);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.search_btn).setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.title);
        iconView = (VKImageView) findViewById(android.R.id.icon);

        final TextView textView = (TextView) findViewById(R.id.subtitle);
        // A negative owner id selects the community subtitle; zero or positive selects the plain
        // music string, e.g. -42 gives the community text and 42 does not.
        textView.setText(model.getOwnerId() < 0 ?
                getResources().getString(R.string.music_title_community) :
                getResources().getString(R.string.music));

        final ViewGroup header = (ViewGroup) findViewById(R.id.ll_header);
        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Owner id 0 opens nothing; any other id, negative or positive, is passed to
                // ProfileArgs as is.
                if (model.getOwnerId() != 0) {
                    new BaseProfileFragment.ProfileArgs(model.getOwnerId()).open(v.getContext());
                }
            }
        };

        header.setOnClickListener(listener);

        if (iconView != null) {
            iconView.setOnClickListener(listener);
        }

        // Fills title and icon now; later refreshes come only through onDataChanged.
        bindHeader(model);

        final LayoutParams params;
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The playlists list is pushed down by the toolbar's minimum height so the two do not
        // overlap; both layouts need an R.id.toolbar view, or this line throws.
        params.topMargin = findViewById(R.id.toolbar).getMinimumHeight();

        playlistsView = new PlaylistsView(context, model);
        playlistsView.setHost(new PlaylistsView.HostListener() {

            @Override
            public void onHostAction() {
                final PlaylistsFragment.Builder args;
                args = new PlaylistsFragment.Builder().setPickMode(true);
                // Request code 10 is the only one ActivityResultHandler acts on.
                lifecycle.startActivityForResult(resultReceiver.getId(), args.buildIntent(activity), 10);
            }
        });

        addView(playlistsView, params);

        // A non-shuffleable model never calls back here, so its header keeps the values bound in
        // the constructor.
        if (model.isShuffleable()) {
            model.addListener(this);
        }
    }

    /**
     * A null title leaves the previous text in place; the icon loads only when the model has one,
     * the URL is non-empty and the icon view exists.
     */
    private void bindHeader(@NonNull AudioModel model) {
        final Context context = getContext();

        final String title = model.getTitle();
        if (title != null) {
            titleView.setText(title);
        }

        if (model.hasIcon()) {
            final String icon = model.getIconUrl();
            if (!TextUtils.isEmpty(icon) && iconView != null) {
                iconView.load(icon);
            }
        }
    }

    @Override
    public final void onClick(View v) {
        // Of the two buttons given this listener, only the back button has a case; it finishes the
        // hosting activity.
        switch (v.getId()) {
            case R.id.back_btn:
                activity.finish();
                break;
        }
    }

    @Override
    public final void onDataChanged(@NonNull AudioModel model) {
        bindHeader(model);
    }

    /**
     * Track, load-failure, playlist and error events leave the header unchanged.
     */
    @Override
    public final void onTracksAppended(@NonNull AudioModel model, @NonNull List<MusicTrack> added) {
    }

    @Override
    public final void onLoadFailed(@NonNull AudioModel model, @NonNull ViewAction errorInfo) {
    }

    @Override
    public final void onPlaylistAdded(@NonNull Playlist playlist) {
    }

    @Override
    public final void onPlaylistUpdated(@NonNull Playlist playlist) {
    }

    @Override
    public final void onPlaylistRemoved(@NonNull Playlist playlist) {
    }

    @Override
    public final void onError(@NonNull ViewAction errorInfo) {
    }

    // region INNER TYPES

    final class ActivityResultHandler extends LifecycleListener {

        /**
         * Acts only on RESULT_OK with request code 10 and non-null data; the playlist is read from
         * the "result" extra and handed to PlaylistsView without a null check.
         */
        @Override
        public final void onActivityResult(@NonNull String intentId, int requestCode, int resultCode,
                @Nullable Intent data) {
            super.onActivityResult(intentId, requestCode, resultCode, data);

            switch (resultCode) {
                case Activity.RESULT_OK:
                    switch (requestCode) {
                        case 10:
                            if (data == null) {
                                return;
                            }
                            playlistsView.addCurrentTrackToPlaylist(
                                    (Playlist) data.getParcelableExtra("result"));
                            break;
                    }
                    break;
            }
        }

        @Override
        public final void onActivityDestroyed(@NonNull Activity activity) {
            super.onActivityDestroyed(activity);
        }

    }

    // endregion
}

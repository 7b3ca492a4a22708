/*
 * Runs the full-screen music player as a ViewPager of up to three pages: lyrics, playback controls
 * and the play queue. Callbacks from AudioFacade and from the PlayerController model are collected
 * into one PlayerStateHolder, and notifyHolder pushes it into whichever page holders exist at that
 * moment. When the current track gains or loses lyrics, updatePageState switches the adapter
 * between a three-page and a two-page layout. If the lyrics page is on screen it first animates
 * away and finishes the switch once the pager is idle. Track menu actions come back through
 * handle, and dragging rows in the queue reorders the player's queue as well.
 */
package com.vk.music.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vk.core.drawable.TintedDrawable;
import com.vk.core.util.AppResources;
import com.vk.core.util.ToastUtils;
import com.vk.imageloader.view.VKImageView;
import com.vk.music.AudioPlayerActivity;
import com.vk.music.drawable.PlayingDrawable;
import com.vk.music.dto.Playlist;
import com.vk.music.fragment.menu.ActionSheetFragment;
import com.vk.music.fragment.menu.TrackMenuFragment;
import com.vk.music.model.PlayerController;
import com.vk.music.model.PlayerHelperImpl;
import com.vk.music.model.PlayerModel;
import com.vk.music.model.PlayerModelImpl;
import com.vk.music.stats.MusicStats;
import com.vk.music.view.ThumbsImageView;
import com.vk.navigation.FragmentLauncher;
import com.vk.sharing.Sharing;
import com.vk.sharing.action.ActionsInfo;
import com.vk.sharing.attachment.AttachmentInfoFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.AlertDialogs;
import sova.x.ViewUtils;
import sova.api.ApiRequest;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.api.ViewAction;
import sova.x.api.audio.LyricsRequest;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.PlayerAction;
import sova.x.audio.player.AudioPlayerState;
import sova.x.audio.player.PlaybackInfo;
import sova.x.audio.player.PlayerState;
import sova.x.audio.player.PlayerTrack;
import sova.x.auth.AuthSession;
import sova.x.fragments.money.BuyMusicSubscriptionFragment;
import sova.ui.holder.BaseHolder;
import sova.x.ui.NetworkErrorView;
import sova.app.utils.L;
import sova.app.utils.ActivityUtils;

/**
 * Listens to two sources. It is registered with AudioFacade only between onResume and onPause, and
 * with musicModel from onCreate to onDestroy, so model events can still arrive while the screen is
 * paused.
 */
public class AudioPlayerFragment extends Fragment implements View.OnClickListener, ActionSheetFragment.ActionHandler, PlayerController.PlayerListener, sova.x.audio.player.PlayerListener {
    /**
     * Package-private so the inner holders can ask it whether a track is current or playable, and
     * hand it playlist actions.
     */
    PlayerController musicModel;
    private PlayerModel playlistModel;
    /**
     * Built once in onCreate. onControllerAttached puts one of these two on repeatButton depending
     * on the repeat mode.
     */
    private Drawable repeatDrawable;
    private Drawable repeatOneDrawable;
    /**
     * Nullable because onDestroyView clears it, and callbacks that arrive without a view must skip
     * it.
     */
    @Nullable
    private ImageButton repeatButton;
    @Nullable
    private ImageButton shuffleButton;
    /**
     * The same view as the first page dot. It is hidden while the lyrics page is left out of the
     * pager.
     */
    private View firstDot;
    private View shadowView;
    private ViewPager pager;
    /**
     * One snapshot shared by every holder. A holder created later by instantiateItem binds this
     * same instance, so it shows the latest state at once.
     */
    @NonNull private final PlayerStateHolder playerState = new PlayerStateHolder();
    /**
     * Created lazily by the pager adapter and reused afterwards. They are reset in onDestroyView
     * so that a new view builds new holders.
     */
    @Nullable private LyricsHolder lyricsHolder = null;
    @Nullable private ControlsHolder controlsHolder = null;
    @Nullable private PlaylistHolder playlistHolder = null;
    /**
     * True while the pager is animating away from the lyrics page before the adapter switch. While
     * it is set, onStateChanged does not call updatePageState; the scroll-idle callback finishes
     * the switch instead.
     */
    private boolean pendingScroll = false;
    /**
     * The linear scroller is the normal one. The decelerating scroller is installed only while
     * pendingScroll is set.
     */
    private SlowScroller linearScroller;
    private SlowScroller decelerateScroller;

    /**
     * Hands FragmentLauncher this fragment class together with AudioPlayerActivity as the activity
     * that hosts it.
     */
    public static final class AudioPlayerNavigator extends FragmentLauncher {
        public AudioPlayerNavigator() {
            super(AudioPlayerFragment.class, AudioPlayerActivity.class);
        }
    }

    /**
     * Loads the resource and wraps it with a state-aware tint, so the icon's color follows the
     * view's state. The shuffle and repeat buttons change color this way when setSelected is
     * called on them.
     */
    static Drawable getTintedDrawable(Context context, @DrawableRes int res, @ColorRes int tintColor) {
        final Drawable drawable = ViewUtils.getDrawable(context, res);
        return tintDrawable(context, drawable, tintColor);
    }

    private static Drawable tintDrawable(Context context, Drawable drawable, @ColorRes int tintColor) {
        // Reads the resource as a list of colors keyed by view state rather than as one color,
        // which is what lets selected or disabled views pick a different color.
        final ColorStateList colors = context.getResources().getColorStateList(tintColor);
        return new TintedDrawable(drawable, colors);
    }

    /**
     * One instance for the fragment's lifetime. updatePageState sets this same adapter on the
     * pager again after changing its pages.
     */
    protected final AudioPlayerPagerAdapter pagerAdapter = new AudioPlayerPagerAdapter();
    /**
     * True only while updatePageState sets the adapter again. scrollToCurrent checks it so the
     * queue list does not scroll while the pager is being rebuilt.
     */
    protected boolean adapterUpdating = false;

    @Override
    public void onResume() {
        super.onResume();
        // While the player is in the foreground the hardware volume keys control the music stream.
        // onPause gives the choice back to the system default.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // With nothing loaded in the player the screen closes instead of showing empty controls.
        if (AudioFacade.getCurrentTrack() == null) {
            getActivity().finish();
        } else {
            // Registered on each resume and removed in onPause, so no player callbacks reach a
            // paused screen.
            AudioFacade.addListener(this, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        AudioFacade.removeListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView so the drawables outlive view recreation and are
        // ready before onControllerAttached first uses them.
        repeatDrawable = getTintedDrawable(getActivity(), R.drawable.ic_repeat_24, R.color.music_player_selected_1);
        repeatOneDrawable = getTintedDrawable(getActivity(), R.drawable.ic_repeat_one_24, R.color.music_player_selected_1);
        // The listener added here is removed in onDestroy, not in onPause.
        musicModel = new PlayerHelperImpl();
        musicModel.addListener(this);
        playlistModel = new PlayerModelImpl();
    }

    @Override
    public void onDestroy() {
        musicModel.removeListener(this);
        musicModel.onResume();
        playlistModel.onResume();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.music_player_fr, container, false);

        firstDot = v.findViewById(R.id.dot1);
        shadowView = v.findViewById(R.id.shadow);
        // One dot per page. Each dot's background gets a selectable tint, so setSelected in
        // onPageSelected marks the page being shown.
        final int[] dotIds = new int[]{R.id.dot1, R.id.dot2, R.id.dot3};
        final View[] dots = new View[dotIds.length];
        for(int i = 0; i < dotIds.length; i++) {
            dots[i] = v.findViewById(dotIds[i]);
            dots[i].setBackground(tintDrawable(inflater.getContext(), dots[i].getBackground(), R.color.music_selectable_dots));
        }

        pager = (ViewPager) v.findViewById(R.id.pager);
        // With the limit equal to the page count, every page stays attached, and the holders are
        // not destroyed and rebuilt while the user swipes.
        pager.setOffscreenPageLimit(dotIds.length);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (shadowView != null) {
                    // The page just before the last one fades the shadow in as it scrolls forward;
                    // every other position fades it out. With three pages, position 0 at offset
                    // 0.25 gives alpha 0.75, while position 1 at offset 0.25 gives alpha 0.25.
                    final float alpha = position != (pagerAdapter.getCount() - 2)
                            ? (1.f - positionOffset)
                            : positionOffset;
                    shadowView.setAlpha(alpha);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // lastVisible counts the hidden dots met so far, which shifts page positions onto
                // dot indexes. With the lyrics dot GONE, page 0 (controls) selects dots[1],
                // because 1 == 0 + 1.
                for(int i = 0, lastVisible = 0; i < dots.length; i++) {
                    if(dots[i].getVisibility() != View.VISIBLE) {
                        lastVisible++;
                    } else {
                        dots[i].setSelected(i == (position + lastVisible));
                    }
                }
                if(playlistHolder != null) {
                    // Keeps the queue list aligned with the current track after a page change.
                    // scrollToCurrent skips this while the queue page is the one on screen.
                    playlistHolder.scrollToCurrent();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // This completes the two-step switch. Once the animated scroll started by
                // updatePageState comes to rest, the deferred adapter change runs.
                if(state == ViewPager.SCROLL_STATE_IDLE && pendingScroll) {
                    updatePageState();
                }
            }
        });
        // Opens on the controls page, which is index 1 in the initial layout where the lyrics page
        // is shown.
        pager.setCurrentItem(1);
        // Both scrollers must exist before setScrollerSpeed(false) installs the linear one. That
        // call also needs the pager to be assigned first.
        linearScroller = new SlowScroller(inflater.getContext(), false);
        decelerateScroller = new SlowScroller(inflater.getContext(), true);
        setScrollerSpeed(false);

        ImageButton btn = (ImageButton) v.findViewById(R.id.close);
        btn.setOnClickListener(this);
        Drawable ic_close = ViewUtils.getDrawable(inflater.getContext(), R.drawable.ic_hide_16);
        // SRC_IN replaces the icon's own colors with this one, so only the icon's shape is kept.
        ic_close.setColorFilter(0x52000000, PorterDuff.Mode.SRC_IN);
        btn.setImageDrawable(ic_close);

        shuffleButton = (ImageButton) v.findViewById(R.id.shuffle);
        shuffleButton.setOnClickListener(this);
        // Only its image is set here. Its selected state comes from onControllerAttached.
        shuffleButton.setImageDrawable(getTintedDrawable(inflater.getContext(), R.drawable.ic_shuffle_24, R.color.music_player_selected_1));

        repeatButton = (ImageButton) v.findViewById(R.id.repeat);
        // Its image depends on the repeat mode, so onControllerAttached sets it.
        repeatButton.setOnClickListener(this);

        // Called with null so the repeat and shuffle buttons and the queue match AudioFacade right
        // away. The argument is not read.
        onControllerAttached((sova.x.audio.player.PlayerController) null);

        return v;
    }

    /**
     * Used by the holders for views that a layout may not contain.
     */
    static void setClickListenerIfNotNull(@Nullable View view, @Nullable View.OnClickListener listener) {
        if(view != null && listener != null) { view.setOnClickListener(listener); }
    }

    // Swaps the pager's private scroller to change the page animation
    private void setScrollerSpeed(boolean slow) {
        if(pager != null) {
            try {
                // The field is reached through reflection. If the lookup or the assignment throws,
                // the error is logged and the pager keeps the scroller it already had.
                Field mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                mScroller.set(pager, slow ? decelerateScroller : linearScroller);
            } catch (Exception e) {
                L.d(e, new Object[0]);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing these makes player callbacks that arrive after the view is gone find null
        // holders and views and skip them. notifyHolder and the other null checks rely on this.
        lyricsHolder = null;
        controlsHolder = null;
        playlistHolder = null;
        shuffleButton = null;
        repeatButton = null;
        pager = null;
        firstDot = null;
        shadowView = null;
        linearScroller = null;
        decelerateScroller = null;
        super.onDestroyView();
    }

    @Override
    public final boolean handle(@NonNull Context context, @NonNull Object item, int action) {
        final MusicTrack track = (MusicTrack) item;
        if (getActivity() == null) {
            return false;
        }

        switch (action) {
            case R.id.music_action_play_similar:
                // "full_player" is the source name this class uses for every playback request it
                // starts.
                playlistModel.playSimilar(getActivity(), track, AudioFacade.source().named("full_player"));
                return true;
            case R.id.music_action_add_to_playlist:
                // onActivityResult applies the chosen playlist to musicModel.getCurrentTrack(), so
                // the track is handed to the model before the picker opens.
                musicModel.play(track);
                // request code of the playlist picker
                startActivityForResult(new PlaylistsFragment.Builder().setPickMode(true).createIntent(getActivity()), 3984984);

                return true;
            case R.id.music_action_remove_from_my_music:
                // The confirm dialog appears only when the model reports the track as queued. In
                // the other case nothing happens, but the action still counts as handled.
                if (musicModel.isInQueue(track)) {
                    final AlertDialogs.AlertDialogBuilder dialogBuilder = new AlertDialogs.AlertDialogBuilder(getActivity());
                    dialogBuilder.setTitle(R.string.confirm);
                    dialogBuilder.setMessage(R.string.music_alert_remove_audio_message);
                    dialogBuilder.setPositiveButton(R.string.picker_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            musicModel.queueFromPlaylist(track, null);
                        }
                    });
                    dialogBuilder.setNegativeButton(R.string.picker_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.show();
                }
                return true;
            case R.id.music_action_remove_from_current_playlist:
                // Only the queue row menu adds this action, and its items are PlayerTrack, so the
                // cast holds there. The track is removed by its trackId.
                AudioFacade.removeFromQueue(((PlayerTrack) track).trackId);
                return true;
            case R.id.music_action_share:
                Sharing.from(getActivity())
                        .withAttachment(AttachmentInfoFactory.fromTrack(track))
                        .withActions(new ActionsInfo.Builder().build())
                        .share();
                return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are acted on. A cancelled picker changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3984984:
                    if (data != null) {
                        // The picker returns its Playlist under "result". A missing intent, a
                        // missing playlist or no current track ends the handling silently.
                        final Playlist playlist = data.getParcelableExtra("result");
                        if (playlist != null) {
                            MusicTrack track = musicModel.getCurrentTrack();
                            if (track != null) {
                                musicModel.playFromPlaylist(track, playlist);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The shuffle and repeat toggles go through AudioFacade only. The buttons' selected state
        // is not changed here; onControllerAttached sets it.
        switch (view.getId()) {
            case R.id.close:
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;
            case R.id.shuffle:
                AudioFacade.toggleShuffle();
                break;
            case R.id.repeat:
                AudioFacade.toggleRepeat();
                break;
        }
    }

    @Override
    public final void onTrackChanged(@NonNull MusicTrack playerTrack) {
        notifyHolder(controlsHolder);
        ToastUtils.showToast(R.string.music_toast_audio_addition_done);
    }

    @Override
    public final void onPlaylistTrackAdded(@NonNull final Playlist playlist, @NonNull MusicTrack playerTrack) {

    }

    @Override
    public final void onPlayerStateChanged(@NonNull ViewAction viewAction) {
        // The action is attached only while the fragment has an activity. Without one it is
        // dropped.
        Activity activity = getActivity();
        if (getActivity() != null) {
            viewAction.attach(activity);
        }
    }

    @Override
    public final void onTrackStarted(@NonNull MusicTrack musicTrack) {
        notifyHolder(controlsHolder);
    }

    @Override
    public final void onPlaybackError(@NonNull ViewAction viewAction) {
        Activity activity = getActivity();
        if (getActivity() != null) {
            viewAction.attach(activity);
        }
    }

    @Override
    public final void onPlaylistLoaded(@NonNull final Playlist list) {
        // The playlist title is formatted into the confirmation text.
        ToastUtils.showToast(getResources().getString(R.string.music_toast_audio_addition_to_playlist_done, list.title));
    }

    @Override
    public final void onPlaybackStopped(@NonNull ViewAction viewAction) {

    }

    @Override
    public final void onPlaybackProgress(@NonNull ViewAction viewAction) {
        Activity activity = getActivity();
        if (getActivity() != null) {
            viewAction.attach(activity);
        }
    }

    /* **************************************************************************************************
     * Controller listener
     */

    final void updatePageState() {
        // Works in two steps. Suppose the lyrics page is shown, the user is on page 0 and the new
        // track has no lyrics: the first call only starts a slow scroll to page 1. When the pager
        // is idle, the second call finds currentItem 1, switches to the two-page layout and
        // selects max(0, 1 - 1) = 0, which is the controls page there.
        final boolean pagerUpdated = pagerAdapter.lyricsShown;
        int currentItem = pager == null ? 0 : pager.getCurrentItem();

        // The deferred path is taken only when the page about to be removed is the one on screen.
        // Every other case switches at once.
        if (pagerUpdated && currentItem == 0 && pagerAdapter.needsUpdate() && pager != null) {
            setPendingScroll(true);
            pager.setCurrentItem(1, true);
        } else {
            setPendingScroll(false);
            final boolean trackChanged = pagerAdapter.needsUpdate();
            if(trackChanged) {
                // Flipping is correct here because needsUpdate is true exactly when lyricsShown
                // differs from whether lyrics are available. pages always moves together with the
                // flag.
                pagerAdapter.lyricsShown = !pagerAdapter.lyricsShown;
                pagerAdapter.pages = pagerAdapter.lyricsShown ? pagerAdapter.fullPages : pagerAdapter.noLyricsPages;
            }

            if(trackChanged && pager != null && firstDot != null) {
                boolean lyricsShown = pagerAdapter.lyricsShown;
                // The controls page moves by one index between the layouts. Adding lyrics while on
                // controls, index 0 of the two-page layout, lands on index 1 of the three-page
                // layout. Math.max keeps the index from going below zero.
                final int newCurrent = Math.max(0, currentItem + (lyricsShown ? +1 : -1));
                // Setting the adapter again makes the pager rebuild its pages. setCurrentItem then
                // fires onPageSelected, and the flag stops scrollToCurrent from scrolling the
                // queue during that rebuild.
                adapterUpdating = true;
                pager.setAdapter(pagerAdapter);
                firstDot.setVisibility(lyricsShown ? View.VISIBLE : View.GONE);
                pager.setCurrentItem(newCurrent);
                adapterUpdating = false;
            }
        }
    }

    /**
     * Ties the scroller to the flag, so only the automatic move away from the lyrics page uses the
     * decelerating animation.
     */
    private void setPendingScroll(boolean pending) {
        this.pendingScroll = pending;
        this.setScrollerSpeed(pending);
    }

    @Override
    public final void onStateChanged(PlayerState state, PlaybackInfo playbackInfo) {
        // A null state becomes IDLE, so ControlsHolder.bind can call state.isPlaying() without a
        // null check.
        playerState.state = state == null ? PlayerState.IDLE : state;
        playerState.playbackInfo = playbackInfo;
        // The source is read again on every state change; PlaylistHolder builds its header from
        // it.
        playerState.playerSource = AudioFacade.source().named("full_player");

        // During a pending scroll the idle callback calls updatePageState later, and it will read
        // the newest playerState by then.
        if (!pendingScroll) {
            updatePageState();
        }

        notifyHolder(lyricsHolder);
        notifyHolder(controlsHolder);
        notifyHolder(playlistHolder);
    }

    @Override
    public final void onQueueChanged(List<PlayerTrack> ignoredQueue) {
        playerState.queue = AudioFacade.getQueue();
        notifyHolder(playlistHolder);
    }

    @Override
    public final void onTrackChanged(PlaybackInfo playbackInfo) {
        if (controlsHolder != null) {
            controlsHolder.updateProgress(playbackInfo);
        }
    }

    @Override
    public final void onTrackEnded(PlaybackInfo playbackInfo) {
        if (controlsHolder != null) {
            controlsHolder.updateProgress(playbackInfo);
        }
    }

    @Override
    public final void onControllerAttached(sova.x.audio.player.PlayerController ignored) {
        if (repeatButton != null) {
            // No repeat shows the plain icon unselected, repeat-one shows the repeat-one icon
            // selected, and repeat-all shows the plain icon selected. Any other mode leaves the
            // button as it was.
            switch (AudioFacade.getRepeatMode()) {
                case sova.x.audio.player.PlayerController.REPEAT_NONE:
                    repeatButton.setImageDrawable(repeatDrawable);
                    repeatButton.setSelected(false);
                    break;
                case sova.x.audio.player.PlayerController.REPEAT_ONE:
                    repeatButton.setImageDrawable(repeatOneDrawable);
                    repeatButton.setSelected(true);
                    break;
                case sova.x.audio.player.PlayerController.REPEAT_ALL:
                    repeatButton.setImageDrawable(repeatDrawable);
                    repeatButton.setSelected(true);
                    break;
            }
        }

        if (shuffleButton != null) {
            shuffleButton.setSelected(AudioFacade.isShuffled());
            // The queue refresh sits inside this check, so it runs only while the view exists.
            onQueueChanged(null);
        }
    }

    /* **************************************************************************************************
     * Holders
     */

    private void notifyHolder(@Nullable BaseHolder<PlayerStateHolder> holder) {
        // Every holder receives the same shared snapshot instance.
        if (holder != null) { holder.setItem(playerState); }
    }

    /**
     * Maps each pager position through pages to a kind of page: 0 is lyrics, 1 is controls, and
     * any other value is the queue.
     */
    final class AudioPlayerPagerAdapter extends PagerAdapter {
        int[] fullPages = new int[]{0, 1, 2};
        int[] noLyricsPages = new int[]{1, 2};
        /**
         * pages always points at one of the two arrays, and lyricsShown must agree with which one
         * it is. updatePageState changes both together.
         */
        int[] pages = fullPages;

        boolean lyricsShown = true;

        /**
         * instantiateItem returns the holder itself as the page key, so a page belongs to a view
         * when that holder's itemView is the view.
         */
        @Override public final boolean isViewFromObject(View view, Object object) { return ((BaseHolder)object).itemView == view; }
        @Override public final int getCount() { return pages.length; }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            BaseHolder holder;
            switch (pages[position]) {
                case 0:
                    // Holders are reused after the adapter is set again. destroyItem only detaches
                    // the view, so the same holder is attached again later.
                    holder = lyricsHolder == null ? lyricsHolder = new LyricsHolder(container) : lyricsHolder;
                    break;
                case 1:
                    holder = controlsHolder == null ? controlsHolder = new ControlsHolder(container) : controlsHolder;
                    break;
                default:
                    holder = playlistHolder == null ? playlistHolder = new PlaylistHolder(container) : playlistHolder;
                    break;
            }
            // The holder is bound to the latest state before its view is added to the pager.
            holder.setItem(playerState);
            container.addView(holder.itemView);
            return holder;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object holder) {
            container.removeView(((BaseHolder)holder).itemView);
        }

        /**
         * With no playback info yet the layout stays as it is. Lyrics count as available when the
         * info is valid and the track's lyricsId is non-zero. For example, lyricsShown true with
         * lyricsId 0 returns true.
         */
        final boolean needsUpdate() {
            if(playerState.playbackInfo == null) { return false; }
            final boolean lyricsAvailable = playerState.playbackInfo.isValid() && playerState.playbackInfo.getTrack().lyricsId != 0;
            return lyricsShown != lyricsAvailable;
        }
    }

    /**
     * The controls page. It binds title, artist, cover, the seek bar, time labels and the
     * transport buttons from the shared PlayerStateHolder.
     */
    private final class ControlsHolder extends BaseHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        final int activeColor;
        final int adColor;

        final TextView titleView;
        final TextView artistView;
        final TextView durationView;

        final TextView timeView;
        final VKImageView coverView;
        final SeekBar seekBar;

        final ImageButton addButton;
        final Drawable addDrawable;
        final Drawable downloadDrawable;

        final ImageButton prevButton;

        final ImageButton playPauseButton;
        final Drawable playDrawable;
        final Drawable pauseDrawable;
        final ImageButton nextButton;

        final ImageButton moreButton;
        final View disableAdView;

        ControlsHolder(ViewGroup container) {
            super(R.layout.music_player_fr_controls, container);

            disableAdView = findView(R.id.disable_music_ad);
            setClickListenerIfNotNull(disableAdView, this);

            this.activeColor = itemView.getContext().getResources().getColor(R.color.header_blue);
            this.adColor = itemView.getContext().getResources().getColor(R.color.audio_ad_progress_color);

            this.titleView = (TextView) findView(R.id.title);
            this.artistView = (TextView) findView(R.id.artist);
            AudioPlayerFragment.setClickListenerIfNotNull(artistView, this);

            durationView = (TextView) findView(R.id.duration);
            timeView = (TextView) findView(R.id.time);
            coverView = (VKImageView) findView(R.id.image);

            seekBar = (SeekBar) findView(R.id.seekbar);
            seekBar.setOnSeekBarChangeListener(this);
            setProgressColors(activeColor, true);

            addButton = (ImageButton) findView(R.id.add);
            setClickListenerIfNotNull(addButton, this);
            addDrawable = getTintedDrawable(itemView.getContext(), R.drawable.ic_add_24, R.color.music_controls_button);
            downloadDrawable = getTintedDrawable(itemView.getContext(), R.drawable.ic_download_24, R.color.music_controls_button);
            addButton.setImageDrawable(addDrawable);

            prevButton = (ImageButton) findView(R.id.prev);
            setClickListenerIfNotNull(prevButton, this);
            prevButton.setImageDrawable(getTintedDrawable(itemView.getContext(), R.drawable.ic_skip_previous_48, R.color.music_controls_button));

            playPauseButton = (ImageButton) findView(R.id.play_pause);
            setClickListenerIfNotNull(playPauseButton, this);
            playDrawable = getTintedDrawable(itemView.getContext(), R.drawable.ic_play_48, R.color.music_controls_button);
            pauseDrawable = getTintedDrawable(itemView.getContext(), R.drawable.ic_pause_48, R.color.music_controls_button);
            playPauseButton.setImageDrawable(playDrawable);

            nextButton = (ImageButton) findView(R.id.next);
            setClickListenerIfNotNull(nextButton, this);
            nextButton.setImageDrawable(getTintedDrawable(itemView.getContext(), R.drawable.ic_skip_next_48, R.color.music_controls_button));

            moreButton = (ImageButton) findView(R.id.more);
            setClickListenerIfNotNull(moreButton, this);
            moreButton.setImageDrawable(getTintedDrawable(itemView.getContext(), R.drawable.vertical_dots, R.color.music_controls_button));
        }

        /**
         * Stays true except during a drag. onStartTrackingTouch clears it and onStopTrackingTouch
         * sets it again, and updateProgress moves the thumb only while it is true, so playback
         * ticks do not pull the thumb away from the user's finger.
         */
        private boolean userSeeking = true;
        /**
         * The last color and enabled state that were applied, so unchanged calls skip the work.
         * They start as 0 and false, so the constructor's first call with enabled true always
         * applies.
         */
        private int currentColor = 0;
        private boolean currentEnabled = false;
        private void setProgressColors(int color, boolean enabled) {
            if(currentColor != color || currentEnabled != enabled) {
                currentColor = color;
                currentEnabled = enabled;
                seekBar.setEnabled(enabled);

                // A disabled seek bar hides its thumb by making it transparent. mutate() keeps the
                // filter from affecting other views that share the drawable's state.
                seekBar.getThumb().mutate().setColorFilter(enabled ? color : Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
                // The progress drawable must be a LayerDrawable, or the cast throws. Layers 1 and
                // 2 take the color and layer 0 keeps its own.
                LayerDrawable d = (LayerDrawable) seekBar.getProgressDrawable().mutate();
                Drawable d1 = d.getDrawable(1).mutate(); d1.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                Drawable d2 = d.getDrawable(2).mutate(); d2.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

        private void updateActions(@Nullable PlaybackInfo playbackInfo) {
            if(playbackInfo != null) {
                // Each button is enabled or dimmed by whether the player allows its action. The
                // next button is checked against both changeTrack and skipAd.
                setEnabledAlpha(playPauseButton, playbackInfo.isActionAvailable(PlayerAction.playPause));
                setEnabledAlpha(addButton, playbackInfo.isActionAvailable(PlayerAction.other));
                setEnabledAlpha(prevButton, playbackInfo.isActionAvailable(PlayerAction.changeTrack));
                setEnabledAlpha(nextButton, playbackInfo.isActionAvailable(PlayerAction.changeTrack, PlayerAction.skipAd));
                setEnabledAlpha(moreButton, playbackInfo.isActionAvailable(PlayerAction.other));

                // The subscription offer is shown only when the current item is not an ad and
                // AuthSession reports that music is allowed.
                final boolean availableAd = !playbackInfo.isAd() && AuthSession.getInstance().isMusicAllowed();
                disableAdView.setVisibility(availableAd ? View.VISIBLE : View.GONE);
            } else {
                setEnabledAlpha(playPauseButton, true);
                setEnabledAlpha(addButton, true);
                setEnabledAlpha(prevButton, true);
                setEnabledAlpha(nextButton, true);
                setEnabledAlpha(moreButton, true);

                disableAdView.setVisibility(View.GONE);
            }
        }

        private void setEnabledAlpha(View view, boolean enabled) {
            // The view is touched only when its enabled state changes. Disabled buttons are drawn
            // at 0.3 alpha.
            if(view != null && view.isEnabled() != enabled) {
                view.setEnabled(enabled);
                view.setAlpha(enabled ? 1.f : 0.3f);
            }
        }

        @Override
        public final void bind(Object item) {
            final PlayerStateHolder state = (PlayerStateHolder) item;

            final PlaybackInfo info = state.playbackInfo;
            // With valid playback the track is shown; otherwise every field is reset and the seek
            // bar is disabled.
            if (info != null && info.isValid()) {
                final MusicTrack track = info.getTrack();
                updateActions(info);
                setProgressColors(info.isAd() ? adColor : activeColor, info.isActionAvailable(PlayerAction.seek));

                // The cover is requested at a size of 300 dp. An empty URL clears the image by
                // removing its controller.
                final String photo = track.getPhotoUrl(me.brasavel.appkit.utils.Dimens.dp(300.0F));
                if (TextUtils.isEmpty(photo)) {
                    coverView.setController(null);
                } else {
                    coverView.load(photo);
                }
                titleView.setText(info.getTitle());
                artistView.setText(info.getSubtitle());

                // The add icon is shown when the model treats the track as current or the track is
                // restricted, and the download icon otherwise. The add click follows the same
                // test.
                addButton.setImageDrawable((musicModel.isCurrent(track) || track.restricted) ? addDrawable : downloadDrawable);
                updateProgress(info);
            } else {
                updateActions(null);
                setProgressColors(activeColor, false);

                coverView.setController(null);
                titleView.setText(null);
                artistView.setText(null);
                addButton.setImageDrawable(addDrawable);
                updateProgress(null);
            }
            // Safe to call without a null check because onStateChanged never stores a null state.
            playPauseButton.setImageDrawable(state.state.isPlaying() ? pauseDrawable : playDrawable);
        }

        final void updateProgress(@Nullable PlaybackInfo playbackInfo) {
            // Without info every value is 0, so the labels read 0:00 and -0:00.
            final int position = playbackInfo == null ? 0 : playbackInfo.getPosition();
            final int bufferedPercentage = playbackInfo == null ? 0 : playbackInfo.getBuffered();
            final int duration = playbackInfo == null ? 0 : playbackInfo.getDuration();

            if (seekBar.getMax() != duration) {
                seekBar.setMax(duration);
            }
            if(userSeeking) {
                seekBar.setProgress(position);
            }
            // Buffering comes as a percentage of the duration. A duration of 200000 with 25
            // buffered gives a secondary progress of 50000.
            seekBar.setSecondaryProgress((int) (duration / 100.f * bufferedPercentage));

            // Values are divided by 1000 and shown as m:ss. A position of 125000 shows 2:05; with
            // a duration of 200000 there are 75 seconds left, shown as -1:15.
            final int seconds = position / 1000;
            final int durationSeconds = duration / 1000;
            final String currentTime = String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
            // Text is set only when it changes, which avoids redundant updates on every progress
            // tick.
            if (!TextUtils.equals(currentTime, timeView.getText())) {
                timeView.setText(currentTime);
            }

            final int leftSeconds = durationSeconds - seconds;
            final String leftTime = String.format(Locale.getDefault(), "-%d:%02d", leftSeconds / 60, leftSeconds % 60);
            if (!TextUtils.equals(leftTime, durationView.getText())) {
                durationView.setText(leftTime);
            }
        }

        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.disable_music_ad:
                    MusicStats.showAllPopup(AudioFacade.source().named("full_player").getSource());
                    BuyMusicSubscriptionFragment.showAudioPurchase(itemView.getContext());

                    break;
                case R.id.play_pause:
                    AudioFacade.togglePlayPause();
                    break;
                case R.id.more:
                    Context context = view.getContext();
                    // Unwraps ContextWrapper layers until an Activity is found, because the menu
                    // can only be shown from an Activity.
                    while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                        context = ((ContextWrapper)context).getBaseContext();
                    }
                    {
                        final boolean isActivity = context instanceof Activity;

                        // With no valid playback there is no track to offer, and the menu is not
                        // opened.
                        PlayerTrack playerTrack = playerState.playbackInfo == null || !playerState.playbackInfo.isValid() ? null : playerState.playbackInfo.getTrack();
                        if(isActivity && playerTrack != null) {
                            new TrackMenuFragment.TrackMenuBuilder(
                                    playerTrack,
                                    AudioPlayerFragment.this,
                                    musicModel,
                                    playlistModel,
                                    AudioFacade.source().named("full_player")
                            ).show((Activity) context);
                        }
                    }
                    break;
                case R.id.artist:
                    showSearchForCurrentTrack(getActivity());
                    break;
                case R.id.next:
                    AudioFacade.nextTrack();
                    break;
                case R.id.prev:
                    AudioFacade.previousTrack();
                    break;
                case R.id.add:
                    // Uses the same test as the icon in bind. For a current or restricted track it
                    // calls playFromPlaylist with no playlist; otherwise it queues the track with
                    // context only when the model reports it cannot play it.
                    if (((PlayerStateHolder) getItem()).playbackInfo != null && ((PlayerStateHolder) getItem()).playbackInfo.isValid()) {
                        final MusicTrack track = ((PlayerStateHolder) getItem()).playbackInfo.getTrack();
                        if (musicModel.isCurrent(track) || track.restricted) {
                            musicModel.playFromPlaylist(track, null);
                        } else {
                            if (!musicModel.canPlay(track)) {
                                musicModel.queueWithContext(track, getActivity(), AudioFacade.source().named("full_player"));
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            // AudioFacade receives a percentage of the bar's maximum. A progress of 50000 out of
            // 200000 seeks to 25.
            AudioFacade.seekTo((int) ((float) (100 * seekBar.getProgress()) / seekBar.getMax()));
            userSeeking = true;
        }
        @Override public final void onStartTrackingTouch(SeekBar seekBar) { userSeeking = false; }
        @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
    }

    /**
     * Stable ids come from the track ids, so move animations during a drag follow the right rows.
     * A null list shows no rows.
     */
    private final class PlaylistAdapter extends UsableRecyclerView.Adapter {
        @Nullable List<PlayerTrack> tracks = null;

        PlaylistAdapter() { setHasStableIds(true); }

        @Override
        public final int getItemCount() { return tracks == null ? 0 : tracks.size(); }
        @Override
        public final long getItemId(int position) { return tracks == null ? 0 : tracks.get(position).id; }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int type) {
            return new TrackHolder(container);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TrackHolder trackHolder = (TrackHolder) holder;
            if (tracks != null) {
                trackHolder.setItem(tracks.get(position));
            }
        }
    }

    private final class PlaylistHolder extends BaseHolder {
        final TextView artistView;
        final RecyclerView recycler;
        final LinearLayoutManager layoutManager;
        final PlaylistAdapter adapter = new PlaylistAdapter();

        PlaylistHolder(ViewGroup container) {
            super(R.layout.music_player_fr_playlist, container);
            recycler = (RecyclerView) findView(R.id.recycle);

            recycler.setAdapter(adapter);
            layoutManager = new LinearLayoutManager(itemView.getContext());
            recycler.setLayoutManager(layoutManager);

            // Drag reordering edits this adapter's list in place and tells AudioFacade about every
            // step.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new TrackMoveCallback(adapter));
            itemTouchHelper.attachToRecyclerView(recycler);

            artistView = (TextView) findView(R.id.artist);
        }

        @Override
        public final void bind(Object item) {
            final PlayerStateHolder playerState = (PlayerStateHolder) item;
            // A copy, so drag swaps change only the adapter's list and leave playerState.queue as
            // it was. Every bind reloads the whole list.
            adapter.tracks = playerState.queue == null ? null : new ArrayList<>(playerState.queue);
            adapter.notifyDataSetChanged();

            // The header is chosen in this order: empty source, main tab, a playlist id, a
            // community owner (negative id), a user owner with a name, then promo. If none of them
            // matches, the text from an earlier bind stays.
            if (ActivityUtils.isEqual(AudioPlayerState.EMPTY, playerState.playerSource)) {
                artistView.setText(null);
            } else if (ActivityUtils.isEqual(AudioPlayerState.MAIN_TAB, playerState.playerSource)) {
                artistView.setText(R.string.music_main_tab_text1);
            } else if (playerState.playerSource.getPlaylistId() != 0) {
                artistView.setText(playerState.playerSource.getPlaylistTitle());
            } else if (playerState.playerSource.getOwnerId() < 0) {
                artistView.setText(R.string.music_title_community);
            } else if (playerState.playerSource.getOwnerId() > 0 && !TextUtils.isEmpty(playerState.playerSource.getOwnerName())) {
                artistView.setText(getFormattedString(R.string.music_title_user, new Object[]{playerState.playerSource.getOwnerName()}));
            } else if (playerState.playerSource.isPromo()) {
                artistView.setText(R.string.music_promo_title_3);
            }

            scrollToCurrent();
        }

        final void scrollToCurrent() {
            // Skipped without a pager, during an adapter rebuild, or while the queue page (the
            // last page) is on screen, so the list does not jump while the user is looking at it.
            // Otherwise the current track is scrolled to the top.
            if(pager != null && !adapterUpdating && pager.getCurrentItem() != pagerAdapter.getCount() - 1) {
                layoutManager.scrollToPositionWithOffset(AudioFacade.getCurrentIndex(), 0);
            }
        }
    }

    /**
     * One queue row. It shows the track, marks the current one with an animated indicator, and
     * opens a row menu.
     */
    private final class TrackHolder extends BaseHolder implements View.OnClickListener {
        final TextView titleView;
        final TextView artistView;
        final ThumbsImageView thumbView;
        final ImageView playingIndicator;

        TrackHolder(ViewGroup container) {
            super(R.layout.music_audio_item1, container);

            // The menu button and the row itself share one onClick, which tells them apart by view
            // id.
            findView(R.id.audio_menu).setOnClickListener(this);
            itemView.setOnClickListener(this);

            titleView = (TextView) findView(R.id.audio_title);
            artistView = (TextView) findView(R.id.audio_artist);
            thumbView = (ThumbsImageView) findView(R.id.audio_image);
            playingIndicator = (ImageView) findView(R.id.audio_playing_indicator);
            playingIndicator.setImageDrawable(new PlayingDrawable.Builder(AppResources.from(itemView))
                    .setRectCount(R.integer.music_playing_drawable_rect_count)
                    .setRectWidth(R.dimen.music_playing_drawable_rect_width)
                    .setRectHeight(R.dimen.music_playing_drawable_rect_height)
                    .setRectMinHeight(R.dimen.music_playing_drawable_rect_min_height)
                    .setColor(R.color.music_playing_drawable_rect_white)
                    .setGap(R.dimen.music_playing_drawable_gap)
                    .build());
        }

        @Override
        public final void bind(Object item) {
            final PlayerTrack playerTrack = (PlayerTrack) item;

            titleView.setText(playerTrack.title);
            artistView.setText(playerTrack.artist);
            thumbView.setThumb(playerTrack.getThumb());

            final PlayerTrack currentPlayerTrack = AudioFacade.getCurrentTrack();
            final PlayerState playerState = AudioFacade.getPlayerState();
            // The indicator appears when this row's track equals AudioFacade's current track, and
            // it animates only while the player is playing.
            if (ActivityUtils.isEqual(this.item, currentPlayerTrack)) {
                playingIndicator.setVisibility(View.VISIBLE);
                playingIndicator.setActivated(playerState.isPlaying());
            } else {
                // It is reset only when it is not already gone, which avoids repeated work on
                // recycled rows.
                if (playingIndicator.getVisibility() != View.GONE) {
                    playingIndicator.setVisibility(View.GONE);
                    playingIndicator.setActivated(false);
                }
            }
        }

        @Override
        public final void onClick(View view) {
            if (view.getId() == R.id.audio_menu) {
                Context context = view.getContext();
                while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                }

                if (context instanceof Activity) {
                    final TrackMenuFragment.TrackMenuBuilder menuBuilder =
                            new TrackMenuFragment.TrackMenuBuilder(
                            (MusicTrack) getItem(),
                            AudioPlayerFragment.this,
                            musicModel,
                            playlistModel,
                            AudioFacade.source().named("full_player")
                    );
                    // Only the queue menu gets this extra action; handle processes it in its
                    // remove-from-current-playlist case.
                    menuBuilder.addAction(R.id.music_action_remove_from_current_playlist, R.drawable.picker_ic_close_24, R.string.music_remove_from_next);
                    menuBuilder.show((Activity) context);
                }
            } else {
                PlaybackInfo playbackInfo = AudioFacade.getPlaybackInfo();
                final PlayerTrack currentTrack = AudioFacade.getCurrentTrack();
                // Tapping the current track toggles play and pause. Another track is started only
                // while no ad is playing.
                if (TextUtils.equals(currentTrack == null ? null : currentTrack.trackId, ((PlayerTrack) item).trackId)) {
                    AudioFacade.togglePlayPause();
                } else if (playbackInfo != null && !playbackInfo.isAd()) {
                    AudioFacade.playById(((PlayerTrack) item).trackId);
                }
            }
        }
    }

    /**
     * Static, so it cannot reach the fragment's fields; it works only from the state bound to it.
     */
    private static final class LyricsHolder extends BaseHolder implements View.OnClickListener {
        final TextView titleView;
        final TextView artistView;
        final TextView lyricsView;

        final View progressView;
        final View contentView;

        final NetworkErrorView errorView;

        /**
         * Set before a request and cleared in both callbacks. While it is set, loadLyrics does
         * nothing, so requests never overlap.
         */
        AtomicBoolean loading = new AtomicBoolean(false);

        LyricsHolder(ViewGroup container) {
            super(R.layout.music_player_fr_lyrics, container);

            titleView = (TextView) findView(R.id.title);
            artistView = (TextView) findView(R.id.artist);
            setClickListenerIfNotNull(artistView, this);
            lyricsView = (TextView) findView(R.id.lyrics);

            progressView = findView(R.id.progress);
            contentView = findView(R.id.content);
            errorView = new NetworkErrorView(findView(R.id.error));
            errorView.setRetryListener(new View.OnClickListener() {
                @Override public final void onClick(View v) { loadLyrics(); }
            });
            errorView.setVisibility(View.GONE);
        }

        @Override
        public final void bind(Object item) {
            PlaybackInfo playbackInfo = ((PlayerStateHolder) item).playbackInfo;
            // Fields are updated only when the track has lyrics. Otherwise the previous text
            // stays.
            if(playbackInfo != null && playbackInfo.isValid() && playbackInfo.getTrack().lyricsId != 0) {
                final MusicTrack musicTrack = playbackInfo.getTrack();
                titleView.setText(musicTrack.title);
                artistView.setText(musicTrack.artist);
                lyricsView.setText(musicTrack.lyrics);
                loadLyrics();
            }
        }

        final void loadLyrics() {
            if(!loading.get()) {
                // Reads the last bound state, so a retry from the error view loads lyrics for the
                // track shown now.
                PlaybackInfo playbackInfo = ((PlayerStateHolder) item).playbackInfo;
                if(playbackInfo != null && playbackInfo.isValid() && playbackInfo.getTrack().lyricsId != 0) {
                    final MusicTrack musicTrack = playbackInfo.getTrack();
                    // A request is made only for a positive lyricsId whose text is still empty.
                    // The fetched text is stored on the track, so later binds of the same track
                    // skip the request.
                    if(musicTrack.lyricsId > 0 && TextUtils.isEmpty(musicTrack.lyrics)) {
                        loading.set(true);
                        errorView.setVisibility(View.GONE);
                        ViewUtils.setVisibility(progressView, View.VISIBLE);
                        ViewUtils.setVisibility(contentView, View.GONE);
                        ApiRequest2<LyricsRequest.Result> request = new LyricsRequest(musicTrack.lyricsId).setCallback(new ResultListener() {
                            @Override
                            public void onResult(Object response) {
                                LyricsRequest.Result result = (LyricsRequest.Result) response;
                                // The text is stored on the track object so the rebind that
                                // follows can show it in lyricsView.
                                musicTrack.lyrics = result.text;
                                errorView.setVisibility(View.GONE);
                                ViewUtils.setVisibility(progressView, View.GONE);
                                ViewUtils.setVisibility(contentView, View.VISIBLE);
                                rebind2();
                                loading.set(false);
                            }

                            @Override
                            public void onError(ApiRequest.ApiError error) {
                                // The flag is cleared first, so the retry button on the error view
                                // can start a new request.
                                loading.set(false);
                                errorView.showError(error.code, error.message);
                                errorView.setVisibility(View.VISIBLE);
                                ViewUtils.setVisibility(progressView, View.GONE);
                                ViewUtils.setVisibility(contentView, View.GONE);
                            }
                        });
                        itemView.getContext();
                        request.exec();
                    }
                }
            }
        }

        @Override
        public final void onClick(View v) {
            showSearchForCurrentTrack(itemView.getContext());
        }
    }

    /**
     * Searches for the current track's artist, across all audio only. It does nothing when no
     * track is loaded.
     */
    static void showSearchForCurrentTrack(Context context) {
        MusicTrack currentTrack = AudioFacade.getCurrentTrack();
        if (currentTrack != null) {
            new SearchFragment.Builder().setQuery(currentTrack.artist).audioOnly().global().go(context);
        }
    }

    /* **************************************************************************************************
     * Track move logic
     */

    private static final class TrackMoveCallback extends ItemTouchHelper.Callback {
        /**
         * Allows vertical long-press drags only, with swiping turned off. It changes the adapter's
         * list and AudioFacade's queue together.
         */
        final PlaylistAdapter adapter;

        TrackMoveCallback(PlaylistAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Up and down are drag directions; 0 turns swiping off.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public final boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            return true;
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
        public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Moves the row by swapping neighbours one step at a time, and each swap is sent to
            // AudioFacade. Moving from 1 to 3 swaps (1,2) and then (2,3): the dragged track ends
            // at 3 and the two tracks between shift up by one.
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // A null list is replaced by an empty one. With no tracks there are no rows, so no
            // drag can reach this point.
            List<PlayerTrack> tracks = adapter.tracks == null ? new ArrayList<PlayerTrack>() : adapter.tracks;
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    PlayerTrack from = tracks.get(i);
                    PlayerTrack to = tracks.get(i + 1);
                    Collections.swap(tracks, i, i + 1);
                    AudioFacade.swapTracks(from, to);
                }
            }
            else {
                for (int i = fromPosition; i > toPosition; i--) {
                    PlayerTrack from = tracks.get(i);
                    PlayerTrack to = tracks.get(i - 1);
                    Collections.swap(tracks, i, i - 1);
                    AudioFacade.swapTracks(from, to);
                }
            }
            // One move notification covers all the swaps above.
            adapter.notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        @Override
        public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // Gives haptic feedback when a drag starts.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder.itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
    }

    /* **************************************************************************************************
     * Player state
     */

    private static final class PlayerStateHolder {
        /**
         * These defaults are what the holders bind before the first onStateChanged.
         */
        @Nullable PlaybackInfo playbackInfo = null;
        @NonNull PlayerState state = PlayerState.IDLE;
        @Nullable List<PlayerTrack> queue = null;
        @NonNull AudioPlayerState playerSource = AudioPlayerState.EMPTY;
    }

    /**
     * Changes only the interpolator, not the duration. Slow mode decelerates; the other mode uses
     * a quintic ease-out curve.
     */
    private static final class SlowScroller extends Scroller {
        SlowScroller(Context context, boolean slow) {
            super(context,
                    slow ? new DecelerateInterpolator() : new Interpolator() {
                        // quintic ease-out
                        @Override
                        public float getInterpolation(float input) {
                            // At input 0.5, shifted is -0.5, and its fifth power is -0.03125, so
                            // the result is 0.96875: about 97% of the distance is covered at half
                            // the time.
                            final float shifted = input - 1.0f;
                            return shifted * shifted * shifted * shifted * shifted + 1.0f;
                        }
                    });
        }
    }
}

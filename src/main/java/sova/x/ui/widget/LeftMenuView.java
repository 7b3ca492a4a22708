/*
 * Drawer menu that adds a collapsible profile header, a birthdays row, app and game sections and a
 * mini audio player to the items from BaseMenuView. Three sources feed it: a background birthday
 * lookup, the GamesMenuCache stream and the MenuAppsCache stream. Each result replaces a list
 * field and calls rebuildMenu, after which createMenuItems and createViewHolder turn those fields
 * into rows. setExpansion stores a 0..1 value in the shared expansion field, and every holder
 * reads that field whenever it is bound and whenever setExpansion walks the visible rows.
 * Attaching registers the player listener and the cache subscriptions again, and detaching
 * releases both.
 */
package sova.x.ui.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vk.core.drawable.TintedDrawable;
import com.vk.core.thread.ThreadPools;
import com.vk.imageloader.view.VKImageView;
import com.vk.menu.GamesMenuCache;
import com.vk.menu.MenuAppsCache;
import com.vk.menu.MenuFragment;
import com.vk.menu.MenuViewItem;
import com.vk.navigation.BaseNavigator;
import com.vk.profile.base.BaseProfileFragment;
import com.vk.webapp.helpers.EmbeddedAppLauncher;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.GameCardActivity;
import sova.x.GlobalText;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.ViewUtils;
import sova.x.audio.AudioFacade;
import sova.x.audio.player.PlaybackInfo;
import sova.x.audio.player.PlayerListener;
import sova.x.audio.player.PlayerState;
import sova.x.auth.AuthSession;
import sova.app.cache.Cache;
import sova.x.data.ApiApplication;
import sova.x.ui.PhotoStripView;
import sova.ui.holder.BaseHolder;
import sova.app.utils.ActivityUtils;
import sova.app.utils.L;

@SuppressLint("ViewConstructor")
public final class LeftMenuView extends BaseMenuView {
    /**
     * Set in onAttachedToWindow and cleared in onDetachedFromWindow, so it is null while no menu
     * is attached.
     */
    public static LeftMenuView instance;

    /**
     * Static, so the text outlives any single view. loadBirthdays writes it on the UI thread and
     * BirthdayHolder.bind reads it.
     */
    private static CharSequence birthdayText;

    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * constructor's context here.
     */
    private ViewGroup toolbarContainer = new FrameLayout(getContext());
    private View playerView = inflate(getContext(), R.layout.menu_audio_player, null);
    private ProgressBar playerProgress = (ProgressBar) playerView.findViewById(R.id.player_view_progress);
    /**
     * loadBirthdays replaces this list rather than changing it, and the photo strip's click
     * positions index into it.
     */
    private List<UserProfile> birthdayProfiles = new ArrayList<>();
    /**
     * Both lists are cleared and refilled in place by the cache consumers, and createMenuItems
     * reads them on each rebuild.
     */
    private List<ApiApplication> gameApps = new ArrayList<>();
    private List<ApiApplication> appList = new ArrayList<>();
    /**
     * Last state shown on the play button. It stays null until the first state that is not stopped
     * or idle, so the first update always sets the icon.
     */
    private PlayerState playerState = null;

    /**
     * Hides the player on STOPPED or IDLE. Any other state shows it, refreshes the progress
     * drawable and the texts, and swaps the button icon only when the state differs from
     * playerState.
     */
    private PlayerListener playerListener = new PlayerListener.EmptyPlayerListener(){
        @Override
        public final void onStateChanged(final PlayerState state, PlaybackInfo info){
            // Padding is recomputed only on the actual change to GONE, not on every repeated stop
            // event.
            if (state == PlayerState.STOPPED || state == PlayerState.IDLE) {
                if (playerView.getVisibility() != View.GONE) {
                    playerView.setVisibility(View.GONE);
                    updatePlayerPadding();
                }
            } else {
                // The progress drawable is picked by isArtistHidden(): drawer_player_progress when
                // the artist is hidden, drawer_player_progress_ad otherwise.
                if (playerProgress != null && info.isArtistHidden()) {
                    playerProgress.setProgressDrawable(ViewUtils.getDrawable(playerProgress.getContext(), R.drawable.drawer_player_progress));
                } else if (playerProgress != null) {
                    playerProgress.setProgressDrawable(ViewUtils.getDrawable(playerProgress.getContext(), R.drawable.drawer_player_progress_ad));
                }
                // Showing the player changes the list's bottom padding, which grows by 56dp, and
                // the top inset, so both are redone once at the moment it appears.
                if (playerView.getVisibility() != View.VISIBLE) {
                    playerView.setVisibility(View.VISIBLE);
                    updatePlayerPadding();
                    updateTopInset();
                }
                if(info.hasTrack()) {
                    TextView artist = (TextView) playerView.findViewById(R.id.player_view_artist);
                    TextView title = (TextView) playerView.findViewById(R.id.player_view_title);
                    // When the artist is hidden, null goes to ViewUtils.setText in place of the
                    // name.
                    String artistName = info.isArtistHidden() ? null : info.getArtist();
                    // Text is written only when it differs, so repeated updates for the same track
                    // leave the marquee-selected views untouched.
                    if (!artist.getText().equals(artistName)) {
                        ViewUtils.setText(artist, artistName, true);
                    }
                    if (!title.getText().equals(info.getTitle())) {
                        ViewUtils.setText(title, info.getTitle(), true);
                    }
                }
                // Shows the pause icon while PLAYING and the play icon for every other state,
                // tinted with leftmenu_icon.
                if (LeftMenuView.this.playerState != state || LeftMenuView.this.playerState == null) {
                    LeftMenuView.this.playerState = state;
                    ((ImageView) playerView.findViewById(R.id.player_view_button)).setImageDrawable(new TintedDrawable(getResources().getDrawable(state == PlayerState.PLAYING ? R.drawable.ic_menu_pause : R.drawable.ic_menu_play), getResources().getColor(R.color.leftmenu_icon)));
                    postInvalidate();
                }
            }
        }

        @Override
        public final void onTrackChanged(PlaybackInfo info) {
            playerProgress.setProgress(info.getProgress());
        }
    };

    /**
     * Runs from 0 to 1 and starts at 1. lastExpansion starts at -1, so a first setExpansion(0)
     * still counts as reaching 0 and rebuilds the menu.
     */
    private float expansion = 1;
    private float lastExpansion = -1;
    /**
     * topInset holds the latest system top inset. lastTopInset lets onApplyWindowInsets skip
     * relayout when the inset has not changed.
     */
    private int lastTopInset = 0;
    private int topInset;

    /**
     * An empty container tells onAttachedToWindow that the cache subscriptions were disposed and
     * must be made again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    
    /**
     * The context must be an Activity, because it is cast to Activity for isTaskRoot(), finish()
     * and runOnUiThread.
     */
    public LeftMenuView(Context context, @NonNull BaseNavigator navigator) {
        super(context, navigator, R.menu.left_menu);

        toolbarContainer.setBackgroundColor(getResources().getColor(R.color.drawer_bg_tablet));
        ImageView btn = new ImageView(getContext());
        btn.setScaleType(ImageView.ScaleType.CENTER);
        // Shows the menu icon when the activity is the task root and the back icon otherwise,
        // matching what onClick does.
        btn.setImageDrawable(new TintedDrawable(getResources().getDrawable(((Activity) getContext()).isTaskRoot() ? R.drawable.ic_ab_menu : R.drawable.ic_back_24), 0xffa4aab1));
        btn.setBackgroundResource(R.drawable.highlight);
        toolbarContainer.addView(btn, new FrameLayout.LayoutParams(me.brasavel.appkit.utils.Dimens.dp(56.0F), me.brasavel.appkit.utils.Dimens.dp(56.0F), Gravity.CENTER));
        // Sized 84x64dp at the top left. onApplyWindowInsets later adds the status bar height to
        // this height.
        toolbarContainer.setLayoutParams(new FrameLayout.LayoutParams(me.brasavel.appkit.utils.Dimens.dp(84.0F), me.brasavel.appkit.utils.Dimens.dp(64.0F), Gravity.TOP | Gravity.LEFT));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The task-root case casts the parent to SlidingPaneLayout to open the pane, so
                // this view must sit directly in one. Otherwise the activity is finished.
                if(((Activity) getContext()).isTaskRoot()) {
                    ((SlidingPaneLayout) getParent()).openPane();
                } else {
                    ((Activity) getContext()).finish();
                }
            }
        });

        loadBirthdays();

        // Subscribing here leaves disposables non-empty, so the first onAttachedToWindow does not
        // subscribe a second time.
        subscribeMenuCaches();
        MenuAppsCache appsCache = MenuAppsCache.INSTANCE;
        appsCache.loadApps();

        // The player stays hidden until the listener reports a live state, and the padding is set
        // for that hidden state.
        playerView.setVisibility(GONE);
        updatePlayerPadding();
        playerView.findViewById(R.id.player_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AudioFacade.togglePlayPause();
            }
        });
        playerView.findViewById(R.id.player_view_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AudioFacade.openPlayer(getContext());
            }
        });
        // TextView marquee only scrolls while the view is selected, so both labels are selected
        // once here.
        playerView.findViewById(R.id.player_view_title).setSelected(true);
        playerView.findViewById(R.id.player_view_artist).setSelected(true);
        playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        addView(playerView);
        // Added after playerView, so the toolbar is drawn above it.
        if (toolbarContainer != null)
            addView(toolbarContainer);

        // Fade in the toolbar background as the list scrolls past its top
        list.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy){
                // Example: if the first row's top is 10dp above the list, alpha is min(1,
                // 10/20)*255 = 127. A top at or below 0 gives 0, and any other first visible row
                // gives 255.
                int ch = 0;
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0) {
                    int top = list.getChildAt(0).getTop();
                    if (top < 0) {
                        ch = (int) (Math.min(1, (float) -top/me.brasavel.appkit.utils.Dimens.dp(20.0F))*255);
                    }
                } else {
                    ch = 255;
                }
                // The background is the ColorDrawable set in the constructor, so it is present
                // when this runs.
                toolbarContainer.getBackground().setAlpha(ch);
            }
        });

        // One-shot pre-draw hook. It removes itself first so it runs only on the first frame, and
        // then re-runs updateChildrenLayout each time a child is added to fragment_wrapper.
        getRootView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
            @Override
            public final boolean onPreDraw(){
                getRootView().getViewTreeObserver().removeOnPreDrawListener(this);
                updateChildrenLayout();
                ViewGroup wrap = ((ViewGroup) ActivityUtils.getActivity(getContext()).findViewById(R.id.fragment_wrapper));
                wrap.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener(){
                    @Override
                    public final void onChildViewAdded(View parent, View child){
                        L.e("vk", "onChildViewAdded " + child);
                        updateChildrenLayout();
                    }

                    // Removals are ignored, so only additions trigger updateChildrenLayout.
                    @Override
                    public final void onChildViewRemoved(View parent, View child){
                    }
                });
                // Returning true lets the first frame draw.
                return true;
            }
        });
    }

    /**
     * Reads the cache off the UI thread, builds the birthday text there, and hands the text and
     * profile list to the UI thread, which rebuilds the menu.
     */
    public final void loadBirthdays() {
        ThreadPools.asyncTaskExecutor.execute(new Runnable(){
            @Override
            public final void run(){
                final ArrayList<UserProfile> profiles = Cache.getFriendsByBirthday(System.currentTimeMillis());
                final List<UserProfile> found = new ArrayList<>();
                CharSequence text = null;
                // With no profiles, both the text and the found list stay empty (null and empty),
                // so the birthday row is dropped on rebuild.
                if (profiles.size() > 0) {
                    ArrayList<String> list = new ArrayList<>();
                    boolean today = false;
                    Date date = new Date(System.currentTimeMillis());
                    // Date.getMonth is zero-based, so 5 March gives "5.3.". The trailing dot keeps
                    // "1.1." from matching a bdate such as "1.10.1990".
                    String d = date.getDate() +"."+ (date.getMonth() + 1) +".";
                    // once a birthday today is found, later profiles are only taken if they are today as well
                    for (UserProfile p : profiles) {
                        if (p.bdate.startsWith(d)) today = true;
                        if (!today || p.bdate.startsWith(d)) {
                            // Each name is wrapped as "[id<uid>|<name>]" link markup before
                            // formatLinks processes the joined text.
                            list.add("[id"+ p.uid +"|"+ p.fullName +"]");
                            found.add(p);
                        }
                    }
                    text = GlobalText.formatLinks(getContext().getResources().getString(today ? R.string.birthday_today : R.string.birthday_tomorrow, TextUtils.join(", ", list)), 2);
                    // Text is still built for a tomorrow-only list, but found is emptied, so
                    // createMenuItems adds the birthday row only when some birthday is today.
                    if (!today) found.clear();
                }
                final CharSequence cs = text;
                ((Activity) getContext()).runOnUiThread(new Runnable(){
                    @Override
                    public final void run(){
                        // Both fields are written on the UI thread right before rebuildMenu, so
                        // holders never see a half-updated pair.
                        birthdayText = cs;
                        birthdayProfiles = found;
                        rebuildMenu();
                    }
                });
            }
        });
    }

    /**
     * Registers the player listener and resubscribes the caches only when a previous detach
     * emptied disposables.
     */
    @Override
    public final void onAttachedToWindow(){
        super.onAttachedToWindow();
        instance = this;
        AudioFacade.addListener(playerListener, true);
        if (disposables.size() == 0) {
            subscribeMenuCaches();
        }
    }

    /**
     * Each emission replaces the matching list and rebuilds the menu. The loadGames disposable is
     * kept with the subscriptions so that detach cancels it as well.
     */
    private void subscribeMenuCaches() {
        GamesMenuCache gamesCache = GamesMenuCache.INSTANCE;
        disposables.add(GamesMenuCache.INSTANCE.getGames().subscribe(new Consumer<List<ApiApplication>>() {
            @Override
            public final void accept(List<ApiApplication> games) throws Exception {
                gameApps.clear();
                gameApps.addAll(games);
                rebuildMenu();
            }
        }));
        disposables.add(gamesCache.loadGames());
        
        disposables.add(MenuAppsCache.INSTANCE.getAppsSubject().subscribe(new Consumer<List<ApiApplication>>() {
            @Override
            public final void accept(List<ApiApplication> games) throws Exception {
                appList.clear();
                appList.addAll(games);
                rebuildMenu();
            }
        }));
    }

    /**
     * Unregisters the player listener and disposes the subscriptions. CompositeDisposable.clear
     * leaves the container usable and empty, which is what triggers resubscription on the next
     * attach.
     */
    @Override
    public final void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        instance = null;
        AudioFacade.removeListener(playerListener);
        disposables.clear();
    }

    /**
     * Animates between 0 and 1. Only crossing into or out of exactly 0 rebuilds the menu. Example
     * at 0: the avatar scales to 0.556 and drops 84dp, the list rises 28dp, and titles are hidden.
     * Does nothing until the header exists.
     */
    public final void setExpansion(float f){
        if (header != null) {
            list.setOverScrollMode(f == 0 ? OVER_SCROLL_NEVER : OVER_SCROLL_ALWAYS);
            expansion = f;
            if ((expansion == 0 && lastExpansion != 0) || (expansion != 0 && lastExpansion == 0))
                rebuildMenu();

            float avatarScale = 0.5555555f + 0.44444448f * f;
            header.avatar.setScaleX(avatarScale);
            header.avatar.setScaleY(avatarScale);
            header.avatar.setTranslationY(me.brasavel.appkit.utils.Dimens.dp(84.0F) * (1 - f));
            float listTranslate = me.brasavel.appkit.utils.Dimens.dp(-28.0F) * (1 - f);
            list.setTranslationY(listTranslate);

            // Title alpha is 0 up to f = 0.5 and then rises linearly, for example f = 0.75 gives
            // 0.5. Toolbar alpha is 1 at f = 0 and reaches 0 at f = 0.2.
            float titleAlpha = Math.max(0, f - .5f) / .5f;
            header.title.setAlpha(titleAlpha);
            header.subtitle.setAlpha(titleAlpha);
            float toolbarAlpha = 1 - Math.min(1, f / .2f);
            toolbarContainer.setAlpha(toolbarAlpha);
            updatePlayerPadding();

            // Drawable levels run from 0 to 10000, so f = 0.25 sets level 7500. The progress bar's
            // scaleX goes from 0.2917 at 0 to 1 at 1.
            list.getSelector().setLevel((int) (10000 * (1 - f)));
            playerProgress.setScaleX(0.2917f + f * 0.7083f);

            // Only rows that are currently laid out are updated here. Rows that scroll in later
            // get the same values from their bind methods.
            for (int i1 = 0; i1 < list.getChildCount(); i1++) {
                View v = list.getChildAt(i1);
                UsableRecyclerView.ViewHolder holder = list.getChildHolder(v);
                if (holder instanceof MenuItemHolder) {
                    ((MenuItemHolder) holder).updateAlpha();
                } else if (holder instanceof SectionHolder) {
                    ((SectionHolder) holder).updateColor();
                } else if (holder instanceof BirthdayHolder) {
                    ((BirthdayHolder) holder).updateLayout();
                } else if (holder instanceof AppItemHolder) {
                    ((AppItemHolder) holder).updateAlpha();
                }
            }

            lastExpansion = expansion;
        }
    }

    /**
     * Bottom padding keeps the last rows clear of the player. It is 56dp, minus 28dp when
     * collapsed and plus 56dp while the player shows, so collapsed with the player gives 84dp. It
     * is applied only when the value changes.
     */
    private void updatePlayerPadding() {
        int padding = me.brasavel.appkit.utils.Dimens.dp(56.0F);
        if (expansion == 0) {
            padding += me.brasavel.appkit.utils.Dimens.dp(-28.0F);
        }
        if (playerView.getVisibility() == View.VISIBLE) {
            padding += me.brasavel.appkit.utils.Dimens.dp(56.0F);
        }
        if (list.getPaddingBottom() != padding) {
            list.setPadding(0, 0, 0, padding);
        }
    }

    /**
     * On a new top inset, the toolbar grows by that inset and is padded down by it, and the player
     * is shifted up by the same amount. Only the bottom inset is passed on to super, with top,
     * left and right zeroed.
     */
    @Override
    @TargetApi(21)
    public final WindowInsets onApplyWindowInsets(WindowInsets inst){
        topInset = inst.getSystemWindowInsetTop();
        if (topInset != lastTopInset) {
            if (toolbarContainer != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toolbarContainer.getLayoutParams();
                lp.height = me.brasavel.appkit.utils.Dimens.dp(64.0F) + topInset;
                toolbarContainer.setLayoutParams(lp);
                toolbarContainer.setPadding(0, topInset, 0, 0);
                playerView.setTranslationY(-topInset);
            }
            updateTopInset();
            lastTopInset = topInset;
        }
        return super.onApplyWindowInsets(inst.replaceSystemWindowInsets(0, 0, 0, inst.getSystemWindowInsetBottom()));
    }

    /**
     * Appends to the base items, in this order: a divider and birthday row when today's list is
     * non-empty, the apps section when the session enables it and appList has entries, and the
     * games section when gameApps has entries.
     */
    @Override
    protected final List<MenuViewItem> createMenuItems(){
        List<MenuViewItem> items = super.createMenuItems();

        if (birthdayProfiles != null && birthdayProfiles.size() > 0) {
            items.add(new MenuViewItem(R.id.left_menu_item_type_divider, R.id.left_menu_id_divider, null));
            items.add(new MenuViewItem(R.id.left_menu_item_type_birthday, R.id.left_menu_id_birthday, null));
        }

        if (AuthSession.getCurrent().isMenuAppsEnabled() && appList != null && !appList.isEmpty()) {
            // The Integer in each section Pair is the level that SectionHolder uses for its
            // collapse offset. Level 0 means no vertical shift.
            Pair<String,Integer> data = new Pair<>(getContext().getResources().getString(R.string.menu_apps), 0);
            items.add(new MenuViewItem(R.id.left_menu_item_type_section, R.id.left_menu_id_app_section, data));
            for (ApiApplication app : appList) {
                items.add(new MenuViewItem(R.id.left_menu_item_type_apps, app.id, app));
            }
        }
        if (gameApps != null && !gameApps.isEmpty()) {
            Pair<String,Integer> data = new Pair<>(getContext().getResources().getString(R.string.games), 0);
            items.add(new MenuViewItem(R.id.left_menu_item_type_section, R.id.left_menu_id_game_section, data));
            for (ApiApplication app : gameApps) {
                items.add(new MenuViewItem(R.id.left_menu_item_type_game, app.id, app));
            }
        }

        return items;
    }

    /**
     * Game rows get AppItemHolder, which opens a game card, while app rows get AppMenuItemHolder,
     * which launches the embedded app. Unknown types fall back to the base class.
     */
    @Override
    protected final BaseHolder createViewHolder(ViewGroup root, int i1){
        switch (i1) {
            case R.id.left_menu_item_type_item: return new MenuItemHolder(root);
            case R.id.left_menu_item_type_header: return new ProfileHolder(root);
            case R.id.left_menu_item_type_section: return new SectionHolder(root);
            case R.id.left_menu_item_type_divider: return new DividerHolder(root);
            case R.id.left_menu_item_type_birthday: return new BirthdayHolder(root);
            case R.id.left_menu_item_type_game: return new AppItemHolder(root);
            case R.id.left_menu_item_type_apps: return new AppMenuItemHolder(root);
            default: return super.createViewHolder(root, i1);
        }
    }

    /**
     * Standard menu row whose counter, title and background follow the shared expansion value.
     */
    protected final class MenuItemHolder extends BaseMenuItemHolder {
        MenuItemHolder(ViewGroup root) {
            super(root, R.layout.left_menu_item);
        }

        @Override
        public final void bind(MenuItem item) {
            super.bind(item);
            updateAlpha();
        }

        /**
         * Counter alpha is 1 at expansion 0 and 0 from 0.2 up. Title alpha is 0 up to 0.3, 0.5 at
         * 0.65 and 1 at 1. The background level mirrors setExpansion's selector level.
         */
        final void updateAlpha() {
            float countersAlpha = 1 - Math.min(1, expansion / .2f);
            float titleAlpha = Math.max(0, expansion - .3f) / .7f;
            counter.setAlpha(countersAlpha);
            title.setAlpha(titleAlpha);

            if (itemView.getBackground() != null)
                itemView.getBackground().setLevel((int) (10000 * (1 - expansion)));
        }
    }

    /**
     * Header row. The status bar spacer takes topInset as read at bind time. A click calls
     * navigateTo with false and a long click with true.
     */
    private final class ProfileHolder extends BaseProfileHolder {
        ProfileHolder(ViewGroup root) {
            super(root, R.layout.left_menu_item_me);
        }

        @Override
        public final void bind(Void entry) {
            statusBarSpacer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topInset));
            super.bind(entry);
        }

        @Override
        public final void onClick() {
            MenuFragment.navigateTo(navigator, R.id.menu_profile, false);
        }

        @Override
        public final boolean onLongClick() {
            MenuFragment.navigateTo(navigator, R.id.menu_profile, true);
            return true;
        }
    }

    /**
     * Section title whose text alpha and vertical offset follow expansion, using the level taken
     * from the bound Pair.
     */
    private final class SectionHolder extends BaseHolder<Pair<String,Integer>> {
        int level;

        @Override
        public final void bind(Pair<String,Integer> data) {
            ((TextView) itemView).setText(data.first);
            level = data.second;
            updateColor();
        }

        SectionHolder(ViewGroup root) {
            super(R.layout.list_menu_section_header, root.getContext());
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, me.brasavel.appkit.utils.Dimens.dp(56.0F)));
        }

        /**
         * Keeps the RGB of the current color and replaces the alpha byte with 255*expansion, so
         * the title fades with the menu. The offset is -40dp*level*(1 - expansion).
         */
        final void updateColor() {
            TextView v = (TextView) itemView;
            v.setTextColor(v.getCurrentTextColor() & 0xffffff | ((int) (255 * expansion)) << 24);
            itemView.setTranslationY(-me.brasavel.appkit.utils.Dimens.dp(40 * level) * (1 - expansion));
        }
    }

    /**
     * Fixed 16dp spacer drawn with left_divider. It has no data to bind.
     */
    private final class DividerHolder extends BaseHolder<Void> {
        DividerHolder(ViewGroup root) {
            super(new View(root.getContext()));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, me.brasavel.appkit.utils.Dimens.dp(16.0F)));
            itemView.setBackgroundResource(R.drawable.left_divider);
        }

        @Override
        public final void bind(Void s) {
        }
    }

    /**
     * Birthday row with a photo strip of today's profiles. A tap on a photo opens that profile,
     * and a tap on the row opens the birthdays screen.
     */
    private final class BirthdayHolder extends BaseHolder<Void> implements UsableRecyclerView.Clickable, UsableRecyclerView.LongClickable {
        private ImageView icon;
        private TextView text, counter, counter2;
        private PhotoStripView photoStrip;
        
        BirthdayHolder(ViewGroup root) {
            super(R.layout.left_menu_item_birthdays, root.getContext());
            icon = (ImageView) findView(R.id.leftmenu_icon);
            icon.setImageDrawable(new TintedDrawable(getResources2().getDrawable(R.drawable.ic_menu_birthdays), getResources2().getColorStateList(R.color.leftmenu_icon)));
            text = (TextView) findView(R.id.leftmenu_text);
            counter = (TextView) findView(R.id.leftmenu_counter);
            counter2 = (TextView) findView(R.id.leftmenu_counter2);
            photoStrip = (PhotoStripView) findView(R.id.leftmenu_photo_strip);
            photoStrip.setPadding(me.brasavel.appkit.utils.Dimens.dp(6.0F));
            photoStrip.setListener(new PhotoStripView.OnItemClickListener() {
                @Override
                public final void onItemClick(int position) {
                    // The position indexes birthdayProfiles, which bind also uses to set the
                    // strip's count.
                    new BaseProfileFragment.ProfileArgs(birthdayProfiles.get(position).uid).open(LeftMenuView.this.getContext());
                }
            });
        }

        @Override
        public final void onClick(){
            MenuFragment.navigateTo(navigator, R.id.menu_birthdays, false);
        }
        
        @Override
        public final boolean onLongClick(){
            MenuFragment.navigateTo(navigator, R.id.menu_birthdays, true);
            return true;
        }

        /**
         * Slides the icon and strip left and shrinks the strip as the menu collapses. Strip items
         * 2 and 3 fade in above expansion 0.5, for example 0.75 gives alpha 127. counter2 shows
         * only below 0.2.
         */
        final void updateLayout(){
            icon.setTranslationX(me.brasavel.appkit.utils.Dimens.dp(-24.0F) * (1 - expansion));
            photoStrip.setTranslationX(me.brasavel.appkit.utils.Dimens.dp(-52.0F) * (1 - expansion));
            photoStrip.setScaleX(0.7f + 0.3f * expansion);
            photoStrip.setScaleY(0.7f + 0.3f * expansion);
            photoStrip.setOverlapOffset(0.5f + 0.5f * expansion);
            int itemAlpha = (int) (Math.max(0, expansion - 0.5f) / 0.5f * 255);
            photoStrip.setItemAlpha(2, itemAlpha);
            photoStrip.setItemAlpha(3, itemAlpha);
            float counter2Alpha = 1 - Math.min(1, expansion / 0.2f);
            counter2.setAlpha(counter2Alpha);
        }
        
        /**
         * Example: 3 profiles show "+1" in counter2 and hide counter. 5 profiles show "+3" in
         * counter2 and "+2" in counter.
         */
        @Override
        public final void bind(Void entry){
            photoStrip.setCount(birthdayProfiles.size());
            for (int i1 = 0; i1 < birthdayProfiles.size(); i1++) {
                photoStrip.setPhotoUrl(i1, birthdayProfiles.get(i1).photo);
            }
            if (text != null) text.setText(birthdayText);
            if (birthdayProfiles.size() > 2) {
                counter2.setVisibility(View.VISIBLE);
                counter2.setText("+"+(birthdayProfiles.size() - 2));
            } else {
                counter2.setVisibility(View.GONE);
            }
            if (birthdayProfiles.size() > 4) {
                counter.setVisibility(View.VISIBLE);
                counter.setText("+"+(birthdayProfiles.size() - 3));
            } else {
                counter.setVisibility(View.GONE);
            }
            updateLayout();
        }
    }

    /**
     * Row with an icon and title for an ApiApplication. Its title follows the same alpha curve as
     * MenuItemHolder.
     */
    private class AppItemHolder extends BaseHolder<ApiApplication> implements UsableRecyclerView.Clickable, UsableRecyclerView.LongClickable {
        private VKImageView photo;
        private TextView title;

        AppItemHolder(ViewGroup root) {
            super(R.layout.left_menu_item2, root.getContext());
            findView(R.id.flist_item_online).setVisibility(View.GONE);
            photo = (VKImageView) findView(R.id.flist_item_photo);
            title = (TextView) findView(R.id.flist_item_text);
        }

        @Override
        public void bind(ApiApplication app) {
            title.setText(app.title);
            // Loads the photo size closest to 200 in width.
            photo.load(app.photo.findClosestByWidth(200).getUrl());
        }

        final void updateAlpha() {
            float titleAlpha = Math.max(0, expansion - .3f) / .7f;
            title.setAlpha(titleAlpha);
        }

        @Override
        public void onClick() {
            // Opens the game card for the bound item; onLongClick() does the same and returns true.
            GameCardActivity.open(LeftMenuView.this.getContext(), "menu", "menu", item);
        }

        @Override
        public boolean onLongClick() {
            GameCardActivity.open(LeftMenuView.this.getContext(), "menu", "menu", item);
            return true;
        }
    }

    /**
     * App row that launches the embedded app through EmbeddedAppLauncher instead of opening the
     * game card.
     */
    private final class AppMenuItemHolder extends AppItemHolder {
        private ApiApplication application;

        AppMenuItemHolder(ViewGroup root) {
            super(root);
        }

        @Override
        public final void bind(ApiApplication app) {
            super.bind(app);
            // Kept so onClick() and onLongClick() can open the bound app; both do nothing before the first bind.
            this.application = app;
        }

        @Override
        public final void onClick() {
            if (application != null) EmbeddedAppLauncher.openEmbeddedApp(application, itemView.getContext());
        }

        @Override
        public final boolean onLongClick() {
            if (application != null) EmbeddedAppLauncher.openEmbeddedApp(application, itemView.getContext());
            return true;
        }
    }

}

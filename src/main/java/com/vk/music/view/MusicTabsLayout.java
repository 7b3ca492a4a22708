/*
 * Builds the two-tab music screen: a search bar in the app bar, a TabLayout and a ViewPager. Page
 * 0 is a MusicView over the model's audio tab, and page 1 is an AudioPageView over its playlist
 * tab. Selecting a tab moves the pager and stores the mode in MusicTabsModel, and the initial page
 * comes from the model's mode through toPageIndex. Each page can start a pick-mode
 * PlaylistsFragment through the activity's LifecycleHandler, under ResultHandler's id, with its
 * own request code. ResultHandler uses code 10 to add the current track to the chosen playlist. It
 * uses code 66610 to play the current track from that playlist.
 */
package com.vk.music.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.vk.core.ui.Font;
import com.vk.core.util.MusicResources;
import com.vk.core.util.Screen;
import com.vk.core.widget.LifecycleHandler;
import com.vk.core.widget.LifecycleListener;
import com.vk.music.dto.Playlist;
import com.vk.music.fragment.PlaylistsFragment;
import com.vk.music.fragment.SearchFragment;
import com.vk.music.model.MusicTabsModel;
import com.vk.navigation.NavigatorProvider;

import sova.x.R;
import sova.x.audio.MusicTrack;
import sova.app.utils.ActivityUtils;

@SuppressLint("ViewConstructor")
public final class MusicTabsLayout extends CoordinatorLayout {

    final MusicTabsModel model;
    final Activity activity;
    final LayoutInflater inflater;
    /**
     * Registered with the LifecycleHandler; its id routes both picker results back to this layout.
     */
    final ResultHandler resultHandler;
    final LifecycleHandler lifecycle;

    AppBarLayout appBar;
    TabLayout tabLayout;
    ViewPager pager;
    MusicView playlistsView;
    AudioPageView tracksView;
    TextView searchInput;
    ImageView searchLeftButton;

    public MusicTabsLayout(Context context, MusicTabsModel model) {
        super(context);

        this.activity = ActivityUtils.from(context);
        this.model = model;
        this.inflater = LayoutInflater.from(activity);
        this.resultHandler = new ResultHandler();
        this.lifecycle = LifecycleHandler.get(activity);
        // Registration comes before either page can start a picker under resultHandler's id.
        this.lifecycle.addListener(resultHandler);

        inflater.inflate(R.layout.music_user_music1, this);
        appBar = (AppBarLayout) findViewById(R.id.appbar);

        final View searchContainer = findViewById(R.id.search_container);
        ViewCompat.setElevation(searchContainer, MusicResources.getMusicSearchBarElevation(R.dimen.music_search_bar_elevation));
        searchInput = (TextView) searchContainer.findViewById(R.id.search_input);
        // The field is not typed into here; a tap opens SearchFragment instead.
        searchInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new SearchFragment.Builder().open(activity);
            }
        });
        searchLeftButton = (ImageView) searchContainer.findViewById(R.id.search_left_btn);
        // Tablets hide the button; a task-root activity gets a menu button; any other activity
        // gets a back button that finishes it.
        if (Screen.isTablet(getContext())) {
            searchLeftButton.setVisibility(View.GONE);
        } else if(activity.isTaskRoot()) {
            searchLeftButton.setImageResource(R.drawable.ic_ab_menu);
            searchLeftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the menu only when the activity provides a navigator; otherwise the
                    // tap does nothing.
                    if(activity instanceof NavigatorProvider) {
                        ((NavigatorProvider) activity).getNavigator().openMenu();
                    }
                }
            });
        } else {
            searchLeftButton.setImageResource(R.drawable.ic_back_24);
            searchLeftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs are added in pager order, so tab position 0 and 1 match pager positions 0 and 1.
        tabLayout.addTab(createTab(R.string.music_main_tab_text1));
        tabLayout.addTab(createTab(R.string.music_main_tab_text2));

        pager = (ViewPager) findViewById(R.id.pager);
        // Pager swipes update the tab, and the superclass of this tab listener moves the pager;
        // the override also stores the mode.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager) {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                // Any position other than 1 is stored as mode 0.
                model.setMode(toPageIndex(tab.getPosition()));
            }
        });

        // holder for playlists pager

        final View emptyPlaceholder = inflater.inflate(R.layout.music_empty_placeholder, null);
        final TextView emptyText = (TextView) emptyPlaceholder.findViewById(R.id.btn_empty);
        // The empty-state button switches the pager to page 1, the AudioPageView.
        emptyText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(toPageIndex(1));
            }
        });

        // Shown at pager position 0, with the placeholder view for its empty state.
        playlistsView = new MusicView(context, model.getAudioTab(), emptyPlaceholder);
        playlistsView.setHost(new MusicView.HostListener() {

            @Override
            public void onHostAction() {
                final PlaylistsFragment.Builder builder;
                builder = new PlaylistsFragment.Builder().setPickMode(true);
                // Code 10 makes ResultHandler pass the chosen playlist to playlistsView.
                lifecycle.startActivityForResult(resultHandler.getId(), builder.createIntent(activity), 10);
            }
        });

        tracksView = new AudioPageView(context, model.getPlaylistTab());
        tracksView.setHost(new AudioPageView.Host() {

            @Override
            public void onHostAction() {
                final PlaylistsFragment.Builder builder;
                builder = new PlaylistsFragment.Builder().setPickMode(true);
                // Code 66610 makes ResultHandler play the current track from the chosen playlist.
                lifecycle.startActivityForResult(resultHandler.getId(), builder.createIntent(activity), 66610);
            }
        });

        pager.setAdapter(new MusicPagerAdapter());

        // The model's mode picks the first page; mode 1 gives page 1, and any other value, such as
        // 2, gives page 0.
        final int modeIndex = toPageIndex(model.getMode());

        final TabLayout.Tab tab = tabLayout.getTabAt(modeIndex);
        if (tab != null) {
            tab.select();
        }

        pager.setCurrentItem(modeIndex);
    }

    /**
     * Builds each tab as a custom TextView; for example, a DENSITY_XHIGH screen is none of the
     * three listed densities and gets 20 dip text.
     */
    private TabLayout.Tab createTab(@StringRes int title) {
        final TextView tv = new TextView(getContext());
        tv.setTypeface(Font.Medium.getTypeface());
        tv.setTextColor(MusicResources.getMusicTabTextColors(R.color.music_tab_text));
        tv.setIncludeFontPadding(false);
        tv.setGravity(Gravity.CENTER);
        tv.setAllCaps(false);
        // smaller text on low, medium and high density screens
        final int densityDpi = getResources().getDisplayMetrics().densityDpi;
        if (densityDpi != DisplayMetrics.DENSITY_LOW && densityDpi != DisplayMetrics.DENSITY_MEDIUM
                && densityDpi != DisplayMetrics.DENSITY_HIGH) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        } else {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
        tv.setText(title);

        return tabLayout.newTab().setCustomView(tv);
    }

    /**
     * Maps 1 to 1 and every other value, such as -1 or 7, to 0.
     */
    private static int toPageIndex(int index) {
        switch (index) {
            case 1:
                return 1;
            case 0:
            default:
                return 0;
        }
    }

    // region INNER TYPES

    final class MusicPagerAdapter extends PagerAdapter {

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            final ViewAnimator view;

            switch (position) {
                case 0:
                    view = playlistsView;
                    break;
                case 1:
                default:
                    view = tracksView;
                    break;
            }

            // destroyItem removes the same instance, so it has no parent when the pager
            // instantiates that position again.
            container.addView(view);
            return view;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity, since each object returned is the page view itself.
            return view == object;
        }

        @Override
        public final int getCount() {
            return 2;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }
    }

    final class ResultHandler extends LifecycleListener {

        /**
         * Acts only on RESULT_OK with a non-null intent; the playlist comes from the "result"
         * extra.
         */
        @Override
        public final void onActivityResult(@NonNull String intentId, int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(intentId, requestCode, resultCode, data);

            switch (resultCode) {
                case Activity.RESULT_OK:
                    switch (requestCode) {
                        case 10:
                            if (data != null) {
                                playlistsView.addCurrentTrackToPlaylist((Playlist) data.getParcelableExtra("result"));
                            }
                            break;
                        case 66610:
                            if (data != null) {
                                final AudioPageView view = tracksView;
                                final Playlist playlist = (Playlist) data.getParcelableExtra("result");
                                if (playlist != null) {
                                    // Nothing plays when the playlist is null or the player has no
                                    // current track.
                                    final MusicTrack track = view.model.getPlayer().getCurrentTrack();
                                    if (track != null) {
                                        view.model.getPlayer().playFromPlaylist(track, playlist);
                                    }
                                }
                            }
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

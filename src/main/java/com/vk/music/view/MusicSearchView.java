/*
 * Runs a music search screen that switches between two states stored in the model's mode: mode 0
 * shows a suggestions overlay with the keyboard up, and mode 1 shows two pager tabs holding
 * section views. The constructor inflates the layout and wires the search field, the voice/clear
 * button, the back button and the tabs, then enters whatever mode the model already holds. Speech
 * recognition and playlist picker results return through a ResultHandler registered with a
 * LifecycleHandler and are told apart by request codes 10, 11 and 12. The same handler saves the
 * trimmed query when the activity pauses, so query, mode and tab can all be restored from the
 * model.
 */
package com.vk.music.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.core.extensions.ViewExtKt;
import com.vk.core.ui.Font;
import com.vk.core.util.KeyboardUtils;
import com.vk.core.util.MusicResources;
import com.vk.core.util.Screen;
import com.vk.core.util.ToastUtils;
import com.vk.core.widget.LifecycleHandler;
import com.vk.core.widget.LifecycleListener;
import com.vk.music.dto.Playlist;
import com.vk.music.fragment.PlaylistsFragment;
import com.vk.music.model.SearchModel;

import java.util.List;

import sova.x.EmptyStateTextWatcher;
import sova.x.R;
import sova.app.utils.ActivityUtils;
import sova.app.utils.VoiceSearchUtils;

@SuppressLint("ViewConstructor")
public final class MusicSearchView extends CoordinatorLayout {
    /**
     * Bottom margin given to the search bar while suggestions are shown; showTabs sets it back to
     * 0.
     */
    private static final int SCROLL_OFFSET = Screen.dp(4);

    /**
     * Holds the query, the mode (0 suggestions, 1 tabs), the selected tab and the sub-models for
     * suggestions and both sections; the constructor reads it to restore the screen.
     */
    final SearchModel model;

    final Activity activity;
    final LayoutInflater inflater;

    /**
     * Gets activity results and pause events for this view; its id goes with every
     * startActivityForResult call so replies are routed back to it.
     */
    final ResultHandler resultHandler;
    final LifecycleHandler lifecycleHandler;

    AppBarLayout appBar;
    ViewGroup searchContainer;
    ImageView voiceButton;
    EditText searchInput;
    TabLayout tabs;
    ViewPager pager;

    /**
     * Takes focus in showTabs so the search field loses it, which lets the field's focus listener
     * fire again on the next tap.
     */
    View focusEater;

    /**
     * Created lazily on the first showResults call, then only hidden and shown again.
     */
    MusicSearchHintsView results;

    /**
     * Each stays null when the model has no matching sub-model; see ensureOwnPlaylists and
     * ensureAlbums.
     */
    MusicSectionView ownPlaylistsView;
    MusicSectionView albumsView;

    @SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
    public MusicSearchView(Context context, SearchModel model) {
        super(context);
        this.activity = ActivityUtils.getActivity(context);
        this.model = model;
        inflater = LayoutInflater.from(context);
        resultHandler = new ResultHandler();
        lifecycleHandler = LifecycleHandler.forActivity(activity);
        // Must be registered before any startActivityForResult that passes resultHandler.getId().
        lifecycleHandler.addListener(resultHandler);

        inflater.inflate(R.layout.music_search, this);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        searchContainer = (ViewGroup) findViewById(R.id.search_container);
        ViewCompat.setElevation(searchContainer, MusicResources.getMusicSearchBarElevation(R.dimen.music_search_bar_elevation));
        voiceButton = (ImageView) searchContainer.findViewById(R.id.right_btn);
        // The same button serves as mic and clear button; the text watcher below updates its
        // visibility and icon as the text changes.
        voiceButton.setVisibility(VoiceSearchUtils.isAvailable() ? VISIBLE : GONE);
        voiceButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // In mode 0 it clears existing text or, when there is none, starts voice input; in
                // mode 1 it clears the text and returns to suggestions.
                if (model.getMode() == 0) {
                    // isGraphic needs at least one printable non-space character, so a field
                    // holding only "  " starts voice input instead of clearing.
                    if (TextUtils.isGraphic(searchInput.getText())) {
                        searchInput.setText(null);
                    } else {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
                        try {
                            // Request code 10 routes the reply to the speech branch of
                            // ResultHandler.onActivityResult; a device with no recognizer gets a
                            // toast instead.
                            lifecycleHandler.startActivityForResult(resultHandler.getId(), intent, 10);
                        } catch (ActivityNotFoundException e) {
                            ToastUtils.showToast(R.string.voice_search_unavailable);
                        }
                    }
                } else if (model.getMode() == 1) {
                    searchInput.setText(null);
                    showResults();
                }
            }
        });
        searchInput = (EditText) searchContainer.findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new EmptyStateTextWatcher() {
            public void onEmptyStateChanged(boolean empty) {
                // Empty field: the mic is visible only when voice search is available. Non-empty
                // field: always visible as a close icon. For example, with voice unavailable,
                // typing "a" shows the close icon and erasing it hides the button.
                voiceButton.setVisibility(VoiceSearchUtils.isAvailable() || !empty
                        ? VISIBLE
                        : GONE);
                voiceButton.setImageResource(empty
                        ? R.drawable.ic_voice_24
                        : R.drawable.picker_ic_close_24);
            }
        });
        searchInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Tapping the field while the tabs are shown returns to suggestions.
                if (hasFocus && model.getMode() != 0) {
                    showResults();
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action commits the query and switches to tabs; returning
                // true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    showTabs();
                    return true;
                }
                return false;
            }
        });
        // Set after the listeners are attached, so they also see the restored query.
        searchInput.setText(model.getQuery());
        searchContainer.findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                activity.finish();
            }
        });
        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addTab(createTab(R.string.music_search_tab_text1));
        tabs.addTab(createTab(R.string.music_search_tab_text2));
        pager = (ViewPager) findViewById(R.id.pager);
        // These two listeners keep pager and tabs in sync both ways; selecting a tab also stores
        // it in the model, with every position other than 1 mapped to 0.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                model.setTab(tab.getPosition() == 1 ? 1 : 0);
            }
        });

        focusEater = findViewById(R.id.focus_eater);
        // Built before the pager exists; TabsAdapter calls the same methods later, and they do
        // nothing once a view exists or when the model has no sub-model.
        ensureOwnPlaylists();
        ensureAlbums();
        // Re-enters the mode kept in the model, for example after the view is recreated.
        if (model.getMode() == 0) {
            showResults();
        } else {
            showTabs();
        }
    }

    /**
     * Enters mode 0: adds or re-shows the suggestions overlay, pins the search bar, hides tabs and
     * pager, and gives the field focus and the keyboard.
     */
    private void showResults() {
        model.setMode(0);
        if (results == null) {
            results = new MusicSearchHintsView(activity, model.getSuggestionsModel());
            results.setListener(new MusicSearchHintsView.SearchListener() {
                @Override
                public void onQuerySubmitted() {
                    showTabs();
                }
            });
            CoordinatorLayout.LayoutParams params = generateDefaultLayoutParams();
            //noinspection deprecation
            params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            addView(results, params);
        } else {
            results.setVisibility(VISIBLE);
        }
        results.attachSearchField(searchInput);
        //noinspection ResourceType
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) searchContainer.getLayoutParams();
        // Clearing SCROLL_FLAG_SCROLL keeps the search bar from scrolling away over suggestions;
        // requestLayout applies the changed params.
        layoutParams.setScrollFlags(layoutParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        searchContainer.requestLayout();
        ViewExtKt.setBottomMargin(searchContainer, SCROLL_OFFSET);
        tabs.setVisibility(GONE);
        pager.setVisibility(GONE);
        searchInput.requestFocus();
        KeyboardUtils.showKeyboard(searchInput);
    }

    /**
     * Enters mode 1: hides the suggestions, lets the search bar scroll away again, saves the
     * query, shows the tabs and drops focus and the keyboard.
     */
    private void showTabs() {
        model.setMode(1);
        if (results != null) {
            results.setVisibility(GONE);
            // detach the search field from the suggestions view
            if (results.searchField != null) {
                results.searchField.removeTextChangedListener(results.textWatcher);
                results.searchField = null;
            }
        }
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) searchContainer.getLayoutParams();
        layoutParams.setScrollFlags(layoutParams.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        searchContainer.requestLayout();
        // Saved untrimmed here; onActivityPaused saves a trimmed copy.
        model.setQuery(searchInput.getText().toString());
        tabs.setVisibility(VISIBLE);
        pager.setVisibility(VISIBLE);
        // The adapter is created only on the first switch to tabs, so pages are built on first
        // use.
        if (pager.getAdapter() == null) {
            pager.setAdapter(new TabsAdapter());
        }
        // Both the tab and the pager are moved; tab.select also runs the tab listener, which
        // writes the same tab back to the model.
        int position = model.getTab() == 1 ? 1 : 0;
        TabLayout.Tab tab = tabs.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
        pager.setCurrentItem(position);
        ViewExtKt.setBottomMargin(searchContainer, 0);
        // Moving focus off the field is what lets the next tap on it fire the focus listener and
        // reopen suggestions.
        focusEater.requestFocus();
        KeyboardUtils.hideKeyboard((Context) activity);
    }

    @NonNull
    private TabLayout.Tab createTab(@StringRes int title) {
        TextView tab = new TextView(getContext());
        tab.setTypeface(Font.Medium.getTypeface());
        tab.setTextColor(MusicResources.getMusicTabTextColors(R.color.music_tab_text));
        tab.setIncludeFontPadding(false);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        tab.setText(title);
        tab.setAllCaps(true);
        return tabs.newTab().setCustomView(tab);
    }

    /**
     * Its playlist picker uses request code 11, so ResultHandler adds the current track through
     * ownPlaylistsView.
     */
    private void ensureOwnPlaylists() {
        if (ownPlaylistsView == null && model.getOwnPlaylistsModel() != null) {
            ownPlaylistsView = new MusicSectionView(getContext(), model.getOwnPlaylistsModel());
            ownPlaylistsView.setHost(new MusicSectionView.HostListener() {
                public void openPlaylistPicker() {
                    lifecycleHandler.startActivityForResult(resultHandler.getId(),
                            new PlaylistsFragment.Builder()
                                    .setPickMode(true)
                                    .createIntent(activity),
                            11);
                }
            });
        }
    }

    /**
     * Same as ensureOwnPlaylists but for albums, with request code 12.
     */
    private void ensureAlbums() {
        if (albumsView == null && model.getAlbumsModel() != null) {
            albumsView = new MusicSectionView(getContext(), model.getAlbumsModel());
            albumsView.setHost(new MusicSectionView.HostListener() {
                public void openPlaylistPicker() {
                    lifecycleHandler.startActivityForResult(resultHandler.getId(),
                            new PlaylistsFragment.Builder()
                                    .setPickMode(true)
                                    .createIntent(activity),
                            12);
                }
            });
        }
    }

    private final class ResultHandler extends LifecycleListener {

        @Override
        public void onActivityResult(@NonNull String key, int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(key, requestCode, resultCode, data);
            // Cancelled or failed results are ignored for all three request codes.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            switch(requestCode) {
                case 10: {
                    if (data == null) {
                        return;
                    }
                    List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (matches == null || matches.isEmpty()) {
                        return;
                    }
                    // Only the first recognizer hypothesis is used; the cursor goes to its end,
                    // and the screen stays in the suggestions state.
                    String query = matches.get(0);
                    searchInput.setText(query);
                    searchInput.setSelection(query.length());
                } return;
                case 11: {
                    if (data == null) {
                        return;
                    }
                    // The picked playlist comes in the "result" extra; addCurrentTrackTo ignores a
                    // null playlist.
                    ownPlaylistsView.addCurrentTrackTo((Playlist) data.getParcelableExtra("result"));
                } return;
                case 12: {
                    if (data == null) {
                        return;
                    }
                    albumsView.addCurrentTrackTo((Playlist) data.getParcelableExtra("result"));
                } return;
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            super.onActivityPaused(activity);
            // Trimmed here, so " rock " is stored as "rock".
            model.setQuery(searchInput.getText().toString().trim());
        }
    }

    /**
     * Two pages built from the section views: page 0 own playlists, page 1 albums.
     */
    private final class TabsAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view;
            // Calls ensure again so a section view can still be built for a page if it was not
            // made in the constructor.
            if (position == 0) {
                ensureOwnPlaylists();
                view = ownPlaylistsView;
            } else {
                ensureAlbums();
                view = albumsView;
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Pages are the views themselves, so identity comparison is enough.
            return view == object;
        }
    }
}

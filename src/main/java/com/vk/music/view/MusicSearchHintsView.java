/*
 * Shows search suggestions for a music search field in one list. The list switches between two
 * merged adapters. With an empty query, mainAdapter shows a recents caption and the recent
 * queries, then a popular caption and the popular queries. With text present, searchAdapter shows
 * hints from the model and a final "search for" row. attachSearchField wires the EditText. After
 * each edit there is a 300 ms debounce before SearchHintsModel.loadHints. The model's load and
 * change callbacks, received only while the view is attached, all funnel into updateContent, which
 * picks the adapter and fills it. Choosing a recent, popular or hint entry, the IME search action,
 * or the "search for" row each record the query as recent through the model and notify the
 * optional SearchListener.
 */
package com.vk.music.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.vk.core.util.AnimProps;
import com.vk.core.util.AppResources;
import com.vk.core.util.CollectionUtils;
import com.vk.core.util.Screen;
import com.vk.core.widget.LifecycleListener;
import com.vk.music.model.SearchHintsModel;
import com.vk.music.view.adapter.FooterAdapter;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.ViewList;

import java.util.List;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.functions.Action2;
import sova.x.functions.ViewFactory;
import sova.app.utils.ActivityUtils;

@SuppressLint("ViewConstructor")
public final class MusicSearchHintsView extends UsableRecyclerView
        implements SearchHintsModel.SearchHintsListener {

    final Activity activity;
    final SearchHintsModel model;

    /**
     * Supplies the blue button colour for suggestion rows and the formatted "search for" string.
     */
    final AppResources colors;
    /**
     * Kept as one instance so attachSearchField can remove it before adding it, which keeps a
     * second call on the same field from registering it twice.
     */
    final TextWatcher textWatcher;
    /**
     * One reusable runnable, so removeCallbacks in the watcher cancels any load still pending from
     * an earlier keystroke.
     */
    final DelayedSearch searchRunnable;

    final FooterAdapter recentBlock;
    final ItemAdapter<String> recentAdapter;

    final FooterAdapter popularBlock;
    final ItemAdapter<String> popularAdapter;

    /**
     * Shown while the search text is empty; adapter order sets row order: recents caption,
     * recents, popular caption, populars.
     */
    final me.brasavel.appkit.utils.UsableMergeRecyclerAdapter mainAdapter;

    final ItemAdapter<String> searchResultsAdapter;
    final FooterAdapter searchHintBlock;
    /**
     * Shown while the search text is non-empty: model hints first, then the "search for" row.
     */
    final me.brasavel.appkit.utils.UsableMergeRecyclerAdapter searchAdapter;

    final SearchActions searchActions;

    /**
     * Optional; submitQuery notifies it only when set.
     */
    @Nullable
    SearchListener listener;

    TextView captionView;
    TextView searchHintView;
    /**
     * Null until attachSearchField; getSearchText then returns null, which updateContent treats as
     * empty.
     */
    EditText searchField;

    public MusicSearchHintsView(Context context, SearchHintsModel model) {
        super(context);

        this.activity = ActivityUtils.from(context);
        this.colors = AppResources.from(activity);
        this.model = model;
        this.searchRunnable = new DelayedSearch();
        this.searchActions = new SearchActions();

        this.textWatcher = new TextWatcher() {

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // Cancelling first means only the last edit within 300 ms fires; typing a, ab and
                // abc quickly yields one loadHints("abc").
                removeCallbacks(searchRunnable);

                // Clearing the field drops the old hints and switches back to the recent/popular
                // list, refreshed from the model.
                if (s.length() == 0) {
                    searchResultsAdapter.setItems(null);

                    updateContent();
                } else {
                    // Switches at once, so the hints already held and the "search for" row show
                    // while the new load waits out the delay.
                    setAdapter(searchAdapter);

                    // Stores the Editable itself; DelayedSearch converts it with toString only
                    // when it runs.
                    searchRunnable.query = s;

                    MusicSearchHintsView.this.postDelayed(searchRunnable, 300);
                }
            }
        };

        // Gives 8 dp of space above and below the list; with clipping off, rows still draw inside
        // that padding while scrolling.
        setPadding(0, Screen.dp(8), 0, Screen.dp(8));
        setClipToPadding(false);

        setLayoutManager(new LinearLayoutManager(activity));
        setHasFixedSize(true);

        // Shared by the recents and popular adapters to tint each newly created row blue.
        ItemViewHolder.ViewHolderBuilder.ViewCreatedListener viewCreatedListener;
        viewCreatedListener = new ItemViewHolder.ViewHolderBuilder.ViewCreatedListener() {

            @Override
            public void onViewCreated(View view) {
                final TextView textView = (TextView) view;
                textView.setTextColor(colors.getColor(R.color.music_blue_text_button));
            }
        };

        // Recent and popular rows both go through onRecentSelected, so a popular query is also
        // recorded as recent.
        ItemViewHolder.ItemClickListener itemClickListener = new ItemViewHolder.ItemClickListener() {

            @Override
            public void onClick2(@NonNull View view, @NonNull Object item, int position) {
                final String query = (String) item;
                searchActions.onRecentSelected(query);
            }

        };

        // Binds a row by treating its item as the query string; createHolder applies the same blue
        // tint and wraps the row's single TextView.
        ItemViewHolder.ItemBinder itemBinder = new ItemViewHolder.ItemBinder() {

            @Override
            public void bind(@NonNull ViewList holder, @NonNull Object item, int position) {
                final String query = (String) item;
                ((TextView) holder.next()).setText(query);
            }

            @NonNull
            @Override
            public ViewList createHolder(@NonNull View itemView) {
                final TextView textView = (TextView) itemView;
                textView.setTextColor(colors.getColor(R.color.music_blue_text_button));
                return new ViewList().add(textView);
            }

        };

        final LayoutInflater inflater = LayoutInflater.from(activity);

        // recent items

        recentBlock = new FooterAdapter(new ViewFactory() {

            @Override
            public Object create(Object vg) {
                final View view;
                view = inflater.inflate(R.layout.music_caption_with_button, (ViewGroup) vg, false);

                ((TextView) view.findViewById(R.id.caption_title)).setText(R.string.music_caption_recents);

                final TextView clearButton = (TextView) view.findViewById(R.id.caption_button);
                clearButton.setText(R.string.music_button_clear);
                clearButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clears the stored queries, then empties the list and hides the caption
                        // here, without going through updateContent.
                        model.clearRecentQueries();
                        recentAdapter.setItems(null);

                        recentBlock.setVisible(false);
                    }
                });

                return view;

            }
        }, 1);

        // Recent query rows, view type 2; types 1 to 4 are used in mainAdapter and 5 and 6 in
        // searchAdapter, so no two row kinds share a type.
        recentAdapter = new ItemAdapter.AdapterBuilder<String>(inflater)
                .setLayout(R.layout.music_search_suggestion_item)
                .setViewCreated(viewCreatedListener)
                .setClickListener(itemClickListener)
                .setBinder(itemBinder)
                .setViewType(2)
                .build();

        // popular items

        popularBlock = new FooterAdapter(new ViewFactory() {

            @Override
            public Object create(Object vg) {
                captionView = (TextView) inflater.inflate(R.layout.music_caption, (ViewGroup) vg,
                        false);
                captionView.setText(R.string.music_caption_popular);
                return captionView;
            }
        }, new Action2() {

            @Override
            public void run() {
                final int id;
                // Divider drawable only when recent queries exist above this caption, otherwise 0;
                // for example, no recents gives 0.
                id = CollectionUtils.isEmpty(model.getRecentQueries()) ? 0 :
                        R.drawable.music_divider_1;

                AnimProps.setDrawable(captionView, id);
            }
        }, 3);

        // Popular query rows, view type 4, with the same layout, tint, click and binder as the
        // recents.
        popularAdapter = new ItemAdapter.AdapterBuilder<String>(inflater)
                .setLayout(R.layout.music_search_suggestion_item)
                .setViewCreated(viewCreatedListener)
                .setClickListener(itemClickListener)
                .setBinder(itemBinder)
                .setViewType(4)
                .build();

        mainAdapter = new me.brasavel.appkit.utils.UsableMergeRecyclerAdapter();
        mainAdapter.addAdapter(recentBlock);
        mainAdapter.addAdapter(recentAdapter);
        mainAdapter.addAdapter(popularBlock);
        mainAdapter.addAdapter(popularAdapter);

        // search results items

        searchResultsAdapter = new ItemAdapter.AdapterBuilder<String>(inflater)
                .setLayout(R.layout.music_search_suggestion_item)
                .setBinder(new ItemViewHolder.ItemBinder() {

                    @Override
                    public void bind(@NonNull ViewList holder, @NonNull Object item, int position) {
                        final String query = (String) item;
                        ((TextView) holder.next()).setText(query);
                    }

                    @NonNull
                    @Override
                    public ViewList createHolder(@NonNull View itemView) {
                        return new ViewList().add(itemView);
                    }

                })
                .setClickListener(new ItemViewHolder.ItemClickListener() {

                    @Override
                    public void onClick2(@NonNull View view, @NonNull Object item, int position) {
                        final String query = (String) item;
                        searchActions.onSuggestionSelected(query);
                    }

                })
                .setViewType(5)
                .build();

        // search hint item

        searchHintBlock = new FooterAdapter(new ViewFactory() {

            @Override
            public Object create(Object vg) {
                searchHintView = (TextView) inflater.inflate(R.layout.music_search_suggestion_item,
                        (ViewGroup) vg, false);
                searchHintView.setTextColor(colors.getColor(R.color.music_blue_text_button));
                searchHintView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        searchActions.submitSearch();
                    }
                });

                return searchHintView;
            }
        }, new Action2() {

            @Override
            public void run() {
                // Fills the music_search_for template with the field's current text each time this
                // action runs.
                searchHintView.setText(colors.getFormattedString(R.string.music_search_for,
                        new Object[]{getSearchText()}));
            }
        }, 6);

        searchAdapter = new me.brasavel.appkit.utils.UsableMergeRecyclerAdapter();
        searchAdapter.addAdapter(searchResultsAdapter);
        searchAdapter.addAdapter(searchHintBlock);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Model callbacks are received only while attached; onDetachedFromWindow removes the
        // listener again.
        model.addListener(this);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        model.removeListener(this);
    }

    /**
     * Sets the IME action to search, routes editor actions to searchActions, re-adds the watcher
     * without duplication, then shows content for the current text.
     */
    final void attachSearchField(@NonNull EditText et) {
        searchField = et;
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnEditorActionListener(searchActions);
        searchField.removeTextChangedListener(textWatcher);
        searchField.addTextChangedListener(textWatcher);

        updateContent();
    }

    final void setListener(@Nullable SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Empty text: show mainAdapter, load popular queries if the model has none yet, and let
     * onPopularLoaded re-run this. Non-empty text: show searchAdapter, and either request hints or
     * show the list the model already holds.
     */
    private void updateContent() {
        final CharSequence s = getSearchText();

        if (TextUtils.isEmpty(s)) {
            // Calls setAdapter only when a different adapter is showing, so a refresh of the same
            // mode does not swap the adapter again.
            if (getAdapter() == null || getAdapter() != mainAdapter) {
                setAdapter(mainAdapter);
            }

            final List<String> recentQueries = model.getRecentQueries();
            recentBlock.setVisible(!CollectionUtils.isEmpty(recentQueries));
            recentAdapter.setItems(recentQueries);

            final List<String> popularQueries = model.getPopularQueries();
            // Null means popular queries were never loaded: hide the caption and start a load. An
            // empty non-null list hides the caption but loads nothing.
            if (popularQueries != null) {
                popularBlock.setVisible(!CollectionUtils.isEmpty(popularQueries));
                popularAdapter.setItems(popularQueries);
            } else {
                popularBlock.setVisible(false);

                model.loadPopular();
            }
        } else {
            if (getAdapter() == null || getAdapter() != searchAdapter) {
                setAdapter(searchAdapter);
            }

            final List<String> hints = model.getHints();
            // Null hints start a load for the current text; a non-null list, whatever query
            // produced it, is shown as is.
            if (hints == null) {
                model.loadHints(s.toString());
            } else {
                searchResultsAdapter.setItems(hints);
            }
        }
    }

    /**
     * Null before a search field is attached.
     */
    private CharSequence getSearchText() {
        return searchField != null ? searchField.getText() : null;
    }

    /**
     * Each model callback refreshes through updateContent, which re-reads the search text to
     * choose the adapter.
     */
    @Override
    public final void onRecentChanged() {
        updateContent();
    }

    @Override
    public final void onPopularLoaded() {
        updateContent();
    }

    @Override
    public final void onHintsLoaded() {
        updateContent();
    }

    // region INNER TYPES

    interface SearchListener {

        /**
         * Called after a query has been added to the model's recent queries.
         */
        void onQuerySubmitted();

    }

    /**
     * The instance is also the field's editor-action listener, and it holds the submit paths used
     * by rows and the "search for" item.
     */
    final class SearchActions extends LifecycleListener implements OnClickListener,
            TextView.OnEditorActionListener {

        @Override
        public final void onClick(View v) {
        }

        public final void submitSearch() {
            final CharSequence s = getSearchText();
            // TextUtils.isGraphic needs at least one printable non-space character, so empty or
            // all-whitespace text such as three spaces is not submitted.
            if (s != null && TextUtils.isGraphic(s)) {
                submitQuery(s.toString());
            }
        }

        public final void onRecentSelected(@NonNull String query) {
            if (searchField != null) {
                // setText runs the text watcher, which switches to searchAdapter and schedules a
                // hint load for the chosen query before it is submitted.
                searchField.setText(query);
                // Puts the cursor after the inserted text.
                searchField.setSelection(searchField.length());
            }

            submitQuery(query);
        }

        public final void onSuggestionSelected(@NonNull String suggestion) {
            if (searchField != null) {
                searchField.setText(suggestion);
                searchField.setSelection(searchField.length());
            }

            submitQuery(suggestion);
        }

        @Override
        public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Consumes only the search action; returning false for other actions leaves them to
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch();
                return true;
            }
            return false;
        }

        private void submitQuery(@NonNull String query) {
            // Records the query before notifying, so the listener sees it among the recents.
            model.addRecentQuery(query);

            if (listener != null) {
                listener.onQuerySubmitted();
            }
        }
    }

    final class DelayedSearch implements Runnable {

        /**
         * Set by the text watcher just before each post; run reads it only then.
         */
        CharSequence query;

        @Override
        public final void run() {
            model.loadHints(query.toString());
        }
    }

    // endregion
}

/*
 * Lets the user check and uncheck tracks of their own music, loaded 100 at a time, and returns the
 * difference against the tracks it was started with. The selected list is the shared state: the
 * track rows toggle it, the picker screens read it through getSelectedTracks and isTrackSelected,
 * and save compares it with initial. Picker screens are fragments in screen_container that borrow
 * this activity's toolbar views and list. Each is added over the previous one with a back stack
 * entry named after its class, and when the stack empties showTracks puts the picker's own toolbar
 * and adapter back.
 */
package com.vk.music.attach;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.music.attach.picker.BaseAttachFragment;
import com.vk.music.attach.presenter.AttachPresenter;
import com.vk.music.attach.presenter.LivePresenter2;
import com.vk.music.attach.presenter.SourceFilter;

import com.vk.music.view.EndlessScrollListener;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.TrackCheckBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.R;
import sova.x.VKActivity;
import sova.x.api.audio.AudioListRequest;
import sova.x.audio.MusicTrack;
import sova.x.auth.AuthSession;
import sova.x.data.VKList;

/**
 * Picks tracks of the user's music. Started with the tracks already chosen ("tracks", checked at the
 * start); "save" returns the tracks checked here as "result_attached" and the given tracks unchecked
 * here as "result_removed". It also hosts the picker screens (BaseAttachFragment): a screen shows
 * its content in this list and uses the toolbar's left button, title, search field and right button.
 */
public class AttachMusicActivity extends VKActivity implements EndlessScrollListener.OnEndReachedListener,
        BaseAttachFragment.Host, LivePresenter2, AttachPresenter, SourceFilter {

    /**
     * Page size of the track list request; a page shorter than this ends the paging.
     */
    private static final int PAGE = 100;

    /**
     * The tracks given in the intent, not changed after onCreate; an absent extra becomes an empty
     * list.
     */
    private ArrayList<MusicTrack> initial;
    /**
     * The currently checked tracks; membership goes by MusicTrack's equals.
     */
    private ArrayList<MusicTrack> selected;
    private ItemAdapter<MusicTrack> adapter;
    private View progress;
    /**
     * The running page request, or null; loadPage starts nothing while it is set.
     */
    private ApiRequest2 request;
    /**
     * Number of tracks received so far, used as the offset of the next page.
     */
    private int offset;
    private boolean canLoadMore = true;
    private RecyclerView list;
    private EndlessScrollListener scrollListener;
    private SwipeRefreshLayout refresh;
    private ImageView backButton;
    private ImageView closeButton;
    private TextView title;
    private EditText searchField;
    /**
     * Arguments recorded per screen class by replaceScreen and read back by getScreenArguments.
     */
    private final Map<Class<?>, Bundle> screenArgs = new HashMap<>();
    /**
     * One model object per screen class, made by openScreen(Class, Bundle) and dropped by
     * openScreen(Class).
     */
    private final Map<Class<?>, Object> models = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initial = getIntent().getParcelableArrayListExtra("tracks");
        if (initial == null) {
            initial = new ArrayList<>();
        }
        // A saved selection wins over the intent, so checks made before a recreation survive;
        // initial itself is read again from the intent each time.
        selected = savedInstanceState != null ? savedInstanceState.<MusicTrack>getParcelableArrayList("selected") : null;
        if (selected == null) {
            selected = new ArrayList<>(initial);
        }
        setContentView(R.layout.music_attach);
        progress = findViewById(R.id.progress);
        backButton = (ImageView) findViewById(R.id.close_btn);
        closeButton = (ImageView) findViewById(R.id.clear_btn);
        title = (TextView) findViewById(R.id.toolbar_title);
        searchField = (EditText) findViewById(R.id.search_field);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both results are set differences: with initial {A, B} and selected {B, C},
                // attached is {C} and removed is {A}.
                ArrayList<MusicTrack> attached = new ArrayList<>(selected);
                attached.removeAll(initial);
                ArrayList<MusicTrack> removed = new ArrayList<>(initial);
                removed.removeAll(selected);
                setResult(RESULT_OK, new Intent()
                        .putParcelableArrayListExtra("result_attached", attached)
                        .putParcelableArrayListExtra("result_removed", removed));
                finish();
            }
        });
        adapter = new ItemAdapter.AdapterBuilder<MusicTrack>(getLayoutInflater())
                .setLayout(R.layout.music_audio_item5)
                .setBinder(new TrackCheckBinder(selected))
                .setClickListener(new ItemViewHolder.ItemClickListener<MusicTrack>() {
                    @Override
                    public void onClick2(@NonNull View view, @NonNull MusicTrack track, int position) {
                        // Toggle: remove returns false when the track was not checked, and only
                        // then is it added.
                        if (!selected.remove(track)) {
                            selected.add(track);
                        }
                        // Redraws only the tapped row so its check mark follows the new state.
                        adapter.notifyItemChanged(position);
                    }
                })
                .build();
        list = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        scrollListener = new EndlessScrollListener(layoutManager);
        list.addOnScrollListener(scrollListener);
        // Screens leave the toolbar and list in their own state; once the last screen is popped
        // this hands them back to the picker's own list.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    showTracks();
                }
            }
        });
        // The toolbar is set up before the first page is requested, so showTracks runs before
        // loadPage.
        showTracks();
        loadPage();
    }

    /** The picker's own toolbar and list, shown while no screen is open. */
    private void showTracks() {
        // Resets everything a screen may have changed: the button icon and its cancel action, the
        // hidden clear button and search field, the title, the disabled swipe refresh, the
        // end-of-list listener and the adapter.
        backButton.setImageResource(R.drawable.ic_cancel_24);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        closeButton.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.music_button_add_music);
        searchField.setVisibility(View.GONE);
        refresh.setEnabled(false);
        scrollListener.setListener(this);
        list.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // The topmost screen gets the back press first; when there is none, or it returns false,
        // the default handling pops the back stack or finishes the activity.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.screen_container);
        if (!(top instanceof BaseAttachFragment) || !((BaseAttachFragment) top).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @NonNull
    @Override
    public LivePresenter2 getHost() {
        return this;
    }

    @Nullable
    @Override
    public Bundle getScreenArguments(@NonNull Class<?> screenClass) {
        return screenArgs.get(screenClass);
    }

    @Override
    public void replaceScreen(@NonNull Class<?> screenClass, @NonNull Bundle args) {
        screenArgs.put(screenClass, args);
    }

    @Override
    public void popBackStackTo(@NonNull Class<?> screenClass) {
        // Flag 0 pops every entry above the one named after the class and keeps that screen on
        // top; the names come from openFragment.
        getSupportFragmentManager().popBackStack(screenClass.getName(), 0);
    }

    @Override
    public ImageView onBackClick() {
        return backButton;
    }

    @Override
    public ImageView onCloseClick() {
        return closeButton;
    }

    @Override
    public TextView onReleaseViews() {
        return title;
    }

    @Override
    public EditText getSearchField() {
        return searchField;
    }

    @NonNull
    @Override
    public AttachPresenter getAttachPresenter() {
        return this;
    }

    @Override
    public void setAdapter(@Nullable RecyclerView.Adapter adapter) {
        list.setAdapter(adapter);
    }

    @Override
    public void setRefreshListener(@Nullable SwipeRefreshLayout.OnRefreshListener listener) {
        refresh.setOnRefreshListener(listener);
        // Swipe-to-refresh works only while a screen supplies a listener.
        refresh.setEnabled(listener != null);
    }

    @Override
    public void setScrollListener(@Nullable EndlessScrollListener.OnEndReachedListener listener) {
        // A null listener hands end-of-list events back to this activity's own paging.
        scrollListener.setListener(listener != null ? listener : this);
    }

    @Override
    public void setLoading(boolean loading) {
        refresh.setRefreshing(loading);
    }

    @Override
    public void restoreRecyclerState(@NonNull SparseArray<Parcelable> state) {
        list.restoreHierarchyState(state);
    }

    @Override
    public void saveRecyclerState(@NonNull SparseArray<Parcelable> state) {
        list.saveHierarchyState(state);
    }

    @Nullable
    @Override
    public RecyclerView.Adapter onRefresh2() {
        return list.getAdapter();
    }

    @NonNull
    @Override
    public Collection<MusicTrack> getSelectedTracks() {
        return selected;
    }

    @Override
    public boolean isTrackSelected(@NonNull MusicTrack track) {
        return selected.contains(track);
    }

    @Override
    public boolean isSearchActive() {
        // A search counts as active only when the field is shown and holds at least one character.
        return searchField.getVisibility() == View.VISIBLE && searchField.length() > 0;
    }

    @Override
    public void clearSearch() {
        searchField.setText("");
    }

    @Override
    public void resetSearch() {
        // Unlike clearSearch, this also hides the field.
        searchField.setText("");
        searchField.setVisibility(View.GONE);
    }

    @Override
    public void finish2() {
        // Pops only the topmost screen; the back stack listener restores the picker when none is
        // left.
        getSupportFragmentManager().popBackStack();
    }

    /** The screens' model of the class, made on the first call and kept until released. */
    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T> T openScreen(@NonNull Class screenClass, @Nullable Bundle args) {
        // The first call for a class builds its model by reflection, so the class needs an
        // accessible no-argument constructor, and any failure is rethrown as
        // IllegalArgumentException. Later calls return the same object until openScreen(Class)
        // removes it.
        Object model = models.get(screenClass);
        if (model == null) {
            try {
                model = screenClass.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            models.put(screenClass, model);
        }
        return (T) model;
    }

    @Override
    public void openScreen(@NonNull Class screenClass) {
        // Forgets the cached model, so the next openScreen(Class, Bundle) builds a fresh one.
        models.remove(screenClass);
    }

    /** Opens the screen over the current one, which comes back when the new one finishes. */
    @Override
    public void openFragment(@NonNull BaseAttachFragment fragment, @NonNull Class<? extends BaseAttachFragment> screenClass, @Nullable Bundle args) {
        BaseAttachFragment screen = (BaseAttachFragment) Fragment.instantiate(this, screenClass.getName(), args);
        // The current screen is only detached, not removed, so popping the entry named after the
        // new class reattaches it; that name is what popBackStackTo looks for.
        getSupportFragmentManager().beginTransaction()
                .detach(fragment)
                .add(R.id.screen_container, screen)
                .addToBackStack(screenClass.getName())
                .commit();
    }

    @NonNull
    @Override
    public SourceFilter getSourceFilter() {
        return this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selection is saved; loaded pages and offset are not, so a recreated activity
        // loads from offset zero again.
        outState.putParcelableArrayList("selected", selected);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a page request still running when the activity goes away.
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void onEndReached() {
        // After a short page canLoadMore is false and reaching the end loads nothing more.
        if (canLoadMore) {
            loadPage();
        }
    }

    /** The next page of the user's tracks; one load at a time. */
    private void loadPage() {
        if (request != null) {
            return;
        }
        // Asks for the current user's tracks from offset, PAGE at a time.
        request = new AudioListRequest(AuthSession.getCurrent().getUserId()).offset(offset).count(PAGE).build()
                .setCallback(new ResultListener<VKList<MusicTrack>>() {
                    @Override
                    public void onResult(VKList<MusicTrack> tracks) {
                        request = null;
                        progress.setVisibility(View.GONE);
                        // offset grows by what really arrived, so the next request starts right
                        // after the last received track.
                        offset += tracks.size();
                        // Only a full page means there may be more: 100 received keeps paging on,
                        // 37 received stops it.
                        canLoadMore = tracks.size() == PAGE;
                        adapter.append(tracks);
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        // On failure offset and canLoadMore stay as they were, so the next
                        // end-of-list event asks for the same page again.
                        request = null;
                        progress.setVisibility(View.GONE);
                        error.attach(AttachMusicActivity.this);
                    }
                })
                .exec();
    }
}

/*
 * Base class for the picker's screens. Each fragment has no view of its own (the default
 * Fragment.onCreateView returns null) and instead drives the shared list, toolbar buttons and
 * search field of the activity, which must implement Host. While resumed, it sends back, close,
 * pull-to-refresh and end-of-list events from the host to overridable hooks, and clears those
 * listeners on pause. Across its view lifetime it passes the list's state to and from the host.
 * That state is kept in a field while the view is recreated and written to the saved-state bundle
 * when state is saved.
 */
package com.vk.music.attach.picker;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.music.attach.presenter.AttachPresenter;
import com.vk.music.attach.presenter.LivePresenter2;
import com.vk.music.attach.presenter.SourceFilter;
import com.vk.music.view.EndlessScrollListener;

import java.util.Collection;

import sova.x.audio.MusicTrack;

public abstract class BaseAttachFragment extends Fragment {

    /**
     * Covers everything the screens need from the hosting activity. onAttach casts the context to
     * this type, so an activity that does not implement it fails with ClassCastException.
     */
    public interface Host {

        @NonNull LivePresenter2 getHost();

        @Nullable Bundle getScreenArguments(@NonNull Class<?> screenClass);

        void replaceScreen(@NonNull Class<?> screenClass, @NonNull Bundle args);

        void popBackStackTo(@NonNull Class<?> screenClass);

        ImageView onBackClick();

        ImageView onCloseClick();

        TextView onReleaseViews();

        EditText getSearchField();

        @NonNull AttachPresenter getAttachPresenter();

        void setAdapter(@Nullable RecyclerView.Adapter adapter);

        void setRefreshListener(@Nullable SwipeRefreshLayout.OnRefreshListener listener);

        void setScrollListener(@Nullable EndlessScrollListener.OnEndReachedListener listener);

        void setLoading(boolean loading);

        void restoreRecyclerState(@NonNull SparseArray<Parcelable> state);

        void saveRecyclerState(@NonNull SparseArray<Parcelable> state);

        @Nullable RecyclerView.Adapter onRefresh2();

        @NonNull Collection<MusicTrack> getSelectedTracks();

        boolean isTrackSelected(@NonNull MusicTrack track);

        boolean isSearchActive();

        void clearSearch();

        void resetSearch();

        void finish2();

        @NonNull <T> T openScreen(@NonNull Class screenClass, @Nullable Bundle args);

        void openScreen(@NonNull Class screenClass);

        void openFragment(@NonNull BaseAttachFragment fragment, @NonNull Class<? extends BaseAttachFragment> screenClass, @Nullable Bundle args);

        @NonNull SourceFilter getSourceFilter();

    }

    /**
     * Holds the list state taken from the host when the view is destroyed and given back when the
     * view is recreated. It stays null until the first save or restore.
     */
    private SparseArray<Parcelable> savedRecyclerState;

    /**
     * Set in onAttach and cleared in onDetach, so a host call outside that window throws
     * NullPointerException.
     */
    private Host host;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written if the view was never destroyed, because the state is only captured
        // in onDestroyView.
        if (savedRecyclerState != null) {
            outState.putSparseParcelableArray("Controller.key.recyclerState", savedRecyclerState);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        host = (Host) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners go onto the host's shared controls each time the fragment resumes and come off
        // in onPause, so only the resumed screen gets the events.
        host.onBackClick().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onBackClick();
            }
        });
        host.onCloseClick().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onCloseClick();
            }
        });
        host.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                BaseAttachFragment.this.onRefresh2();
            }
        });
        host.setScrollListener(new EndlessScrollListener.OnEndReachedListener() {
            @Override
            public final void onEndReached() {
                BaseAttachFragment.this.onEndReached();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        host.onBackClick().setOnClickListener(null);
        host.onCloseClick().setOnClickListener(null);
        host.setRefreshListener((SwipeRefreshLayout.OnRefreshListener) null);
        host.setScrollListener((EndlessScrollListener.OnEndReachedListener) null);
    }

    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        // The subclass hook runs first, so it can set the host's adapter before the stored list
        // state is restored.
        onViewCreated(savedInstanceState);
        // The field takes priority over the bundle. A retained fragment still holds the state from
        // onDestroyView, and the bundle is read only when the field is empty.
        if (savedRecyclerState == null && savedInstanceState != null) {
            savedRecyclerState = savedInstanceState.getSparseParcelableArray("Controller.key.recyclerState");
        }
        if (savedRecyclerState != null) {
            host.restoreRecyclerState(savedRecyclerState);
        }
        // This returns the default null view; the screen's content is shown in the host's views.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The same array is reused across view cycles; a new one is made only on the first save.
        if (savedRecyclerState == null) {
            savedRecyclerState = new SparseArray<Parcelable>();
        }
        host.saveRecyclerState(savedRecyclerState);
        // Subclass cleanup runs only after the list state has been captured.
        onReleaseViews();
    }

    protected void onViewCreated(@Nullable Bundle savedInstanceState) {

    }

    protected void onReleaseViews() {
    }

    protected final Host getAttachHost() {
        return host;
    }

    protected final void openScreen(@NonNull Class<? extends BaseAttachFragment> target, @Nullable Bundle args) {
        // Delegates to the host, passing this fragment along with the target class and the
        // arguments, which may be null.
        host.openFragment(this, target, args);
    }

    protected final void openScreen(@NonNull Class<? extends BaseAttachFragment> target) {
        openScreen(target, null);
    }

    protected final void finish() {
        host.finish2();
    }

    /**
     * The empty hooks below are called from the listeners set in onResume; subclasses override the
     * ones they need.
     */
    protected void onBackClick() {

    }

    protected void onCloseClick() {

    }

    protected void onRefresh2() {
    }

    protected void onEndReached() {
    }

    public void setSearchQuery(@NonNull String query) {
    }

    /**
     * Returning false leaves the back press unhandled; a subclass returns true when it has
     * consumed it.
     */
    public boolean onBackPressed() {
        return false;
    }
}

/*
 * Lists recommended live videos, narrowed by a stream type chosen in the toolbar's navigation
 * spinner. When the view is created, a last-known-location lookup starts, and its coordinates feed
 * later loads. doLoadData builds the filter adapter on first use, fetches the stream-type options
 * once, and then requests videos, replacing any request still in flight. Picking a spinner item
 * clears the cached stream type and cache key, reloads, and marks a scroll to top that the next
 * video response applies. onDestroyView disposes the filter, location and video subscriptions.
 */
package sova.x.fragments.lives;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.view.View;

import com.vk.location.LocationRx;
import com.vk.navigation.Reloadable;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import me.brasavel.appkit.views.NavigationSpinner;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.R;
import sova.api.APIException;
import sova.x.api.models.StreamFilter;
import sova.x.api.models.StreamFilterItem;
import sova.x.api.models.StreamSearchOptions;
import sova.x.api.newsfeed.NewsfeedGetRecommendedLiveVideos;
import sova.api.video.StreamSearchOptionsRequest;
import sova.x.fragments.PostListFragment;
import sova.app.utils.L;

public class LivesPostListFragment extends PostListFragment implements Reloadable, NavigationSpinner.DropDownWidthHelper
{
    /** Counts the live lists on screen (onResume +1, onPause -1). */
    protected final VisibleLivesCounter visibleLivesCounter = new VisibleLivesCounter();
    /**
     * Created on the first doLoadData with a leading "all" item, so position 0 is always "all" and
     * the server's stream types follow it.
     */
    StreamFilterAdapter filterAdapter;
    /**
     * Zero means no location is known yet; doLoadData leaves out any coordinate that is exactly 0.
     */
    double latitude;
    double longitude;
    /**
     * Set only when the options request completes, so a failed request is tried again on the next
     * load.
     */
    boolean filtersLoaded;
    /**
     * Set after a spinner selection and cleared once a fresh page has been shown at position 0.
     */
    private boolean scrollToTopPending;
    /**
     * Cached id of the selected filter; onNavigationItemSelected resets it to null.
     */
    private String streamType;
    private String cacheKey;
    /**
     * Each Disposable is non-null only while its request runs; the callbacks set it back to null
     * on error or completion.
     */
    Disposable filterRequest;
    Disposable locationRequest;
    private Disposable videosRequest;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (this.getToolbar() != null)
        {
            this.getToolbar().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LivesPostListFragment.this.scrollToTop();
                }
            });
        }

        // Disposing the old lookup first keeps a re-created view from running two subscriptions
        // that both write the coordinates.
        if (this.locationRequest != null)
        {
            this.locationRequest.dispose();
            this.locationRequest = null;
        }
        this.locationRequest = LocationRx.INSTANCE.getLastKnownLocationRx(this.getContext())
                .subscribeWith(new DisposableObserver()
                {
                    @Override
                    public void onNext(Object value)
                    {
                        // Only onNext stores coordinates, so if no fix arrives the fields keep
                        // their earlier values, which start at 0.
                        Location location = (Location) value;
                        LivesPostListFragment.this.latitude = location.getLatitude();
                        LivesPostListFragment.this.longitude = location.getLongitude();
                    }

                    @Override
                    public void onError(Throwable t)
                    {
                        LivesPostListFragment.this.locationRequest = null;
                    }

                    @Override
                    public void onComplete()
                    {
                        LivesPostListFragment.this.locationRequest = null;
                    }
                });

        // The adapter is the same object doLoadData fills with filter items, so it backs the
        // spinner.
        this.setNavigationAdapter(this.filterAdapter);
        if (this.navigationSpinner instanceof NavigationSpinner) {
            this.navigationSpinner.setDropDownWidthHelper(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.visibleLivesCounter.add(this.getContext(), 1);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        this.visibleLivesCounter.add(this.getContext(), -1);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Disposing here stops callbacks from touching the list or adapter after the view is gone.
        if (this.filterRequest != null)
        {
            this.filterRequest.dispose();
            this.filterRequest = null;
        }

        if (this.locationRequest != null)
        {
            this.locationRequest.dispose();
            this.locationRequest = null;
        }

        if (this.videosRequest != null)
        {
            this.videosRequest.dispose();
            this.videosRequest = null;
        }
    }

    @Override
    public final void scrollToTop()
    {
        View view = this.getView();
        if (view != null)
        {
            // Expanding the app bar brings the header back into view together with the list's
            // first row.
            AppBarLayout abl = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
            if (abl != null)
                abl.setExpanded(true, true);
        }

        if (this.list != null)
            this.list.scrollToPosition(0);
    }

    @Override
    protected final void doLoadData(int offset, int count)
    {
        if (this.filterAdapter == null)
        {
            this.filterAdapter = new StreamFilterAdapter(this.getActivity());
            final StreamFilterItem item = new StreamFilterItem("all", this.getString(R.string.lives_all_translations_filter));
            this.filterAdapter.add(item);
        }

        if (!this.filtersLoaded && this.filterRequest == null)
        {
            if (this.filterRequest != null)
            {
                this.filterRequest.dispose();
                this.filterRequest = null;
            }

            this.filterRequest = (Disposable) new StreamSearchOptionsRequest().toObservable().subscribeWith(new DisposableObserver()
            {
                @Override
                public void onNext(Object o)
                {
                    StreamSearchOptions ssos = (StreamSearchOptions) o;
                    StreamFilter out = null;
                    // Only the filter keyed "stream_type" is used; if none is returned, the
                    // spinner keeps just the "all" item.
                    for (StreamFilter filter : ssos.filters)
                    {
                        if ("stream_type".equals(filter.key))
                        {
                            out = filter;
                            break;
                        }
                    }
                    if (out != null)
                    {
                        for (StreamFilterItem item : out.items)
                        {
                            LivesPostListFragment.this.filterAdapter.add(item);
                        }
                        LivesPostListFragment.this.filterAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Throwable t)
                {
                    LivesPostListFragment.this.filterRequest = null;
                }

                @Override
                public void onComplete()
                {
                    LivesPostListFragment.this.filtersLoaded = true;
                    LivesPostListFragment.this.filterRequest = null;
                }
            });
        }

        String latitude = null;
        String longitude = null;
        JSONObject userParams = null;
        // Stream type and coordinates are sent only for a specific type; with "all" selected, all
        // three stay null. For example, a latitude of 55.75 becomes "55.75".
        if (this.getSelectedStreamType() != null)
        {
            try {
                userParams = new JSONObject();
                userParams.put("stream_type", ((StreamFilterItem) this.navigationSpinner.getSelectedItem()).id);
            } catch (JSONException e)
            {
                L.d(e);
            }

            if (this.latitude != 0) {
                latitude = String.valueOf(this.latitude);
            }

            if (this.longitude != 0) {
                longitude = String.valueOf(this.longitude);
            }
        }

        // Disposing the earlier request keeps its late response from overwriting the results for a
        // newer selection.
        if (this.videosRequest != null)
        {
            this.videosRequest.dispose();
            this.videosRequest = null;
        }
        this.videosRequest = (Disposable) new NewsfeedGetRecommendedLiveVideos("", "", latitude, longitude, userParams).toObservable().subscribeWith(new DisposableObserver()
        {
            @Override
            public void onNext(Object o)
            {
                LivesPostListFragment.this.onDataLoaded((NewsfeedGetRecommendedLiveVideos.Response) o, false);
                // Scrolling after onDataLoaded makes position 0 refer to the new results.
                if (LivesPostListFragment.this.scrollToTopPending && LivesPostListFragment.this.list != null)
                {
                    LivesPostListFragment.this.list.scrollToPosition(0);
                    LivesPostListFragment.this.scrollToTopPending = false;
                }
            }

            @Override
            public void onError(Throwable t)
            {
                // Only an APIException reaches the fragment's error handling; any other failure
                // just clears the request.
                if (t instanceof APIException)
                    LivesPostListFragment.this.onError(((APIException) t).errorResponse);
                LivesPostListFragment.this.videosRequest = null;
            }

            @Override
            public void onComplete()
            {
                LivesPostListFragment.this.videosRequest = null;
            }
        });
    }

    @Nullable
    private String getSelectedStreamType()
    {
        // Returns null when the adapter, spinner or selection is missing, or when "all" is
        // selected. A null result is not cached, so it is worked out again on each call.
        if (this.streamType == null)
        {
            if (this.filterAdapter != null && this.navigationSpinner != null && this.navigationSpinner.getSelectedItem() != null && !((StreamFilterItem) this.navigationSpinner.getSelectedItem()).id.equals("all"))
                this.streamType = ((StreamFilterItem) this.navigationSpinner.getSelectedItem()).id;
            else
                return null;
        }

        return this.streamType;
    }

    @Override
    protected final boolean onNavigationItemSelected(int position)
    {
        if (this.filterAdapter != null)
            this.filterAdapter.setSelectedPosition(position);

        // Both caches are cleared before reload so that buildCacheKey and doLoadData read the new
        // selection.
        this.cacheKey = null;
        this.streamType = null;

        this.reload();
        // The flag is consumed by the next video response that arrives while the list exists.
        this.scrollToTopPending = true;
        return true;
    }

    protected final String buildCacheKey()
    {
        if (this.cacheKey == null)
        {
            String streamType = this.getSelectedStreamType();
            // For example, "lives" when "all" is selected, and "lives_game" for a type with id
            // "game".
            this.cacheKey = "lives" + ((streamType != null) ? '_' + streamType : "");
        }
        return this.cacheKey;
    }

    @Override
    protected final String getCacheKey()
    {
        return this.buildCacheKey();
    }

    // On screens at least 320dp wide the drop-down is stretched up to 480dp.
    @Override
    public final int getDropDownWidth(final NavigationSpinner spinner, final int defaultWidth, final int windowWidth, final int oppositeSideWidth)
    {
        // Without a View parent, the spinner keeps its default width.
        if (!(spinner.getParent() instanceof View))
            return defaultWidth;

        if (windowWidth < me.brasavel.appkit.utils.Dimens.dp(320.0F))
            return defaultWidth;

        // For example, at 2 px per dp with a 1080 px window and a 100 px opposite side: min(1080,
        // 960) - 100 - 32 = 828 px.
        return Math.min(windowWidth, me.brasavel.appkit.utils.Dimens.dp(480.0F)) - Math.abs(oppositeSideWidth) - me.brasavel.appkit.utils.Dimens.dp(16.0F);
    }
}

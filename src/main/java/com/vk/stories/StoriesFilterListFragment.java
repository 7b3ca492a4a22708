/*
 * Shows the stories filter list from UserFilterList.forStories, with FilterListFragment handling
 * the list and the toolbar given a tinted back icon and a title. Removing a profile calls
 * StoriesController.loadStoriesForOwner with its uid. The row leaves the list only after that
 * request succeeds.
 */
package com.vk.stories;

import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.vk.dto.stories.model.GetStoriesResponse;
import com.vk.navigation.FragmentLauncher;

import sova.x.R;
import sova.x.UserProfile;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.api.filters.UserFilterList;
import sova.x.fragments.FilterListFragment;

/**
 * Fragment для редактирования списка запрещенных к просмотру историй пользователей или сообществ
 */

public class StoriesFilterListFragment extends FilterListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = getToolbar();

        if (toolbar != null) {
            // The back icon is decoded into a new drawable and tinted with MULTIPLY. The toolbar
            // setup is skipped entirely when getToolbar returns null.
            toolbar.setNavigationIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_back_24)));
            toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(toolbar.getContext(), R.color.picker_dark_icon), PorterDuff.Mode.MULTIPLY);
            toolbar.setTitle(R.string.hidden_from_stories);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity can be detached when the click arrives, so finish is called
                    // only while it is present.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        }
    }

    @Override
    protected final int getHeaderTextRes() {
        return 0;
    }

    @Override
    protected final int getEmptyTextRes() {
        return 0;
    }

    @Override
    protected final UserFilterList getFilterList() {
        return UserFilterList.forStories();
    }

    @Override
    protected final void onRemove(final UserProfile profile) {
        // On error the profile stays in the list and nothing is shown to the user.
        StoriesController.loadStoriesForOwner(profile.uid, getActivity(), new ResultListener<GetStoriesResponse>() {
            @Override
            public void onResult(GetStoriesResponse response) {
                removeProfile(profile);
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
            }
        });
    }

    public static final class FilterListFragmentBuilder extends FragmentLauncher {
        public FilterListFragmentBuilder() {
            super(StoriesFilterListFragment.class);
            // The launcher passes R.style.WhiteTheme as the theme argument.
            this.args.putInt("theme", R.style.WhiteTheme);
        }
    }
}

/*
 * Shows a paged list of the users who viewed one story. The owner id, story id and starting views
 * count come from the fragment arguments in onAttach, which also sets the first title and the
 * empty-list text. The base list calls loadPage with an offset and count. Each result refreshes
 * the title from the list total and is handed to onDataLoaded.
 */
package com.vk.stories;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.vk.navigation.NavigationHandle;
import com.vk.stories.util.StoriesUtils;

import sova.x.R;
import sova.api.ApiCallback2;
import sova.x.api.stories.GetStoryViewers;
import sova.x.data.VKList;
import sova.x.fragments.AbsUserListFragment;

public class StoryViewersFragment extends AbsUserListFragment implements NavigationHandle {
    private int ownerId;
    private int storyId;
    private int viewsCount;

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without arguments, the ids and count stay 0, and the title shows a count of 0.
        if (getArguments() != null) {
            ownerId = getArguments().getInt("owner_id");
            storyId = getArguments().getInt("id");
            viewsCount = getArguments().getInt("views_count");
        }
        updateTitle(viewsCount);
        setEmptyText(R.string.story_no_viewers);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_cancel_24)));
            toolbar.getNavigationIcon()
                   .setColorFilter(ContextCompat.getColor(toolbar.getContext(), R.color.picker_dark_icon), PorterDuff.Mode.MULTIPLY);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        }
    }

    @Override protected final void loadPage(int offset, int count) {
        getActivity();
        // Kept in the base class's currentRequest field, so the request is tied to the list's
        // loading state.
        currentRequest = new GetStoryViewers(ownerId, storyId, offset, count).setCallback(new ApiCallback2() {
            @Override public void success(Object result) {
                VKList list = (VKList) result;
                if (list != null) {
                    // The server total replaces the count passed in the arguments.
                    updateTitle(list.getTotal());
                }
                onDataLoaded(list);
            }
        }).exec();
    }

    private void updateTitle(int viewsCount) {
        String title;
        try {
            // Above 1000 the plural form for 10 is used with the formatted count; for 1000 or
            // fewer, the count itself picks the plural form.
            title = viewsCount > 1000
                    ? StoriesUtils.formatCount(viewsCount) + " " + getActivity().getResources().getQuantityString(R.plurals.views_counted, 10)
                    : StoriesUtils.formatCount(viewsCount) + " " + getActivity().getResources().getQuantityString(R.plurals.views_counted, viewsCount);
            setTitle(title);
        } catch (Exception ex) {
            return;
        }
    }
}

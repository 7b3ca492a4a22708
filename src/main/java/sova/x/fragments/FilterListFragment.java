package sova.x.fragments;

import android.app.Activity;
import android.widget.Toast;

import sova.api.ApiRequest2;
import sova.api.UserListCallback;
import sova.x.UserProfile;
import sova.x.api.filters.UserFilterList;
import sova.x.data.VKList;

/**
 * A list of the users and communities the viewer filters out (getFilterList()); tapping one takes it
 * off the list (onRemove, then removeProfile once the server agreed).
 */
public abstract class FilterListFragment extends AbsUserListFragment {

    public FilterListFragment() {
        enableSimpleCards(true);
    }

    protected abstract UserFilterList getFilterList();

    /** Takes the profile off the list on the server, and calls removeProfile when that succeeded. */
    protected abstract void onRemove(UserProfile profile);

    /** The screen's title; 0 for none. */
    protected int getHeaderTextRes() {
        return 0;
    }

    /** The text of an empty list; 0 for none. */
    protected int getEmptyTextRes() {
        return 0;
    }

    /** Shown once a user is off the list; 0 for nothing. */
    protected int getUnbanUserTitleRes() {
        return 0;
    }

    /** Shown once a community is off the list; 0 for nothing. */
    protected int getUnbanGroupTitleRes() {
        return 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getHeaderTextRes() != 0) {
            setTitle(getHeaderTextRes());
        }
        if (getEmptyTextRes() != 0) {
            setEmptyText(getEmptyTextRes());
        }
    }

    @Override
    protected void loadPage(int offset, int count) {
        ApiRequest2<VKList<UserProfile>> request = getFilterList().load().setCallback(new UserListCallback<>(this));
        this.currentRequest = request.exec();
    }

    @Override
    public void onProfileClicked(UserProfile profile) {
        onRemove(profile);
    }

    /** Takes the profile's row out of the list. */
    protected final void removeProfile(UserProfile profile) {
        int position = data.indexOf(profile);
        if (position < 0) {
            return;
        }
        data.remove(position);
        getAdapter().notifyItemRemoved(position);
        int message = profile.uid > 0 ? getUnbanUserTitleRes() : getUnbanGroupTitleRes();
        if (message != 0 && getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}

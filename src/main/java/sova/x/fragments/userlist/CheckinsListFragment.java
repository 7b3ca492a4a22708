/*
 * Lists the users who checked in at the place_id from the arguments. Paging follows the server's
 * nextOffset rather than the list's own offset.
 */
package sova.x.fragments.userlist;

import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.x.api.places.CheckinsGet;
import sova.x.fragments.AbsUserListFragment;

public class CheckinsListFragment extends AbsUserListFragment {
    /**
     * nextOffset from the last response. An offset of 0 starts over from 0, and every later page
     * uses this stored value.
     */
    private int offset;

    @Override
    protected void loadPage(int offset, int count) {
        ApiRequest2<CheckinsGet.CheckinsResult> request = new CheckinsGet(getArguments().getInt("place_id"), offset == 0 ? 0 : this.offset, count).setCallback(new ApiCallback2<CheckinsGet.CheckinsResult>(this) {
            @Override
            public void onResult(CheckinsGet.CheckinsResult result) {
                CheckinsListFragment.this.offset = result.nextOffset;
                CheckinsListFragment.this.onDataLoaded(result.users);
            }
        });
        getActivity();
        this.currentRequest = request.execute();
    }
}

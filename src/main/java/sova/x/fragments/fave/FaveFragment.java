package sova.x.fragments.fave;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import me.brasavel.appkit.fragments.LoaderFragment;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.api.e.FaveGetUsersRequest;
import sova.x.data.VKList;
import sova.x.fragments.friends.FriendsFragment;

/**
 * The menu's bookmarks screen, in its plainest form: the people in the user's bookmarks (fave.getUsers).
 */
public class FaveFragment extends LoaderFragment {

    private final ArrayList<UserProfile> users = new ArrayList<>();
    private final RecyclerView.Adapter<FriendsFragment.UserRowHolder> adapter = new RecyclerView.Adapter<FriendsFragment.UserRowHolder>() {
        @Override
        public FriendsFragment.UserRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FriendsFragment.UserRowHolder(parent);
        }

        @Override
        public void onBindViewHolder(FriendsFragment.UserRowHolder holder, int position) {
            holder.bind(users.get(position));
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    };
    private ApiRequest2 request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g(R.string.menu_fave);
        M();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    protected void a() {
        request = new FaveGetUsersRequest(0, 100).setCallback(new ResultListener<VKList<UserProfile>>() {
            @Override
            public void onResult(VKList<UserProfile> result) {
                request = null;
                users.clear();
                if (result != null) {
                    users.addAll(result);
                }
                adapter.notifyDataSetChanged();
                b();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                request = null;
                FaveFragment.this.onError(error.message);
            }
        }).exec();
    }

    @Override
    public void onDestroy() {
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }
}

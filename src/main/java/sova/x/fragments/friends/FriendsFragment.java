package sova.x.fragments.friends;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.api.friends.FriendsGetRequest;
import com.vk.common.VkPaginationList;
import com.vk.core.util.Screen;
import com.vk.imageloader.view.VKCircleImageView;

import java.util.ArrayList;

import me.brasavel.appkit.fragments.LoaderFragment;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.R;
import sova.x.UserProfile;

/**
 * The menu's friends screen: the signed-in user's friends (friends.get), one row each with photo and name.
 */
public class FriendsFragment extends LoaderFragment {

    private final ArrayList<UserProfile> friends = new ArrayList<>();
    private final FriendsAdapter adapter = new FriendsAdapter();
    private ApiRequest2 request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g(R.string.friends);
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
        request = new FriendsGetRequest(0, 0).setCallback(new ResultListener<VkPaginationList<? extends UserProfile>>() {
            @Override
            public void onResult(VkPaginationList<? extends UserProfile> result) {
                request = null;
                friends.clear();
                friends.addAll(result.getItems());
                adapter.notifyDataSetChanged();
                b();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                request = null;
                FriendsFragment.this.onError(error.message);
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

    private final class FriendsAdapter extends RecyclerView.Adapter<UserRowHolder> {
        @Override
        public UserRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserRowHolder(parent);
        }

        @Override
        public void onBindViewHolder(UserRowHolder holder, int position) {
            holder.bind(friends.get(position));
        }

        @Override
        public int getItemCount() {
            return friends.size();
        }
    }

    /** A row of a user list: round photo and name. */
    public static final class UserRowHolder extends RecyclerView.ViewHolder {
        final VKCircleImageView photo;
        final TextView name;

        public UserRowHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Screen.dp(56)));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Screen.dp(12), 0, Screen.dp(12), 0);
            photo = new VKCircleImageView(parent.getContext());
            row.addView(photo, new LinearLayout.LayoutParams(Screen.dp(40), Screen.dp(40)));
            name = new TextView(parent.getContext());
            name.setPadding(Screen.dp(12), 0, 0, 0);
            row.addView(name);
        }

        public void bind(UserProfile user) {
            name.setText(user.fullName);
            photo.load(user.photo);
        }
    }
}

/*
 * Binds one FriendsBlockItem into an app info card. The card has a horizontal strip of screenshots
 * fed by the inner ScreenshotsAdapter, up to four friend avatars with a plural count, and a
 * description that starts short and can be expanded. Tapping the friends row opens
 * GamesFriendFragment with the friends list. Tapping the description or the expand label sets the
 * item's expanded flag and asks the owning adapter to rebind, which is how the full text appears.
 * The expanded state lives in the item rather than the holder, so it stays with the data when
 * views are recycled.
 */
package sova.x.ui.games;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.dto.photo.Photo;
import com.vk.imageloader.view.VKImageView;
import com.vk.lists.decoration.SpacingDecoration;

import java.util.ArrayList;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.Density;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.data.ApiApplication;
import sova.x.fragments.userlist.GamesFriendFragment;
import sova.ui.holder.BaseHolder;

public final class FriendsBlockHolder extends BaseHolder implements View.OnClickListener {

    /**
     * The adapter that holds this row; it is notified after expanding, so bind runs again and sees
     * the new flag.
     */
    private final UsableRecyclerView.Adapter owner;
    /**
     * Created once per holder and kept on its recycler; bind only swaps its photo list.
     */
    private ScreenshotsAdapter screenshotsAdapter = new ScreenshotsAdapter();
    private TextView description, playingText;
    private View expandButton, friendsBlock, divider;

    /**
     * Four avatar slots: friends after the fourth are counted in the text but get no image.
     */
    private final static int imageIds[] = {R.id.image0, R.id.image1, R.id.image2, R.id.image3};
    private VKImageView images[] = new VKImageView[imageIds.length];

    public FriendsBlockHolder(@NonNull Context context, UsableRecyclerView.Adapter adapter) {
        super(R.layout.apps_info_item, context);
        owner = adapter;

        findView(R.id.friends_block).setOnClickListener(this);
        playingText = (TextView) findView(R.id.text_playing_friends);
        divider = findView(R.id.divider);
        for (int i = 0; i < imageIds.length; i++) {
            images[i] = (VKImageView) findView(imageIds[i]);
        }

        LinearLayoutManager layout = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView recyclerView = (RecyclerView) findView(R.id.recycle);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layout);
        // Adds a 4 dp spacing decoration, converted to pixels by Density.dp, between screenshots.
        recyclerView.addItemDecoration(new SpacingDecoration(Density.dp(4.0f)));
        recyclerView.setAdapter(screenshotsAdapter);

        friendsBlock = findView(R.id.friends_block);

        description = (TextView) findView(R.id.description);
        expandButton = findView(R.id.text_expand);

        // The description and the expand label share onClick; any id other than friends_block
        // takes the expand branch.
        description.setOnClickListener(this);
        expandButton.setOnClickListener(this);
    }

    @Override
    public final void bind(Object item) {
        final FriendsBlockItem i = (FriendsBlockItem) item;
        screenshotsAdapter.setPhotos(i.app.screenshots);
        // The friends block and divider appear only for one or more friends; with none they
        // are hidden.
        if (i.friends.size() > 0) {
            friendsBlock.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            friendsBlock.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // Slots below friends.size() show an avatar and the rest are hidden. With 2 friends,
        // image0 and image1 load photos and image2 and image3 go GONE.
        for (int i2 = 0; i2 < images.length; i2++) {
            VKImageView image = images[i2];
            if (i2 < i.friends.size()) {
                image.setVisibility(View.VISIBLE);
                image.load((i2 < 0 || i2 >= i.friends.size()) ? null : i.friends.get(i2).photo);
            } else {
                image.setVisibility(View.GONE);
            }
        }
        // The friend count picks the plural form and is also the format argument.
        playingText.setText(getQuantityString2(R.plurals.games_friends_played, i.friends.size(), new Object[]{i.friends.size()}));
        // The expand label is skipped when the full text is at most one character longer than the
        // short one: a 101-character description against a 100-character short one shows in full.
        // If either text is null, noExpand is false, so the short text shows with the label unless
        // already expanded.
        final boolean noExpand = i.app.description != null && i.app.shortDescription != null && i.app.description.length() <= i.app.shortDescription.length() + 1;
        if (i.expanded || noExpand) {
            description.setText(i.app.description);
            expandButton.setVisibility(View.GONE);
        } else {
            description.setText(i.app.shortDescription);
            expandButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.friends_block) {
            new GamesFriendFragment.Builder(((FriendsBlockItem) getItem()).friends).open(v.getContext());
        } else if (!((FriendsBlockItem) getItem()).expanded) {
            ((FriendsBlockItem) getItem()).expanded = true;
            // Expansion only goes one way: once expanded, later taps do nothing. The whole owner
            // adapter is rebound, not just this row.
            owner.notifyDataSetChanged();
        }
    }

    public final class ScreenshotsAdapter extends UsableRecyclerView.Adapter {

        private ArrayList<Photo> photos = new ArrayList<>();

        public final void setPhotos(ArrayList<Photo> list) {
            // A null list becomes an empty one, so getItemCount can always call size().
            if (list == null) {
                list = new ArrayList<>();
            }
            photos = list;
            notifyDataSetChanged();
        }

        @Override
        public final int getItemCount() {
            return photos.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_screenshot, parent, false);
            return new ScreenshotViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ScreenshotViewHolder viewHolder = (ScreenshotViewHolder) holder;

            Photo.Size size = photos.get(position).getSize('h');
            // Only the 'h' size is used. Screenshots lacking it, or with zero height, get no size
            // set and their image cleared, so no aspect ratio is taken from a zero height.
            if (size != null && size.height != 0) {
                viewHolder.image.setImageSize(size.width, size.height);
                viewHolder.image.load(size.url);
            } else {
                viewHolder.image.load((String) null);
            }
        }

        public final class ScreenshotViewHolder extends UsableRecyclerView.ViewHolder {

            public VKImageView image;

            public ScreenshotViewHolder(View itemView) {
                super(itemView);
                image = (VKImageView) itemView.findViewById(R.id.image);
            }
        }
    }

    /**
     * Row state kept by the owning list; expanded starts false and only onClick sets it.
     */
    public final static class FriendsBlockItem {
        ApiApplication app;
        ArrayList<UserProfile> friends;
        boolean expanded = false;

        public FriendsBlockItem(ApiApplication app, ArrayList<UserProfile> friends) {
            this.app = app;
            this.friends = friends;
        }
    }
}

/*
 * Shows a paged grid of gifts received by one user, either a passed profile or the signed-in
 * account. GridFragment drives paging: loadPage issues GiftsGet for each range, and the results
 * fill data. When the list is one's own and gifts are enabled, the adapter interleaves a "send
 * gift" row after every gift, mapping each adapter position to a data index by halving it. Gift
 * rows open the sender's profile on tap and offer a popup to view the sender's gifts or delete the
 * gift. The send row and the floating button open the gift catalog. Builder fills the "user" and
 * "title" arguments that onCreate and onViewCreated read.
 */
package sova.x.fragments.gifts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.core.drawable.TintedDrawable;
import com.vk.imageloader.view.VKImageView;
import com.vk.dto.user.UserProfileGift;
import com.vk.navigation.FragmentLauncher;
import com.vk.profile.base.BaseProfileFragment;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.TimeUtils;
import sova.x.UserProfile;
import sova.x.VKApplication;
import sova.api.ApiCallback2;
import sova.api.UserListCallback;
import sova.x.api.gifts.GiftDeleteRequest;
import sova.x.api.gifts.GiftsGet;
import sova.x.api.models.GiftItem;
import sova.x.auth.AuthSession;
import sova.x.fragments.base.GridFragment;
import sova.ui.holder.BaseHolder;
import sova.x.ui.recyclerview.RecyclerDecoration;
import sova.x.ui.recyclerview.SpanLayoutManager;

public class ProfileGiftsFragment extends GridFragment<GiftItem> implements View.OnClickListener {

    /**
     * Set in onCreate to the uid of the "user" argument, or to the session's own uid when none was
     * passed. Every isMe check below compares against this value.
     */
    int userId;
    Drawable placeholder;

    /**
     * Null means the signed-in account's own list. onClick passes it on unchanged to the catalog.
     */
    @Nullable
    UserProfile user;

    public ProfileGiftsFragment() {
        super(25);
        setContentLayout(R.layout.fab_loader_fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, though the "user" key may be absent.
        user = getArguments().getParcelable("user");
        userId = user == null ? AuthSession.current().getUid() : user.uid;
        placeholder = getResources().getDrawable(R.drawable.gift_placeholder);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For another user the title comes from the "title" argument, which both Builder.setTitle
        // and the gifts-of menu entry fill.
        setTitle(AuthSession.isMe(userId) ? getString(R.string.gifts_my) : getArguments().getString("title"));

        ImageView fab = (ImageView) view.findViewById(R.id.fab);
        // The button sends a gift, so it is hidden on one's own list or when gifts are disabled.
        // Its behavior is cleared so the CoordinatorLayout stops applying it to the hidden view.
        if (AuthSession.isMe(userId) || !AuthSession.current().giftsEnabled()) {
            fab.setVisibility(View.GONE);
            CoordinatorLayout.LayoutParams fabLayoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            fabLayoutParams.setBehavior(null);
        }
        else {
            fab.setImageDrawable(new TintedDrawable(getResources().getDrawable(R.drawable.ic_gift_24), Color.WHITE));
            fab.setOnClickListener(this);
        }

        list.setDrawSelectorOnTop(true);
        // Starts from the child's own bounds. For a gift row, it finds the view's index among
        // laid-out children and extends the bottom to the following send row, so the pressed
        // highlight covers both rows.
        list.setSelectorBoundsProvider(new UsableRecyclerView.SelectorBoundsProvider() {
            @Override
            public final void getSelectorBounds(View view, Rect outRect) {
                final UsableRecyclerView.ViewHolder vh = list.getChildHolder(view);
                outRect.left = view.getLeft();
                outRect.right = view.getRight();
                outRect.top = view.getTop();
                outRect.bottom = view.getBottom();

                // A gift's selector also covers the "send gift" row below it
                if (vh instanceof GiftHolder) {
                    RecyclerView.LayoutManager layoutman = list.getLayoutManager();
                    for (int i = 0; i < layoutman.getChildCount(); i++) {
                        View item = layoutman.getChildAt(i);
                        if (item == view) {
                            // i + 1 can be past the last laid-out child, which is why next is
                            // null-checked.
                            View next = layoutman.getChildAt(i + 1);
                            if (next != null) {
                                UsableRecyclerView.ViewHolder nvh = list.getChildHolder(next);
                                if (nvh instanceof SendGiftHolder) {
                                    outRect.bottom = next.getBottom();
                                }
                            }
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * A divider decoration that reads per-item info from the adapter, which implements
     * ItemInfoProvider. The line is half a dp thick but at least one pixel. createItemDecoration
     * sets its paddings, and SendGiftHolder reads them back to measure free width.
     */
    final RecyclerDecoration itemDecoration2 = new RecyclerDecoration((RecyclerDecoration.ItemInfoProvider) getAdapter(),
            Math.max(1, Dimens.dp(0.5f)), 637534208, 0);

    @Override
    protected final SpanLayoutManager createItemDecoration() {
        SpanLayoutManager spanLayoutManager = new SpanLayoutManager(getAdapter(), !isTablet);
        int vpx = Dimens.dp(8);
        int hpx;
        // Wide screens get centred side padding. For example, screenWidth 1024 gives possibleWidth
        // 184 and (184 - 84) / 2 = 50, so Dimens.dp(50). Exactly 924 gives 0, raised to the floor of 16.
        if (screenWidth >= 924) {
            int possibleWidth = screenWidth - 840;
            hpx = Dimens.dp(Math.max(16, (possibleWidth - 84) / 2));
        }
        else {
            hpx = 0;
        }
        // The list itself is padded by hpx only, while the decoration gets hpx plus the post side
        // padding on each side.
        int sidePadding = getResources().getDimensionPixelSize(R.dimen.post_side_padding) + hpx;
        list.setPadding(hpx, vpx, hpx, 0);
        list.addItemDecoration(itemDecoration2.setPaddings(sidePadding, sidePadding));
        return spanLayoutManager.setVerticalPadding(vpx);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips loading when data already holds items.
        if (data == null || data.isEmpty())
            startLoading();
    }

    @Override
    protected final void loadPage(final int from, final int count) {
        // The request is kept in currentRequest, and results flow back through UserListCallback
        // bound to this fragment.
        currentRequest = new GiftsGet(userId, from, count)
                .setCallback(new UserListCallback(this))
                .exec();
    }

    final void openCatalog(UserProfile user) {
        // A null user is passed on as is, together with the fixed "profile_gifts" string.
        GiftsCatalogFragment.open(getActivity(), user, "profile_gifts");
    }

    @Override
    public void onClick(View v) {
        openCatalog(user);
    }

    /**
     * When canSendGifts holds, positions are doubled: even positions show gift position/2, and odd
     * positions show the send row for that same gift. For example, 3 gifts give 6 positions, and
     * position 5 is the send row of data index 2. Otherwise positions map one to one and every row
     * is a gift.
     */
    private final class GiftAdapter extends GridFragment<GiftItem>.ItemAdapter<BaseHolder<GiftItem>> implements RecyclerDecoration.ItemInfoProvider {
        @SuppressWarnings("unchecked")
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BaseHolder<GiftItem>) holder, position);
        }

        // Every gift gets a "send gift" row after it
        private boolean canSendGifts() {
            return (user == null || AuthSession.isMe(user.uid)) && AuthSession.current().giftsEnabled();
        }

        @Override
        public final String getImageURL(int position, int itemWidth) {
            // Only gift rows carry images, and the position is halved first to reach the data
            // index. itemWidth 0 selects the gift thumbnail; any other value selects the sender's
            // photo.
            if (getItemViewType(position) == 0) {
                if (canSendGifts())
                    position >>= 1;
                GiftItem gift = data.get(position);
                return itemWidth == 0 ? gift.gift.thumb : gift.from.photo;
            }
            return null;
        }

        @Override
        public final int getSpanSize(int position) {
            if (getItemViewType(position) == 0) {
                if (canSendGifts())
                    position >>= 1;
                // A gift with a known sender spans 2, an anonymous one spans 1, and send rows
                // report 0.
                return data.get(position).from != null ? 2 : 1;
            }
            return 0;
        }

        @Override
        public final int getItemFlags(int position) {
            if (canSendGifts()) {
                // Gift rows get 0x18|2 = 0x1A and send rows 0x18|4 = 0x1C. Without send rows,
                // every item gets 0b11110 = 0x1E, which is both of those values combined.
                return 0x18 | (getItemViewType(position) == 0 ? 2 : 4);
            }
            return 0b11110;
        }

        @Override
        public final int getItemCount() {
            // Shifting by one doubles the count, so 25 loaded gifts become 50 positions.
            return super.getItemCount() << (canSendGifts() ? 1 : 0);
        }

        @Override
        public final int getItemViewType(int position) {
            return canSendGifts() && position % 2 == 1 ? 1 : 0;
        }

        @Override
        public final void bindItem(BaseHolder<GiftItem> helper, int position) {
            // Converts the adapter position to a data index before base binding. A send row at
            // position 7 therefore binds data index 3, the same gift as position 6.
            super.bindItem(helper, canSendGifts() ? position >> 1 : position);
        }

        @Override
        public final boolean isFullSpan(int position) {
            // Gift rows take the full width only when send rows are interleaved.
            return canSendGifts() && getItemViewType(position) == 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 is a gift row and 1 a send row, matching getItemViewType.
            return viewType == 0 ? new GiftHolder(parent) : new SendGiftHolder(parent);
        }
    }

    @Override
    protected final GridFragment.ItemAdapter createAdapter() {
        return new GiftAdapter();
    }

    @Override
    protected final int getSpanCount() {
        return 1;
    }

    private final class GiftHolder extends BaseHolder<GiftItem>
            implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, UsableRecyclerView.Clickable {
        private View actions = findView(R.id.actions);
        private VKImageView photo = (VKImageView) findView(R.id.photo),
                            giftImage = (VKImageView) findView(R.id.gift);
        private TextView date = (TextView) findView(R.id.date),
                         username = (TextView) findView(R.id.username),
                         title = (TextView) findView(R.id.title),
                         subtitle = (TextView) findView(R.id.subtitle);
        @Override
        public final void bind(GiftItem item) {
            // Without a sender photo the controller is cleared, so a recycled view does not keep a
            // previous sender's picture.
            if (item.from != null && !TextUtils.isEmpty(item.from.photo))
                photo.load(item.from.photo);
            else
                photo.setController(null);
            if (item.gift != null)
                giftImage.load(item.gift.thumb);
            String dateStr = TimeUtils.formatTime((int) item.date, VKApplication.appContext.getResources());
            username.setText(item.from != null ? item.from.fullName : getString(R.string.gifts_anonymous));
            date.setText(dateStr);
            title.setText(item.message);
            // The private marker is shown only on one's own list.
            subtitle.setVisibility(item.isPrivate() && AuthSession.isMe(userId) ? View.VISIBLE : View.GONE);

            // This must run after the subtitle's visibility is set. The title hides only when the
            // message is empty and the subtitle is hidden.
            title.setVisibility(TextUtils.isEmpty(item.message) && subtitle.getVisibility() == View.GONE ?
                    View.GONE : View.VISIBLE);
            // Mirrors the two popup entries built in onClick, so the button shows only when at
            // least one entry would be added.
            actions.setVisibility((item.from != null && item.from.canSeeGifts) || AuthSession.isMe(userId) ?
                    View.VISIBLE : View.GONE);
        }

        public GiftHolder(ViewGroup parent) {
            super(R.layout.list_item_gift, parent);
            actions.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            // Clicks can arrive before any item is bound.
            if (getItem() == null) return;
            // Tapping the row opens the sender's profile. Anonymous gifts with fromId 0 do
            // nothing.
            if (v == itemView) {
                if (getItem().fromId != 0) {
                    new BaseProfileFragment.ProfileArgs(getItem().fromId).go(getActivity());
                }
            }
            if (v == actions) {
                PopupMenu popup = new PopupMenu(getActivity(), v);
                // String resource ids double as menu item ids, so onMenuItemClick can switch on
                // the same constants.
                if (getItem().from != null && getItem().from.canSeeGifts)
                    popup.getMenu().add(0, R.string.gifts_of_placeholder, 0,
                            getFormattedString(R.string.gifts_of_placeholder, getItem().from.firstName));
                if (AuthSession.isMe(userId))
                    popup.getMenu().add(0, R.string.delete, 0, R.string.delete);
                popup.setOnMenuItemClickListener(this);
                popup.show();
            }
        }

        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.string.gifts_of_placeholder: {
                    GiftItem g = getItem();
                    Bundle args = new Bundle();
                    // Reopens this fragment for the sender, setting the same "user" and "title"
                    // arguments that Builder would.
                    args.putParcelable("user", g.from);
                    args.putString("title", ProfileGiftsFragment.this.getString(R.string.gifts_of_placeholder, g.from.firstName));
                    FragmentLauncher.start(ProfileGiftsFragment.class, args, getActivity());
                    break;
                }
                case R.string.delete: {
                    final GiftItem g = getItem();
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.gift_delete_confirm)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Deletion happens only after the dialog is confirmed. A true
                                    // result removes the gift from data locally and redraws
                                    // without reloading; any other result leaves the list
                                    // unchanged.
                                    new GiftDeleteRequest(g)
                                            .setCallback(new ApiCallback2() {
                                                @Override
                                                public final void onSuccess(Object result) {
                                                    if ((Boolean) result) {
                                                        data.remove(g);
                                                        updateList();
                                                        Toast.makeText(getActivity(),
                                                                R.string.gift_deleted_successfully,
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }).wrapProgress(getActivity()).exec();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                    break;
                }
            }
            return true;
        }

        @Override
        public final void onClick() {
            // Row taps from the recycler are routed through the View overload with itemView, so
            // they take the profile branch.
            onClick(itemView);
        }
    }

    private final class SendGiftHolder extends BaseHolder<GiftItem> implements UsableRecyclerView.Clickable {
        /**
         * The label is the item view's first child.
         */
        private TextView actionButton = (TextView) ((ViewGroup) itemView).getChildAt(0);
        @Override
        public final void bind(GiftItem item) {
            // Send rows for gifts with a positive sender id are 49dp tall. Others collapse to
            // height 0, so their interleaved position still exists but takes no space.
            if (item.from != null && item.fromId > 0) {
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                if (params == null)
                    params = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(49));
                else
                    params.height = Dimens.dp(49);
                itemView.setLayoutParams(params);
                String text = getString(R.string.profile_gifts_action_long);
                // The width the long label needs: text width plus drawable padding, both
                // horizontal paddings, and the width of the left icon set in the constructor.
                int width = (int) (actionButton.getPaint().measureText(text)
                        + actionButton.getCompoundDrawablePadding()
                        + actionButton.getPaddingLeft()
                        + actionButton.getPaddingRight()
                        + actionButton.getCompoundDrawables()[0].getIntrinsicWidth());
                // Uses the short label when that width exceeds what remains after the list's and
                // the decoration's side paddings. For example, a 1080 px list with no padding and
                // a decoration of 48 px per side leaves 984 px.
                boolean useShortText = width > list.getWidth() - list.getPaddingLeft() - list.getPaddingRight()
                                                                       - itemDecoration2.getLeftPadding() - itemDecoration2.getRightPadding();
                actionButton.setText(useShortText ? getString(R.string.profile_gifts_action) : text);
            }
            else {
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                if (params == null)
                    params = new GridLayoutManager.LayoutParams(GridLayoutManager.LayoutParams.MATCH_PARENT, 0);
                else
                    params.height = 0;
                itemView.setLayoutParams(params);
            }
        }

        public SendGiftHolder(ViewGroup parent) {
            super(R.layout.list_item_gift_send, parent);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(
                    new TintedDrawable(getDrawable2(R.drawable.ic_gift_24), -11435592), null, null, null);
        }

        @Override
        public final void onClick() {
            // Opens the catalog for the sender of this row's gift; rows without a sender do
            // nothing.
            if (getItem() != null && getItem().from != null)
                openCatalog(getItem().from);
        }
    }

    /**
     * Fills the "user" and "title" arguments read by onCreate and onViewCreated.
     */
    public static final class Builder extends FragmentLauncher {

        public Builder() {
            super(ProfileGiftsFragment.class);
        }

        public final ProfileGiftsFragment.Builder setUser(UserProfileGift user) {
            args.putParcelable("user", user);
            return this;
        }

        public final ProfileGiftsFragment.Builder setTitle(String userName) {
            // Formats the title with the same gifts-of string used by the popup entry.
            args.putCharSequence("title", VKApplication.appContext.getResources().getString(R.string.gifts_of_placeholder, userName));
            return this;
        }
    }
}

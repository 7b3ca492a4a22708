/*
 * Shows the gifts of one catalog category as a grid for sending to one or more users. The
 * category, recipient ids, balance and ref arrive as fragment arguments, which open packs into a
 * Bundle; loadPage shows the category's gift list in a single step. getSpanCount derives the card
 * width from the list height and the column count from the list width. Every rebind applies that
 * width to the holder. A receiver registered in onCreate and unregistered in onDestroy updates the
 * shown gifts after a send broadcast. Tapping a gift opens the send screen, or shows a toast if
 * the gift is disabled.
 */
package sova.x.fragments.gifts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.vk.navigation.FragmentLauncher;

import java.util.ArrayList;
import java.util.Arrays;

import me.brasavel.appkit.utils.Dimens;

import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.x.api.models.CatalogedGift;
import sova.x.api.models.GiftCategory;
import sova.x.callbacks.ItemClickListener;
import sova.x.fragments.base.GridFragment;
import sova.ui.holder.BaseHolder;
import sova.x.ui.recyclerview.SpacingDecoration;

public class GiftCategoryFragment extends GridFragment<CatalogedGift> {
    private GiftCategory category;
    private ArrayList<Integer> userIds;
    @Nullable
    private Integer currentUserId;
    /**
     * Forwarded unchanged to the send screen.
     */
    private int balance;

    final ItemClickListener<CatalogedGift> giftClickListener = new ItemClickListener() {
        @Override
        public final void onItemClick(Object gift) {
            onGiftSelected((CatalogedGift) gift);
        }
    };

    private int paddingPx;
    int minCardSize;
    /**
     * Recomputed by getSpanCount and applied to each holder when it is created or bound.
     */
    int cardWidth;
    private final SpacingDecoration spacingDecoration = new SpacingDecoration();
    /**
     * Insets of the card background drawable; they stay zero if the drawable is missing.
     */
    private final Rect padding = new Rect();

    private final BroadcastReceiver giftSentReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The broadcast carries the sent gift and the recipient ids. The gift is looked up by
            // id in this category, and nothing changes when the category has no id map or the gift
            // is absent.
            CatalogedGift gift = intent.getParcelableExtra("gift");
            int[] arr = intent.getIntArrayExtra("user_ids");
            boolean updated = false;
            if (category.giftsById != null) {
                CatalogedGift g = category.giftsById.get(gift.gift.id);
                if (g != null) {
                    // Arrays.binarySearch gives a defined result only if user_ids is sorted
                    // ascending. A sticker gift is disabled only when the single current recipient
                    // is among the ids.
                    if (g.gift.stickersProductId != null && currentUserId != null && Arrays.binarySearch(arr, currentUserId) >= 0) {
                        g.disabled = true;
                        updated = true;
                    }

                    if (g.remaining != null) {
                        // One copy is used per recipient. Example: remaining 5 and three ids leave
                        // 2; a gift that then reports sold out is removed from the shown list.
                        g.remaining -= arr.length;
                        if (g.isSoldOut()) {
                            category.gifts.remove(g);
                        }
                        updated = true;
                    }

                    // The grid is redrawn only when something changed and an adapter exists.
                    if (updated && getAdapter() != null) {
                        getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }
    };

    public GiftCategoryFragment() {
        super(Integer.MAX_VALUE);
        setWindowLayout(R.layout.window_content_layout);
    }

    public static void open(Activity activity, ArrayList<Integer> uids, GiftCategory category, int balance, String ref) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("uids", uids);
        args.putParcelable("data", category);
        args.putInt("balance", balance);
        args.putString("ref", ref);

        // Inside a tablet dialog the fragment replaces the current content. Otherwise it starts a
        // new dialog with the gifts background color.
        if (activity instanceof TabletDialogActivity) {
            ((TabletDialogActivity) activity).showFragment(GiftCategoryFragment.class, args);
        } else {
            new FragmentLauncher(GiftCategoryFragment.class, new TabletDialogActivity.DialogArgs()
                    .setBackgroundColor(R.color.gifts_dialog_bg), args).startNow(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Drawable bgDrawable = getResources().getDrawable(R.drawable.bg_gift_card);
        if (bgDrawable != null) {
            bgDrawable.getPadding(padding);
        }
        // The background's own left inset is subtracted so that it and the list padding together
        // add up to the category padding dimension.
        paddingPx = getResources().getDimensionPixelSize(R.dimen.gifts_category_padding) - padding.left;
        minCardSize = getResources().getDimensionPixelSize(R.dimen.gift_category_min_size);
        balance = getArguments().getInt("balance");
        userIds = getArguments().getIntegerArrayList("uids");
        if (userIds.size() == 1) {
            currentUserId = userIds.get(0);
        }
        setSwipeRefreshEnabled(false);

        // Only broadcasts from senders holding that permission are delivered to the receiver.
        getActivity().registerReceiver(giftSentReceiver, new IntentFilter("sova.x.ACTION_GIFT_SENT"),
                "sova.x.permission.ACCESS_DATA", null);
    }

    @Override
    protected final sova.x.ui.recyclerview.SpanLayoutManager createItemDecoration() {
        // Removing the decoration first leaves exactly one copy however often this runs. Returning
        // null means no layout manager is handed back.
        list.removeItemDecoration(spacingDecoration);
        list.addItemDecoration(spacingDecoration);
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        setNavigationIcon(R.drawable.ic_back_24);

        getToolbar().setNavigationOnClickListener((View.OnClickListener) getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!loaded)
            startLoading();
    }

    @Override
    protected final void loadPage(int offset, int count) {
        // offset and count are ignored; the whole category comes from the arguments in one call.
        // This is also where the receiver's category field gets set.
        category = getArguments().getParcelable("data");
        setTitle(category.title);
        onDataLoaded(category.gifts);
    }

    @Override
    protected final ItemAdapter<?> createAdapter() {
        return new ItemAdapter<CatalogGiftHolder>() {
            @Override
            public final void bindItem(CatalogGiftHolder baseHolder, int position) {
                bindGift(baseHolder, position);
            }

            @Override
            public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindGift((CatalogGiftHolder) holder, position);
            }

            // Applying cardWidth before the base binding lets a rebound holder take the width from
            // the latest getSpanCount.
            private void bindGift(CatalogGiftHolder holder, int position) {
                super.bindItem(holder.setFixedSize(cardWidth), position);
            }

            @Override
            public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new CatalogGiftHolder(parent).setClickListener(giftClickListener).setFixedSize(cardWidth);
            }

            @Override
            public final String getImageURL(int position, int image) {
                // Every card asks for an image sized to minCardSize, whatever cardWidth is.
                return data.get(position).gift.getImageUrl(minCardSize);
            }

            @Override
            public final int getImageCountForItem(int position) {
                return 1;
            }
        };
    }

    @Override
    protected final int getSpanCount() {
        // Card width is chosen so the height holds about n+0.6 cards, where n is a whole number.
        // Example: padding.top 10, a margin of 80 px, minCardSize 200 and contentHeight 1100 give
        // 1100/290 = 3.79. The fraction 0.79 is above 0.6, so calc = 1100/3.6 = 305.5 and
        // cardWidth = 305 - 90 = 215. A fraction between 0.25 and 0.6 keeps cardWidth at
        // minCardSize.
        final int contentHeight = list.getHeight() - paddingPx;
        final int cardMarginPx = Dimens.dp(40);
        final float holderHeight = padding.top + cardMarginPx + minCardSize;
        float spanCountSize = contentHeight / holderHeight;
        float spanCount = spanCountSize - (int) spanCountSize;

        cardWidth = minCardSize;
        if (spanCount <= 0.25f || spanCount > 0.6f) {
            float calc = contentHeight / ((int) (spanCountSize - 0.5f) + 0.6f);
            cardWidth = (int) (calc - (padding.top + cardMarginPx));
        }

        // Columns come from the width. Example: a width of 1080 minus 2×20 padding is 1040, and a
        // card is 10+10+215 = 235, giving 4 columns. The spare (1040 - 940)/3 = 33 px goes between
        // them.
        int totalWidth = list.getWidth() - paddingPx - paddingPx;
        int w = padding.left + padding.right + cardWidth;
        int spanCount_ = totalWidth / w;
        // a single column has no gaps between columns
        int spacing = spanCount_ != 1 ? (totalWidth - spanCount_ * w) / (spanCount_ - 1) : 0;
        spacingDecoration.setSpanAndSpacing(spanCount_, spacing);
        // Rebinds every holder so each picks up the new cardWidth.
        getAdapter().notifyDataSetChanged();

        return spanCount_;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        getActivity().unregisterReceiver(giftSentReceiver);
    }

    final void onGiftSelected(CatalogedGift gift) {
        // A disabled gift shows a toast, with a sticker-specific message when the gift has a
        // stickers product id.
        if (!gift.disabled) {
            GiftSendFragment.open(getActivity(), userIds, gift, balance, getArguments().getString("ref"));
        } else {
            Toast.makeText(getActivity(), gift.gift.stickersProductId == null ? R.string.gift_disabled_error :
                    R.string.gift_sticker_disabled_error, Toast.LENGTH_SHORT).show();
        }
    }
}

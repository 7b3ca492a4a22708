/*
 * Shows one sticker pack in a centered dialog: a self-advancing pager of its sticker images over a
 * parallax background, with title, subtitle, info and a buy button whose state StickerItemHolder
 * sets. The static entry points either take a loaded item or fetch one by id, then start this
 * fragment with the item and referrer in its arguments. onCreate builds the filtered stickerPaths
 * array that the inner pager adapter reads. The broadcast receiver, registered between onStart and
 * onStop, rebuilds that array and rebinds the views when the same pack changes. Clicks go to
 * PurchasesManager, and activity results reach it through the handler registered with the host
 * ScreenRegistry.
 */
package sova.x.fragments.stickers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.core.drawable.CircularProgressDrawable;
import com.vk.core.util.ToastUtils;
import com.vk.dto.stickers.StickerStockItem;
import com.vk.imageloader.view.VKHorizontalParallaxImageView;
import com.vk.imageloader.view.VKImageView;
import com.vk.navigation.ActivityResultHandler;
import com.vk.navigation.FragmentLauncher;
import com.vk.navigation.ScreenRegistry;
import com.vk.stickers.StickerCache;
import com.vk.stickers.StickerGridConfig;
import com.vk.stickers.views.animation.StickerAnimationView;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.fragments.AppKitFragment;

import sova.x.Density;
import sova.x.FragmentDialogActivity;
import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.api.ApiCallback2;
import sova.api.store.StickerStockItemRequest;
import sova.api.store.StickerStockItemRequest;
import sova.x.data.PurchasesManager;
import sova.x.ui.FlowLayout;
import sova.x.ui.pager.InfinitePagerAdapter;
import sova.ui.widget.ViewPagerInfinite;

/**
 * Стикер пак с описанием
 */
public class StickersDetailsFragment extends AppKitFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, ActivityResultHandler {

    /**
     * Buy button, done mark, progress and error views; bindItem passes all four to
     * StickerItemHolder.applyState, which chooses what each of them shows.
     */
    TextView actionButton;
    View okView;
    ProgressBar progressBar;
    View errorView;

    /**
     * Pager over stickerPaths wrapped in an InfinitePagerAdapter; its scroll position drives both
     * parallaxBackground and pagerDots.
     */
    ViewPagerInfinite pager;
    VKHorizontalParallaxImageView parallaxBackground;

    TextView titleView;
    TextView subtitleView;
    TextView infoView;
    PagerDotsView pagerDots;

    /**
     * Pack being shown; read from the "data" argument in onCreate, and replaced by the broadcast
     * copy when the receiver finds the two equal.
     */
    StickerStockItem stickerItem;
    PurchasesManager<StickerStockItem> purchasesManager;

    /**
     * Takes STICKERS_UPDATED broadcasts only for a pack equal to the shown one, then rebuilds the
     * paths and rebinds the views; through bindItem this can also close the dialog once purchased
     * is set.
     */
    BroadcastReceiver stickersUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "sova.x.STICKERS_UPDATED":
                    StickerStockItem item = intent.getParcelableExtra("item");
                    if (stickerItem.equals(item)) {
                        stickerItem = item;
                        loadStickerPaths();
                        bindItem(stickerItem);
                    }
                    break;
            }
        }
    };

    /**
     * Set by the purchase listener in onClick; bindItem reads it and, when true, closes the host
     * activity about a second later.
     */
    boolean purchased = false;
    /**
     * Sticker image paths left after loadStickerPaths filters them; null until onCreate runs, and
     * its length is the pager adapter's page count.
     */
    private String[] stickerPaths = null;


    /**
     * Opens the fragment in a dialog activity 360dp wide with 32dp margins, centered on a white
     * background. The "data" and "referrer" keys here are the ones onCreate reads back, and
     * onCreate copies the referrer onto the unpacked item again.
     */
    public static void show(StickerStockItem stockItem, Context context) {
        Bundle args = new Bundle();
        args.putParcelable("data", stockItem);
        args.putString("referrer", stockItem.getReferrer());
        FragmentLauncher launcher =
                new FragmentLauncher(StickersDetailsFragment.class,
                        new TabletDialogActivity.DialogArgs(FragmentDialogActivity.class)
                                .setWidth(Dimens.dp(360))
                                .setMargin(Dimens.dp(32))
                                .setGravity(Gravity.CENTER)
                                .setBackgroundColor(android.R.color.white)
                                .setWindowAnimations(R.style.StickerDialogAnim),
                        args);

        launcher.startNow(context);
    }

    /**
     * Fetches the pack by id, sets the given referrer on the result and hands it to show; the
     * dialog opens only from onSuccess, so it opens only when the request succeeds.
     */
    public static void showById(int stickerId, final String referrer, final Context context) {
        // загружаем стикерпак по id
        new StickerStockItemRequest(stickerId)
                .setCallback(new ApiCallback2(context) {
                    @Override
                    public void onSuccess(Object result) {
                        StickerStockItem stickerStockItem = (StickerStockItem) result;
                        stickerStockItem.setReferrer(referrer);
                        show(stickerStockItem, context);
                    }
                })
                .wrapProgress(context)
                .exec();
    }

    /**
     * Works like showById, except that a fetched pack that is both purchased and active makes the
     * shared StickerCache reload before the dialog opens.
     */
    public static void showAndActivate(final int stickerId, final String referrer, final Activity activity, final boolean activate) {
        // загружаем стикерпак по id
        new StickerStockItemRequest(stickerId)
                .setCallback(new ApiCallback2(activity) {
                    @Override
                    public void onSuccess(Object result) {
                        StickerStockItem stickerStockItem = (StickerStockItem) result;
                        stickerStockItem.setReferrer(referrer);
                        if (stickerStockItem != null) {
                            if (stickerStockItem.isPurchased()) {
                                if (stickerStockItem.isActive()) {
                                    StickerCache.getInstance().reload();
                                }
                            }
                        }
                        show(stickerStockItem, activity);
                    }
                }).wrapProgress(activity).exec();
    }

    /**
     * The host activity must implement ScreenRegistry, or this cast fails; registering lets the
     * activity forward results to onActivityResult, and onDetach removes the registration.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((ScreenRegistry)activity).addActivityResultHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stickerItem = getArguments().getParcelable("data");
        // The paths are built here, before onViewCreated sets the pager adapter, whose getCount
        // reads stickerPaths.
        loadStickerPaths();
        stickerItem.setReferrer(getArguments().getString("referrer"));
        // Its purchase results arrive only through onActivityResult, which depends on the
        // ScreenRegistry registration made in onAttach.
        purchasesManager = new PurchasesManager<>(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sticker_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        actionButton = (TextView) view.findViewById(R.id.sticker_button);
        okView = view.findViewById(R.id.sticker_ok);
        progressBar = (ProgressBar) view.findViewById(R.id.sticker_progress);
        errorView = view.findViewById(R.id.sticker_error);

        pager = (ViewPagerInfinite) view.findViewById(R.id.pager);
        parallaxBackground = (VKHorizontalParallaxImageView) view.findViewById(R.id.iv_parallax_bg);

        titleView = (TextView) view.findViewById(R.id.title);
        subtitleView = (TextView) view.findViewById(R.id.subtitle);
        infoView = (TextView) view.findViewById(R.id.info);
        pagerDots = (PagerDotsView) view.findViewById(R.id.pager_dots_wrap);

        actionButton.setOnClickListener(this);
        errorView.setOnClickListener(this);
        // The dots must be set up after the adapter, because setViewPager creates one dot per real
        // page of the InfinitePagerAdapter.
        pager.setAdapter(new InfinitePagerAdapter(new StickerPagerAdapter()));
        pager.addOnPageChangeListener(this);
        pagerDots.setViewPager(pager);

        // Replaces the bar's progress drawable with a circular one that has a stroke width of 2.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(false);
        circularProgressDrawable.setColors(0xfff0f0f0, 0xffbfbfbf);
        circularProgressDrawable.setStrokeWidth(2f);
        circularProgressDrawable.disableSizeLimit(false);
        circularProgressDrawable.hideBackground(false);
        progressBar.setProgressDrawable(circularProgressDrawable);


        parallaxBackground.load(stickerItem.getBackgroundImage());
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter is = new IntentFilter();
        is.addAction("sova.x.STICKERS_UPDATED");
        // The receiver accepts only broadcasts from senders holding the
        // sova.x.permission.ACCESS_DATA permission; onStop unregisters it.
        getActivity().registerReceiver(stickersUpdatedReceiver, is, "sova.x.permission.ACCESS_DATA", null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding waits until this point, after onViewCreated has found every view that bindItem
        // writes to.
        bindItem(stickerItem);
    }

    /**
     * Rebuilds stickerPaths from the pack's images, keeping ".json" paths only while StickerCache
     * has animations enabled. Example: images {"a.png", "b.json"} give {"a.png"} with animations
     * off, and both entries in order with animations on. A null stickerItem leaves the array
     * unchanged.
     */
    private void loadStickerPaths() {
        if (stickerItem == null) {
            return;
        }
        List<String> stickerPathsList = new ArrayList<String>();
        for (int i = 0; i < stickerItem.getStickerImages().length; i++) {
            String stickerPath = stickerItem.getStickerImages()[i];
            if (StickerCache.getInstance().areAnimationsEnabled() || !stickerPath.contains(".json")) {
                stickerPathsList.add(stickerPath);
            }
        }
        stickerPaths = stickerPathsList.toArray(new String[stickerPathsList.size()]);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-scroll runs only while the fragment is resumed, because onPause stops it.
        pager.startAutoScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        pager.stopAutoScroll();
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(stickersUpdatedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base state is saved only when the bundle is non-null.
        if (outState != null) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the view references once the view is gone; the pager callbacks check pager for
        // null, so late calls return early.
        super.onDestroyView();
        actionButton = null;
        okView = null;
        progressBar = null;
        errorView = null;

        pager = null;

        titleView = null;
        subtitleView = null;
        infoView = null;

        pagerDots = null;
    }

    @Override
    public void onDetach() {
        ((ScreenRegistry)getActivity()).removeActivityResultHandler(this);
        // The handler was removed just before this call, while getActivity still returned the
        // host.
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards each result to the PurchasesManager created in onCreate; the null check covers
        // a result that arrives before onCreate.
        if (purchasesManager != null) {
            purchasesManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(final View v) {
        // Disables the tapped view for 300 ms, so a quick second tap cannot run this handler
        // again.
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 300);
        // A blocked pack only shows its block message, and a purchased pack does nothing.
        // Otherwise a purchase starts, and its success only sets purchased, leaving the closing of
        // the dialog to the next bindItem.
        if (stickerItem.isPurchaseBlocked()) {
            ToastUtils.showToast(stickerItem.getPurchaseBlockedMessage());
        } else if (!stickerItem.isPurchased())
            purchasesManager.purchase(stickerItem, new PurchasesManager.PurchaseListener() {
                @Override
                public void onPurchased(Object stockerItem) {
                    purchased = true;
                }
                @Override
                public void onPurchaseFailed(Object stockerItem) {

                }
            });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pager == null) {
            return;
        }

        // Any state change stops auto-scroll and only the idle state restarts it, so a drag or
        // settle pauses the automatic advance until the pager rests.
        pager.stopAutoScroll();
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            pager.startAutoScroll();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pager == null) {
            return;
        }
        // Maps the pager position onto the background offset, which runs from 0 at the first real
        // page to -1 at the last. Example: with 5 real pages, position 2 and offset 0.5 give
        // -(2.5)/4 = -0.625.
        float pageCount = ((InfinitePagerAdapter) pager.getAdapter()).getRealCount();
        parallaxBackground.setOffset(-(position + positionOffset) / (pageCount - 1));
    }

    @Override
    public void onPageSelected(int position) {
        // The position comes from the infinite pager and can exceed the dot count; setSelection
        // wraps it.
        pagerDots.setSelection(position);
    }

    /**
     * Fills the texts and the button state from item; it runs at activity creation and on each
     * matching update broadcast. When purchased is set, it posts a close of the host activity 1000
     * ms later on the main looper, and the close happens only if the fragment still has an
     * activity and is visible.
     */
    final void bindItem(StickerStockItem item) {
        titleView.setText(item.getTitle());
        subtitleView.setText(item.getSubtitle());
        infoView.setText(item.getInfo());
        StickerItemHolder.applyState(item, actionButton, okView, progressBar, errorView);

        if (purchased) {
            final Handler handler = new Handler(getActivity().getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && isVisible()) {
                        getActivity().finish();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Builds one page per entry of stickerPaths; each page object is the view itself, which
     * isViewFromObject relies on and destroyItem removes from the container.
     */
    private final class StickerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return stickerPaths.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String path = stickerPaths[position];
            // A ".json" path becomes a StickerAnimationView fixed to the grid sticker size in both
            // directions; any other path is loaded into an image view scaled to fit the page.
            if (path.contains(".json")) {
                if (!StickerCache.getInstance().areAnimationsEnabled()) {
                    VKImageView imageView = new VKImageView(getActivity());
                    return imageView;
                }
                StickerAnimationView stickerAnimationView = new StickerAnimationView(getActivity());
                final FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams();
                layoutParams.fixedWidth = StickerGridConfig.stickerSize;
                layoutParams.fixedHeight = StickerGridConfig.stickerSize;
                stickerAnimationView.setLayoutParams(layoutParams);
                stickerAnimationView.loadAnimation(path);
                container.addView(stickerAnimationView);
                return stickerAnimationView;
            } else {
                VKImageView imageView = new VKImageView(getActivity());
                imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                imageView.load(path);
                container.addView(imageView);
                return imageView;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Row of dots with one dot per real page, where the selected state marks the current page.
     */
    public static class PagerDotsView extends LinearLayout {

        /**
         * One LayoutParams instance is shared by all the dots: 12dp square, with the 1dp left and
         * right margins set once in the static block.
         */
        public static final LayoutParams DOT_PARAMS = new LayoutParams(Density.dp(12), Density.dp(12));

        static {
            int dotMargin = Density.dp(1);
            DOT_PARAMS.rightMargin = dotMargin;
            DOT_PARAMS.leftMargin = dotMargin;
        }

        public PagerDotsView(Context context) {
            super(context);
        }

        public PagerDotsView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setSelection(int pageIndex) {
            // Wraps infinite-pager positions onto the dots; for example, with 5 dots, position 7
            // selects dot 2.
            pageIndex %= getChildCount();
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == pageIndex);
            }
        }

        public void setViewPager(ViewPager viewPager) {
            // Existing children are not removed, so each call appends a full set of dots; the dot
            // at the pager's current item starts selected.
            int pagesCount = ((InfinitePagerAdapter) viewPager.getAdapter()).getRealCount();
            int current = viewPager.getCurrentItem();
            for (int i = 0; i < pagesCount; i++) {
                ImageView dot = new ImageView(getContext());
                Drawable dotDrawable = getResources().getDrawable(R.drawable.sticker_pager_dot);
                dot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                dot.setImageDrawable(dotDrawable);
                dot.setSelected(i == current);
                addView(dot, DOT_PARAMS);
            }
        }
    }
}

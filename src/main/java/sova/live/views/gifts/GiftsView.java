/*
 * Bottom-sheet panel for choosing and sending live gifts. It inflates the layout, arranges gifts
 * in a horizontal grid of one or two rows, and serves as the GiftsListener that the presenter
 * drives. Visibility is held in the sheet behavior's state and the hidden flag, which setHidden,
 * toggle, isChecked, the sheet callbacks and the send button all change; onSizeChanged re-applies
 * that state after layout. onMeasure computes the row count and content height that onSizeChanged
 * passes on as span count and peek height. Lifecycle calls are forwarded to the presenter, which
 * must be set before the first qualifying size change.
 */
package sova.live.views.gifts;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import sova.x.Density;
import sova.x.R;
import sova.x.fragments.Checkable2;
import sova.x.live.base.LiveStat;
import sova.x.live.base.StatEvent;

public final class GiftsView extends CoordinatorLayout implements Checkable2, GiftContract.GiftsListener {
    private final MaterialProgressBar progressBar;
    private final TextView cancelText;
    private final FrameLayout sendButton;
    private final TextView sendText;
    private final FrameLayout sheetHolder;
    private final TextView balanceText;
    private final RecyclerView giftsList;
    private final GridLayoutManager layoutManager;
    private final LiveBottomSheetBehavior sheetBehavior;
    private final Runnable hideRunnable;

    /**
     * Exact height forced in onMeasure and used as the sheet's peek height.
     */
    private int contentHeight;
    /**
     * Size last seen by onSizeChanged; onMeasure and onSizeChanged redo their work only when both
     * width and height differ from it.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * Grid row count computed in onMeasure, always 1 or 2.
     */
    private int spanCount;

    private boolean hidden;
    private boolean buttonSelected;
    /**
     * Set once hideRunnable has hidden the sheet; until then onSizeChanged leaves the sheet state
     * alone.
     */
    private boolean layoutDone;

    private GiftContract.GiftsPresenter presenter;

    public Object getPresenter() {
        return getGiftsPresenter();
    }

    public GiftsView(Context context) {
        this(context, null);
    }

    private GiftsView(Context context, AttributeSet attrs) {
        this(context, null, 0);
    }

    private GiftsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.live_gifts, this, true);

        sendButton = (FrameLayout) v.findViewById(R.id.liveGiftsSendButt);
        giftsList = (RecyclerView) v.findViewById(R.id.liveGiftsRecycle);
        cancelText = (TextView) v.findViewById(R.id.liveGiftsSendTextCancel);
        sendText = (TextView) v.findViewById(R.id.liveGiftsSendTextSend);
        balanceText = (TextView) v.findViewById(R.id.liveGiftsBalance);
        sheetHolder = (FrameLayout) v.findViewById(R.id.liveGiftsHolder);
        progressBar = (MaterialProgressBar) v.findViewById(R.id.liveGiftsProgress);

        // Both start far below the screen; setHidden resets the sheet's offset to zero when it
        // shows.
        sendButton.setTranslationY(2000);
        sheetHolder.setTranslationY(2000);

        cancelText.setAlpha(1f);
        sendText.setAlpha(0f);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button doubles as cancel: with a gift selected it sends, otherwise it hides
                // the sheet.
                if (buttonSelected) {
                    if (presenter != null) {
                        presenter.sendGift();
                    }
                } else {
                    // 5: hidden sheet state
                    sheetBehavior.setState(5);
                }
            }
        });

        // Starts with two rows; onSizeChanged replaces this with the measured span count.
        layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false);
        layoutManager.setRecycleChildrenOnDetach(true);
        giftsList.setLayoutManager(layoutManager);

        sheetBehavior = LiveBottomSheetBehavior.from(sheetHolder);
        sheetBehavior.hideable = true;
        sheetBehavior.setCallback(new LiveBottomSheetBehavior.StateCallback() {
            @Override
            public void onStateChanging(int state) {
                // Updated as soon as a change toward state 5 begins, so toggle and isChecked see
                // the target state before the animation ends.
                hidden = state == 5;
            }

            @Override
            public void onStateChanged(int state) {
                if (state == 5) {
                    setSendButtonVisible(false, true);
                    hidden = true;
                } else {
                    hidden = false;
                }
            }
        });

        hideRunnable = new Runnable() {
            @Override
            public void run() {
                // Posted to run after the first layout; the attach check skips it if the view was
                // detached by then.
                if (sheetHolder != null && ViewCompat.isAttachedToWindow(sheetHolder)) {
                    sheetBehavior.setStateImmediate(5);
                    setSendButtonVisible(false, false);
                    layoutDone = true;
                }
            }
        };
        post(hideRunnable);

        hidden = true;
    }

    public GiftContract.GiftsPresenter getGiftsPresenter() {
        return presenter;
    }

    @Override
    public void setPresenter(GiftContract.GiftsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both dimensions must change, e.g. from 1080x1920 to 1920x1080; a change in only one
        // leaves span count, peek height and state as they were.
        if (lastWidth != w && lastHeight != h) {
            layoutManager.setSpanCount(spanCount);
            // With no adapter yet, this starts the gift load, which the presenter delays by two
            // seconds on its first call.
            if (giftsList.getAdapter() == null) {
                presenter.reloadGiftsDelayed();
            }
            // Posted so the full rebind happens after the current layout pass, with the new span
            // count in place.
            post(new Runnable() {
                @Override
                public void run() {
                    if (ViewCompat.isAttachedToWindow(GiftsView.this) && giftsList != null && giftsList.getAdapter() != null)
                        giftsList.getAdapter().notifyDataSetChanged();
                }
            });
            sheetBehavior.setPeekHeight(contentHeight);
            if (layoutDone) {
                // 5: hidden, 4: collapsed
                if (hidden) {
                    sheetBehavior.setStateImmediate(5);
                } else {
                    sheetBehavior.setStateImmediate(4);
                }
            }
        }
        lastHeight = h;
        lastWidth = w;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the sheet is in state 5, returning false leaves every touch unconsumed, so it is
        // not handled by this view or its children.
        if (sheetBehavior.state == 5)
            return false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);

        getHeight();
        getWidth();

        if (lastWidth != availableWidth && lastHeight != availableHeight) {
            // Rows of 118dp that fit in half the available height, clamped to 1..2; e.g. 1920px
            // available with 118dp = 354px gives 1920 / 2 / 354 = 2.
            spanCount = availableHeight / 2 / Density.dp(118.0F);
            if (spanCount == 0)
                spanCount = 1;
            if (spanCount > 2)
                spanCount = 2;

            // Two rows give 236dp + 48dp + 56dp + 7dp = 347dp.
            contentHeight = spanCount * Density.dp(118.0F) + Density.dp(48.0F) + Density.dp(56.0F) + Density.dp(7.0F);
        }

        // The height is always forced to contentHeight, whatever the parent offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public void onDestroy() {
        // Removing the pending runnable stops it from touching the sheet after destroy.
        if (hideRunnable != null)
            removeCallbacks(hideRunnable);
        if (presenter != null)
            presenter.onDestroy();
    }

    @Override
    public void onStop() {
        if (presenter != null)
            presenter.onStop();
    }

    @Override
    public void onResume() {
        if (presenter != null)
            presenter.onResume();
    }

    @Override
    public void setProgress(boolean progress) {
        if (progress) {
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(GONE);
        }
    }

    @Override
    public void refreshLayout() {
        post(new Runnable() {
            public void run() {
                // Posted so the zero scroll runs after the adapter change has been handed to the
                // list.
                giftsList.scrollBy(0, 0);
            }
        });
    }

    @Override
    public void setAdapter(GiftAdapter adapter) {
        giftsList.setAdapter(adapter);
    }

    @Override
    public int[] getVisibleRange() {
        // Adapter positions of the first and last visible items, which the presenter loops over
        // inclusively.
        return new int[]{layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition()};
    }

    @Override
    public void setButtonSelectedState(boolean selected) {
        // Returning early keeps the fade from restarting when the state is unchanged.
        if (buttonSelected == selected)
            return;

        buttonSelected = selected;

        if (selected) {
            cancelText.animate().alpha(0f).setDuration(100).start();
            sendText.animate().alpha(1f).setDuration(100).start();
            sendButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.header_blue));

        } else {
            cancelText.animate().alpha(1f).setDuration(100).start();
            sendText.animate().alpha(0f).setDuration(100).start();
            sendButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.live_gift_send_button));
        }
    }

    private void setSendButtonVisible(boolean visible, boolean animate) {
        if (animate) {
            sendButton.animate()
                    .translationY(visible ? 0 : sendButton.getHeight())
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(140)
                    .start();

            sendButton.animate()
                    .alpha(visible ? 1 : 0)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(140)
                    .start();
        } else {
            sendButton.setTranslationY(visible ? 0 : sendButton.getHeight());
            sendButton.setAlpha(visible ? 1 : 0);
        }

    }

    @Override
    public void setBalance(int balance) {
        // The label, the number and the plural form chosen for that number are joined into one
        // string.
        balanceText.setText(getContext().getString(R.string.your_balance)
                + balance
                + getContext().getResources().getQuantityString(R.plurals.balance_votes_simple, balance));
        balanceText.animate().alpha(1f).setDuration(150).start();
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (!this.hidden) {
            // Each time the sheet is shown, the balance is reloaded.
            presenter.loadBalance();
        }
        if (this.hidden) {
            sheetBehavior.setState(5);
            setSendButtonVisible(false, true);
        } else {
            sheetBehavior.setState(4);
            // Undoes the initial off-screen offset from the constructor the first time the sheet
            // is shown.
            if (sheetHolder.getTranslationY() != 0)
                sheetHolder.setTranslationY(0);
            // A unique stat event is sent each time the sheet is shown.
            new StatEvent()
                    .setStatName("live_layer_actions")
                    .setKey1(LiveStat.LiveScreenType.view.name())
                    .setKey2("show_gift_box")
                    .setUnique(true)
                    .send();
            setSendButtonVisible(true, true);
        }
    }

    @Override
    public void toggle() {
        setHidden(!hidden);
    }

    public boolean isGiftsHidden() {
        // Returns the inverse of hidden: true while the sheet is showing.
        return !hidden;
    }

    @Override
    public boolean isChecked() {
        // If the sheet is showing, this starts hiding it and returns true; if it is already
        // hidden, it returns false and changes nothing.
        if (hidden)
            return false;

        sheetBehavior.setState(5);
        return true;
    }
}

/*
 * An image button that shows one of two overlay icons by the isGray flag, where only the non-grey
 * icon is clickable. A tap asks the presenter to act and sends a unique live_layer_actions stat
 * whose second key depends on isGift. The text and arrow arguments are ignored.
 */
package sova.x.live.views.addbutton;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import sova.x.R;
import sova.x.live.base.LiveStat;
import sova.x.live.base.StatEvent;

public class AddDonationButtonView extends AppCompatImageButton implements AddButtonContract.AddButtonView {
    @Override
    public AddButtonContract.AddButtonPresenter getPresenter() {
        return this.presenter;
    }

    /**
     * Selects the stat key sent on a tap: add_viewer_from_gift when true,
     * add_viewer_from_supercomment otherwise.
     */
    boolean isGift;
    AddButtonContract.AddButtonPresenter presenter;

    public AddDonationButtonView(Context context) {
        this(context, null);
    }

    public AddDonationButtonView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddDonationButtonView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIsGift(boolean isGift) {
        this.isGift = isGift;
    }

    @Override
    public void setPresenter(AddButtonContract.AddButtonPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onAttached() {
        if (this.presenter != null) {
            this.presenter.cancelRequest();
        }
        // Cancelling the view's animation here is something this view does on attach that the text
        // button does not.
        this.animate().cancel();
    }

    @Override
    public final void onDetached() {
        if (this.presenter != null) {
            this.presenter.stopRequest();
        }
    }

    @Override
    public final void onReset() {
        if (this.presenter != null) {
            this.presenter.onClickWhileIdle();
        }
    }

    @Override
    public final void update(final String text, final boolean showArrow, final boolean isGray) {
        // In the grey state the listener is removed, so tapping the added icon does nothing.
        if(isGray) {
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_friend_added_overlay));
            setOnClickListener(null);
        } else {
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_friend_add_overlay));
            setOnClickListener(new OnClickListener() {
                @Override public final void onClick(android.view.View v) {
                    // The tap is ignored when no presenter is set, so no stat is sent either. The
                    // stat is sent right after the request starts, before it succeeds.
                    if (AddDonationButtonView.this.presenter != null) {
                        AddDonationButtonView.this.presenter.onActionClick();
                        if(isGift) {
                            new StatEvent()
                                    .setStatName("live_layer_actions")
                                    .setKey1(LiveStat.LiveScreenType.view.name())
                                    .setKey2("add_viewer_from_gift")
                                    .setUnique(true)
                                    .send();
                        } else {
                            new StatEvent()
                                    .setStatName("live_layer_actions")
                                    .setKey1(LiveStat.LiveScreenType.view.name())
                                    .setKey2("add_viewer_from_supercomment")
                                    .setUnique(true)
                                    .send();
                        }
                    }
                }
            });
        }

    }

    /**
     * Left empty, so the presenter's show or hide calls have no effect on this view, and it keeps
     * whatever visibility its layout gives it.
     */
    @Override
    public void setVisible(boolean isVisible) {
    }
}

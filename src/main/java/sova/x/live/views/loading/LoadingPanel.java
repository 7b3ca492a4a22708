/*
 * Shows a centred column of three white lines: the owner at 16sp, the title at 14sp and a fixed
 * upcoming label. setInfo fills the first two lines, and release hands off to the presenter set by
 * setPresenter.
 */
package sova.x.live.views.loading;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import sova.x.Density;
import sova.x.R;
import sova.x.live.views.upcoming.UpcomingContract;

/**
 * Centred text over the broadcast's cover: the owner, the title and that the broadcast has not
 * started yet.
 */
public final class LoadingPanel extends LinearLayout implements LoadingContract.LoadingView {

    private final TextView ownerView;
    private final TextView titleView;
    private UpcomingContract.Presenter presenter;

    public LoadingPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = Density.dp(24);
        setPadding(padding, padding, padding, padding);
        // addText appends in call order, so these three calls set the top-to-bottom order.
        ownerView = addText(16);
        titleView = addText(14);
        // No reference is kept to the third line because its text never changes.
        addText(14).setText(R.string.live_upcoming);
    }

    /**
     * getContext works here because super(context) has already run.
     */
    private TextView addText(int sizeSp) {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        text.setTextSize(sizeSp);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return text;
    }

    @Override
    public void setPresenter(UpcomingContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setInfo(String ownerName, String title) {
        ownerView.setText(ownerName);
        titleView.setText(title);
    }

    @Override
    public void release() {
        // A panel released before setPresenter skips this.
        if (presenter != null) {
            presenter.release();
        }
    }
}

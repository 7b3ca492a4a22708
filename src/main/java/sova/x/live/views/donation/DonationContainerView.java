/*
 * A FrameLayout that stacks donation cards and forwards release, clear and detach calls to its
 * presenter. The presenter is set after construction through setPresenter.
 */
package sova.x.live.views.donation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import sova.x.live.views.donation.view.DonationView;

public final class DonationContainerView extends FrameLayout implements DonationContracts.DonationContainer {
    private DonationContracts.DonationPresenter presenter;

    public DonationContainerView(final Context context) {
        this(context, null);
    }

    private DonationContainerView(final Context context, final AttributeSet attrs) {
        this(context, null, 0);
    }

    private DonationContainerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, 0);
    }

    public final DonationContracts.DonationPresenter getPresenter() {
        return presenter;
    }

    @Override
    public final void setPresenter(final DonationContracts.DonationPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void release() {
        // The presenter may still be unset, so release, clearItems and detach are silently skipped
        // until setPresenter has run.
        if (presenter != null) {
            presenter.release();
        }
    }

    @Override
    public final void clearItems() {
        if (presenter != null) {
            presenter.clearItems();
        }
    }

    @Override
    public final void detach() {
        if (presenter != null) {
            presenter.onDetach();
        }
    }

    @Override
    public final void addView2(final DonationView v) {
        // Each card spans the container width and takes only the height it needs. Added views
        // stack on top of earlier ones in the FrameLayout.
        v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(v);
    }
}

/*
 * Shows the streamer's avatar, name, verification badge, viewer count and optional balance in a
 * padded frame. It inflates live_spectators and keeps references to its parts. It receives data
 * only through the view methods called by its presenter. Taps on the avatar or either text
 * container go to the presenter's openProfile, so setPresenter must be called before the first
 * tap. Lifecycle calls are passed to the presenter only when one is attached.
 */
package sova.x.live.views.spectators;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.imageloader.view.VKCircleImageView;

import sova.x.Density;
import sova.x.R;
import sova.x.live.base.NumberFormatter;
import sova.app.utils.InstallHelper;

public final class SpectatorsWidget extends FrameLayout implements SpectatorsContract.SpectatorsView {
    private SpectatorsContract.SpectatorsPresenter presenter;
    private final VKCircleImageView avatar;
    private final TextView name;
    private final TextView balance;
    private final TextView viewers;
    private final ImageView balanceIcon;
    private final FrameLayout liveBadge;
    private final View verifiedBadge;
    private final LinearLayout firstContainer;
    private final LinearLayout secondContainer;

    public final SpectatorsContract.SpectatorsPresenter getPresenter() {
        return presenter;
    }

    public SpectatorsWidget(Context context) {
        this(context, null);
    }

    private SpectatorsWidget(Context context, AttributeSet attrs) {
        this(context, null, 0);
    }

    private SpectatorsWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, null, 0);
        View inflate = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.live_spectators, this, true);
        this.avatar = (VKCircleImageView) inflate.findViewById(R.id.liveSpectatorsImage);
        this.name = (TextView) inflate.findViewById(R.id.liveSpectatorsName);
        this.balance = (TextView) inflate.findViewById(R.id.liveSpectatorsBalance);
        this.viewers = (TextView) inflate.findViewById(R.id.liveSpectatorsViewers);
        this.balanceIcon = (ImageView) inflate.findViewById(R.id.liveSpectatorsBalanceIcon);
        this.liveBadge = (FrameLayout) inflate.findViewById(R.id.liveSpectatorsLiveBadgeNew);
        this.verifiedBadge = inflate.findViewById(R.id.liveSpectatorsVerified);
        this.firstContainer = (LinearLayout) inflate.findViewById(R.id.liveSpectatorsContainer1);
        this.secondContainer = (LinearLayout) inflate.findViewById(R.id.liveSpectatorsContainer2);
        // Gives the live badge a white rounded background built from the current resources.
        this.liveBadge.setBackground(InstallHelper.roundedBackground(getResources(), 0.0f, 8.0f, ContextCompat.getColor(getContext(), R.color.white)));
        // Adds 12 dp of padding on the left, top and bottom, and 6 dp on the right.
        setPadding(Density.dp(12.0f), Density.dp(12.0f), Density.dp(6.0f), Density.dp(12.0f));
        // One listener is shared by all three targets, so any of them opens the same profile.
        OnClickListener clickListener = (v) -> {
            this.presenter.openProfile();
        };
        this.avatar.setOnClickListener(clickListener);
        this.firstContainer.setOnClickListener(clickListener);
        this.secondContainer.setOnClickListener(clickListener);
    }

    @Override
    public final void setPresenter(SpectatorsContract.SpectatorsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void pause() {
        // The null checks let lifecycle calls arrive before a presenter is attached.
        if (this.presenter != null) {
            this.presenter.pause();
        }
    }

    @Override
    public final void resume() {
        if (this.presenter != null) {
            this.presenter.resume();
        }
    }

    @Override
    public final void release() {
        if (this.presenter != null) {
            this.presenter.release();
        }
    }

    @Override
    public final void setCurrentViewers(int currentViewers) {
        // Any spaces in the formatted number become non-breaking spaces, so a grouped count such
        // as "1 234" stays on one line.
        this.viewers.setText(NumberFormatter.format(currentViewers).replace(" ", "\u00A0"));
    }

    @Override
    public final void setBalance(boolean visibleBalance, int countDA) {
        if (visibleBalance) {
            this.balance.setVisibility(VISIBLE);
            this.balanceIcon.setVisibility(VISIBLE);
            this.balance.setText(NumberFormatter.format(countDA).replace(" ", "\u00A0"));
        } else {
            this.balance.setVisibility(GONE);
            this.balanceIcon.setVisibility(GONE);
        }
    }

    @Override
    public final void setProfile(String name, String avatar, Drawable isVerify) {
        this.avatar.load(avatar);
        // Non-breaking spaces stop the name from wrapping between words. A long name is cut at the
        // end instead, which the ellipsis check below depends on.
        this.name.setText(Density.emojify((CharSequence) name.replace(" ", "\u00A0")));
        // Posting waits until the name has been laid out with its new text, so its layout and line
        // count match it.
        this.post(() -> {
            final Layout layout = SpectatorsWidget.this.name.getLayout();
            final int linesCount = SpectatorsWidget.this.name.getLineCount();
            if (isVerify != null) {
                SpectatorsWidget.this.verifiedBadge.setVisibility(VISIBLE);
                SpectatorsWidget.this.verifiedBadge.setBackground(isVerify);
                // pull the badge closer when the last line of the name is ellipsized
                if (linesCount > 0 && layout.getEllipsisCount(linesCount - 1) > 0) {
                    // The shift of 4 dp to the left is never reset on later calls.
                    SpectatorsWidget.this.verifiedBadge.setTranslationX((float) (-Density.dp(4.0f)));
                }
            } else {
                SpectatorsWidget.this.verifiedBadge.setVisibility(GONE);
            }
        });
    }
}

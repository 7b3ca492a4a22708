/*
 * An image button that switches between an add icon and an added icon by the isGray flag, and only
 * the add icon reacts to taps. After the button switches to the added icon, it fades out.
 * Visibility and lifecycle calls are passed on the same way as for the other add buttons.
 */
package sova.x.live.views.addbutton;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import sova.x.R;

public class AddImgButtonView extends AppCompatImageButton implements AddButtonContract.AddButtonView {
    @Override
    public AddButtonContract.AddButtonPresenter getPresenter() {
        return this.presenter;
    }

    AddButtonContract.AddButtonPresenter presenter;

    public AddImgButtonView(Context context) {
        this(context, null);
    }

    public AddImgButtonView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddImgButtonView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
        // Stops a pending fade so the button does not vanish after it is attached again.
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
    public void setVisible(boolean isVisible) {
        setVisibility(isVisible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    @Override
    public final void update(final String text, final boolean showArrow, final boolean isGray) {
        if(isGray) {
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_live_friend_added));
            setOnClickListener(null);
        } else {
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_live_adduser));
            setOnClickListener(new OnClickListener() {
                @Override public final void onClick(android.view.View v) {
                    if (AddImgButtonView.this.presenter != null) {
                        AddImgButtonView.this.presenter.onActionClick();
                    }
                }
            });
        }
        // In the grey state the button waits 3000 ms and then fades to transparent over 300 ms.
        if(isGray) {
            this.animate().cancel();
            this.animate().alpha(0).setDuration(300).setStartDelay(3000).start();
        }
        else {
            // Any pending fade is cancelled, and the alpha is restored, because an earlier grey
            // state may have left the button transparent.
            this.animate().cancel();
            this.setAlpha(1.0f);
        }

    }
}

/*
 * A text button that shows the label the presenter sends, cross-fading from one label to the next
 * and switching between a pale-grey and a blue style by the isGray flag. Taps and lifecycle calls
 * are passed to the presenter: attach cancels its request, detach stops it, and reset reloads the
 * owner's state.
 */
package sova.x.live.views.addbutton;

import android.animation.Animator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import sova.x.Density;
import sova.x.R;

public class AddButtonView extends AppCompatButton implements AddButtonContract.AddButtonView {
    @Override
    public AddButtonContract.AddButtonPresenter getPresenter() {
        return this.presenter;
    }

    // The first text is shown without the fade animation
    private boolean firstUpdate = true;
    private AddButtonContract.AddButtonPresenter presenter;
    public AddButtonView(Context context) {
        this(context, null);
    }

    public AddButtonView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.buttonStyle);
    }

    /**
     * Pads the button by 24 dp horizontally and 8 dp vertically. The click listener assumes a
     * presenter has been set before the first tap.
     */
    public AddButtonView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final int horizontal = Density.dpToPx(24.0f);
        final int vertical = Density.dpToPx(8.0f);
        this.setPadding(horizontal, vertical, horizontal, vertical);
        this.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(android.view.View v) {
                AddButtonView.this.presenter.onActionClick();
            }
        });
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
    }

    @Override
    public final void onDetached() {
        if (this.presenter != null) {
            this.presenter.stopRequest();
        }
    }

    @Override
    public final void onReset() {
        // Resetting the flag makes the next label appear at once, without the fade.
        firstUpdate = true;
        if (this.presenter != null) {
            this.presenter.onClickWhileIdle();
        }
    }

    @Override
    public final void update(final String text, final boolean showArrow, final boolean isGray) {
        if (firstUpdate) {
            showText(text, showArrow, isGray);
            firstUpdate = false;
            return;
        }

        // The listener is cleared before cancelling. Cancelling a ViewPropertyAnimator still fires
        // onAnimationEnd, which would otherwise apply a stale label.
        this.animate().setListener(null).cancel();
        this.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override public final void onAnimationStart(Animator animation) {
            }

            @Override public final void onAnimationEnd(Animator animation) {
                // The ViewPropertyAnimator keeps its listener for later animations, so it is
                // cleared here. Without this, the fade-in's end would run this callback again and
                // keep restarting the fade.
                AddButtonView.this.animate().setListener(null).cancel();
                showText(text, showArrow, isGray);
                AddButtonView.this.animate().alpha(1.0f).setDuration(300).start();
            }

            @Override public final void onAnimationCancel(Animator animation) {

            }

            @Override public final void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    @Override
    public void setVisible(final boolean isVisible) {
        setVisibility(isVisible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    private void showText(final String text, final boolean showArrow, final boolean isGray) {
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        // With grey, the background is pale_grey and the text is header_blue. Otherwise the
        // background is header_blue and the text is white.
        this.setColor(ContextCompat.getColor(this.getContext(), isGray ? R.color.pale_grey : R.color.header_blue));
        this.setTextColor(ContextCompat.getColor(this.getContext(), isGray ? R.color.header_blue : R.color.white));

        if (showArrow) {
            // The single placeholder character is drawn as the arrow image by the ImageSpan set on
            // it.
            final Spannable span = Spannable.Factory.getInstance().newSpannable("F");

            final Drawable drawable = ContextCompat.getDrawable(this.getContext(), R.drawable.ic_profile_btn_arrow);
            // ImageSpan draws using the drawable's bounds, so they are set to its intrinsic size.
            // The level is set to 10000, the maximum.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.setLevel(10000);
            span.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, 1, 0);

            spannableStringBuilder.append(" ");
            spannableStringBuilder.append(span);
        }
        this.setText(spannableStringBuilder);
    }

    private void setColor(final int color) {
        // All four states map to the same colour, so the tint never changes with press or enabled
        // state. SRC_IN paints the colour over the background's shape and keeps the background's
        // alpha.
        final int[][] states = {
                new int[] { android.R.attr.state_enabled }, // enabled
                new int[] { -android.R.attr.state_enabled }, // disabled
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] { android.R.attr.state_pressed }  // pressed
        };

        final int[] colors = new int[]{ color, color, color, color };
        final ColorStateList colorStateList = new ColorStateList(states, colors);
        ViewCompat.setBackgroundTintList(this, colorStateList);
        ViewCompat.setBackgroundTintMode(this, PorterDuff.Mode.SRC_IN);
    }
}

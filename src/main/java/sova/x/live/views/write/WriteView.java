/*
 * Builds a horizontal bar in code: a carousel button, a weighted comment field that takes the free
 * width, then send, super message, gifts and like buttons, each a padded white TextView. Taps go
 * to the presenter; send and super message go only when the trimmed text is not blank. The
 * presenter shapes the bar through the contract. setState gates the field and send, and the show
 * methods reveal the carousel, super and like buttons, which start hidden. The draft is loaded in
 * setPresenter and saved in release, and isChecked also works as a way to leave the field and drop
 * the keyboard.
 */
package sova.x.live.views.write;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import sova.x.Density;
import sova.x.R;
import sova.x.fragments.Checkable2;

/**
 * The input bar at the bottom of a live page: the carousel button (with a red dot while new
 * broadcasts wait), the comment field, send, super message, gifts and like.
 */
public final class WriteView extends LinearLayout implements WriteContract.WriteView, Checkable2 {

    private final TextView carouselButton;
    private final EditText input;
    private final TextView sendButton;
    private final TextView superButton;
    private final TextView giftsButton;
    private final TextView likeButton;
    /**
     * The click handlers and several contract methods call it without a null check, so it has to
     * be set before they run.
     */
    private WriteContract.WritePresenterContract presenter;
    private Window window;
    private View keyboardWrapper;

    public WriteView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        carouselButton = button(R.string.live_carousel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openCarousel();
            }
        });
        input = new EditText(context);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.LTGRAY);
        input.setSingleLine(true);
        input.setHint(R.string.comment);
        // Width 0 with weight 1 gives the field all the width the buttons leave.
        addView(input, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        sendButton = button(R.string.live_send, new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                // Text of only spaces trims to empty and is not sent; the field is not cleared
                // here, clearInput is left to the presenter.
                if (!TextUtils.isEmpty(text)) {
                    presenter.sendComment(text);
                }
            }
        });
        superButton = button(R.string.live_super_message, new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    presenter.sendSuperComment(text);
                }
            }
        });
        giftsButton = button(R.string.live_gifts, new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showGifts();
            }
        });
        likeButton = button(R.string.live_like, new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.sendLike();
            }
        });
        // These three start hidden until showCarouselButton, showSuperMessageButton and
        // showCounters; gifts and send are visible from the start.
        carouselButton.setVisibility(GONE);
        superButton.setVisibility(GONE);
        likeButton.setVisibility(GONE);
    }

    /**
     * Each call appends to the bar, so the constructor's creation order is the left-to-right
     * order.
     */
    private TextView button(int text, OnClickListener listener) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        int padding = Density.dp(8);
        button.setPadding(padding, 0, padding, 0);
        button.setOnClickListener(listener);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return button;
    }

    @Override
    public void setPresenter(WriteContract.WritePresenterContract presenter) {
        this.presenter = presenter;
        // The draft loads as soon as the presenter is attached; TextView turns a null draft into
        // an empty field.
        input.setText(presenter.loadDraft());
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    /** The view that the keyboard's popups are laid over. */
    public void setWrapperForKeyboardPopup(View wrapper) {
        keyboardWrapper = wrapper;
    }

    /** The page changed size (keyboard, rotation): the field keeps its caret in view. */
    public void onParentSizeChanged() {
        // The relayout happens only while the field is focused.
        if (input.hasFocus()) {
            input.requestLayout();
        }
    }

    public boolean isInputActive() {
        return input.hasFocus();
    }

    /** Back while typing hides the keyboard and leaves the field. */
    @Override
    public boolean isChecked() {
        // Returns false when the field is not focused, leaving back to the caller. Otherwise it
        // clears focus, hides the keyboard by the field's window token and reports back as
        // handled.
        if (!input.hasFocus()) {
            return false;
        }
        input.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        return true;
    }

    @Override
    public void setState(WriteContract.State state) {
        // Any state but FULL disables the field and makes it INVISIBLE, which keeps its width so
        // the buttons do not shift, while send goes GONE.
        boolean comments = state == WriteContract.State.FULL;
        input.setEnabled(comments);
        input.setVisibility(comments ? VISIBLE : INVISIBLE);
        sendButton.setVisibility(comments ? VISIBLE : GONE);
    }

    @Override
    public void clearInput() {
        input.setText(null);
    }

    @Override
    public void showCounters() {
        likeButton.setVisibility(VISIBLE);
    }

    @Override
    public void showSuperMessageButton() {
        // Even when asked, the button shows only if the presenter allows super comments.
        superButton.setVisibility(presenter.isSuperCommentsAllowed() ? VISIBLE : GONE);
    }

    @Override
    public void setSuperMessageStatus(boolean isEnabled) {
        superButton.setEnabled(isEnabled);
        // Disabled shows at half opacity.
        superButton.setAlpha(isEnabled ? 1.0f : 0.5f);
    }

    @Override
    public void setRedDot(boolean needToShow) {
        // The dot goes in the right-hand drawable slot; 0 removes it.
        carouselButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, needToShow ? R.drawable.live_red_dot : 0, 0);
    }

    @Override
    public void showCarouselButton() {
        carouselButton.setVisibility(VISIBLE);
    }

    /** Fits the field to what the video allows now. */
    @Override
    public void refreshHeader() {
        // The hint tells when comments are off, but the field stays enabled unless setState
        // disables it.
        input.setHint(presenter.isCommentsAllowed() ? R.string.comment : R.string.live_comments_off);
    }

    /** The bar has no sticker keyboard of its own open; nothing stays over the page. */
    @Override
    public void hideStickerPicker() {
        // Reuses isChecked to drop focus and hide the keyboard.
        if (input.hasFocus()) {
            isChecked();
        }
    }

    @Override
    public void showLikeAnimation() {
        // Cancelling first lets rapid likes restart the pulse from 1.4 back to 1.0 over 200 ms.
        likeButton.animate().cancel();
        likeButton.setScaleX(1.4f);
        likeButton.setScaleY(1.4f);
        likeButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
    }

    @Override
    public void showRedDotOff() {
        setRedDot(false);
    }

    @Override
    public void release() {
        if (presenter != null) {
            // Saves the current text, even when empty; nothing is saved without a presenter.
            presenter.saveDraft(input.getText().toString());
        }
    }
}

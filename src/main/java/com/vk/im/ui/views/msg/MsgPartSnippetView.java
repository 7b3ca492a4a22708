/*
 * Shows a message part as a full-width picture with an optional centered overlay, and below it
 * title, caption, price, button and time rows. The constructor creates the rows in that order, and
 * all start hidden. Each text setter goes through show, which hides its row when the text is null
 * or empty, so only rows with content take space. The picture comes either from an ImageList or
 * from lists of local and remote images, and local images win when there are any.
 */
package com.vk.im.ui.views.msg;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.im.engine.models.Image;
import com.vk.im.engine.models.ImageList;
import com.vk.im.ui.views.FrescoImageView;

import java.util.List;

/**
 * A message part with a picture on top and a title, caption, price and button below it (links,
 * market items, playlists, money transfers, stories).
 */
public class MsgPartSnippetView extends LinearLayout implements WithTime {
    private final FrescoImageView imageView;
    private final ImageView overlayView;
    private final TextView titleView;
    private final TextView captionView;
    private final TextView priceView;
    private final TextView buttonView;
    private final TextView timeView;

    public MsgPartSnippetView(Context context) {
        this(context, null);
    }

    public MsgPartSnippetView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = dp(8);

        // The frame stacks the overlay on top of the picture, centered.
        FrameLayout imageBox = new FrameLayout(context);
        imageView = new FrescoImageView(context);
        // The picture always takes the full width and a fixed 160 dp height, whatever its own
        // proportions.
        imageBox.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(160)));
        overlayView = new ImageView(context);
        // Hidden until setImageOverlay gets a drawable.
        overlayView.setVisibility(GONE);
        imageBox.addView(overlayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(imageBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The order of these calls is the top-to-bottom order of the rows, because row adds each
        // view to this layout as it creates it.
        titleView = row(context, Color.BLACK, pad);
        captionView = row(context, Color.GRAY, pad);
        priceView = row(context, Color.BLACK, pad);
        // The button row centers its text, while the other rows keep the default alignment.
        buttonView = row(context, Color.rgb(0x51, 0x81, 0xb8), pad);
        buttonView.setGravity(Gravity.CENTER);
        timeView = row(context, Color.GRAY, pad);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    }

    /**
     * Creates a hidden, ellipsizing text row and appends it to this layout. Vertical padding is
     * half the horizontal one, so 8 dp sides get 4 dp top and bottom.
     */
    private TextView row(Context context, int color, int pad) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    public void setImageList(@Nullable ImageList images) {
        imageView.setRemoteImage(images);
    }

    public void setImages(@Nullable List<Image> localImages, @Nullable List<Image> remoteImages) {
        // A null or empty local list falls back to the remote images, which may themselves be
        // null.
        if (localImages != null && !localImages.isEmpty()) {
            imageView.setLocalImage(localImages);
        } else {
            imageView.setRemoteImage(remoteImages);
        }
    }

    public void setImagePlaceholder(@Nullable Drawable placeholder) {
        imageView.setPlaceholder(placeholder);
    }

    public void setImageOverlay(@Nullable Drawable overlay) {
        overlayView.setImageDrawable(overlay);
        // Visibility follows the drawable, so passing null both clears and hides the overlay.
        overlayView.setVisibility(overlay != null ? VISIBLE : GONE);
    }

    /**
     * The same padding on all four sides, which shrinks the drawable inside a centered view of
     * fixed content.
     */
    public void setImageOverlayPadding(int padding) {
        overlayView.setPadding(padding, padding, padding, padding);
    }

    public void setTitleText(@Nullable CharSequence text, int maxLines) {
        // The line limit is set before the text, so it applies to the new text; longer text is
        // ellipsized at the end.
        titleView.setMaxLines(maxLines);
        show(titleView, text);
    }

    /**
     * Same as setTitleText.
     */
    public void setTitle(@Nullable CharSequence text, int maxLines) {
        setTitleText(text, maxLines);
    }

    public void setCaptionText(@Nullable CharSequence text) {
        show(captionView, text);
    }

    public void setPriceText(@Nullable CharSequence text) {
        show(priceView, text);
    }

    public void setButtonText(@Nullable CharSequence text) {
        show(buttonView, text);
    }

    @Override
    public void setTimeText(@Nullable CharSequence time) {
        show(timeView, time);
    }

    /**
     * Null or empty text collapses the row; otherwise the row shows the text.
     */
    private static void show(TextView view, @Nullable CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * Converts dp to pixels, truncating toward zero.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}

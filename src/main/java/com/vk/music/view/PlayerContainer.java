/*
 * Lays out the full player screen from four child blocks found by id in onFinishInflate: artwork,
 * seekbar, title and controls. In portrait (height greater than width) the artwork sits on top and
 * the three text blocks are stacked below, with the leftover height spread between them. In
 * landscape the artwork sits at the left, centred vertically, and the other blocks form a column
 * to its right. Artwork measured below minArtworkSize is placed above and left of the origin, and
 * the shadow drawable is drawn behind the artwork only while it lies on screen. After each layout
 * the hosting AudioPlayerActivity, if any, receives the artwork block.
 */
package com.vk.music.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vk.music.AudioPlayerActivity;

import me.brasavel.appkit.utils.Dimens;

import sova.x.R;
import sova.x.ViewUtils;
import sova.app.utils.ActivityUtils;

public class PlayerContainer extends ViewGroup {

    View imageBlock;
    View seekbarBlock;
    View titleBlock;
    View controlsBlock;
    Drawable shadow;

    int minArtworkSize;

    /**
     * Stays null when the context does not resolve to an AudioPlayerActivity; the layout callback
     * is then skipped.
     */
    AudioPlayerActivity activity = null;

    public PlayerContainer(Context context) {
        this(context, null);
    }

    public PlayerContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Activity activity = ActivityUtils.getActivity(context);
        if (activity instanceof AudioPlayerActivity) {
            this.activity = (AudioPlayerActivity) activity;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageBlock = findViewById(R.id.block_image);
        seekbarBlock = findViewById(R.id.block_seekbar);
        titleBlock = findViewById(R.id.block_title);
        controlsBlock = findViewById(R.id.block_controls);

        minArtworkSize = Dimens.dp(96.0F);

        shadow = ViewUtils.getDrawable(getContext(), R.drawable.bg_player_artwork_shadow);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // resolveSize(0, spec) yields the spec size for EXACTLY or AT_MOST and 0 for UNSPECIFIED.
        // Bottom padding is taken out of the usable height here and added back in
        // setMeasuredDimension.
        final int height = resolveSize(0, heightSpec) - getPaddingBottom();
        final int width = resolveSize(0, widthSpec);

        // Portrait: the text blocks are measured first at full width with unbounded height, so the
        // artwork gets whatever height remains.
        if (height > width) {
            int widthSpecExact = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int heightSpecUnspecified = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);

            seekbarBlock.measure(widthSpecExact, heightSpecUnspecified);
            titleBlock.measure(widthSpecExact, heightSpecUnspecified);
            controlsBlock.measure(widthSpecExact, heightSpecUnspecified);

            int leftHeight = Math.max(0, height - sumHeights(seekbarBlock, titleBlock, controlsBlock));

            // The square artwork is capped by the width minus 64dp and by the remaining height.
            // Example at density 3: width 1080, height 1700 and blocks totalling 600 give
            // leftHeight 1100 and a size of min(888, 1100) = 888.
            int imageBlockSize = Math.min(width - Dimens.dp(64.0F), leftHeight);
            int imageSpec = MeasureSpec.makeMeasureSpec(imageBlockSize, MeasureSpec.AT_MOST);
            imageBlock.measure(imageSpec, imageSpec);
        } else {
            final int paddings = Dimens.dp(32.0F);
            // Landscape: 320dp is reserved for the controls plus 32dp of padding, and the rest
            // goes to the artwork. Example at density 2: width 1280 minus 640 minus 64 gives 576,
            // and a height of 700 keeps it at 576.
            final int leftPadding = Math.max(0, width - Dimens.dp(320.0F) - paddings);
            final int imageSize = Math.min(leftPadding, height);

            int imageSpec = MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.AT_MOST);
            imageBlock.measure(imageSpec, imageSpec);

            // The controls column narrows only when the artwork reaches minArtworkSize. Example:
            // 576 is at least 192, so the controls width is 1280 - 640 = 640; a smaller artwork
            // leaves the full width.
            int controlsBlockWidth = width - (imageSize >= minArtworkSize ? imageSize + paddings : 0);

            int controlsSpec = MeasureSpec.makeMeasureSpec(controlsBlockWidth, MeasureSpec.EXACTLY);
            int heightSpecUnspecified = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);

            seekbarBlock.measure(controlsSpec, heightSpecUnspecified);
            titleBlock.measure(controlsSpec, heightSpecUnspecified);
            controlsBlock.measure(controlsSpec, heightSpecUnspecified);
        }

        setMeasuredDimension(width, height + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = b - t - getPaddingBottom();
        final int width = r - l;

        // The 16dp margin separates the landscape artwork from the left edge and from the column
        // beside it.
        final int margin = Dimens.dp(16.0F);
        // A too small artwork is laid out off screen
        boolean artworkVisible = imageBlock.getMeasuredHeight() >= minArtworkSize;

        if (height > width) {
            int bottomOffset;
            int leftOffset = 0;
            int leftSpace;
            if (artworkVisible) {
                // The spare height is split into thirds, used as the gaps above the title and
                // above the controls. Example: height 1700 with the blocks summing to 1490 gives
                // leftSpace 210 and gaps of 70.
                leftSpace = height - sumHeights(imageBlock, seekbarBlock, titleBlock, controlsBlock);

                bottomOffset = layoutCentered(imageBlock, width, 0, 0);
            } else {
                leftSpace = height - sumHeights(seekbarBlock, titleBlock, controlsBlock);

                int imageH = imageBlock.getMeasuredHeight();
                int imageW = imageBlock.getMeasuredWidth();

                // Right and bottom at 0 make the getRight and getBottom checks below treat the
                // artwork as hidden.
                imageBlock.layout(- imageW, - imageH, 0, 0);
                bottomOffset = 0;
            }
            bottomOffset = layoutCentered(seekbarBlock, width, leftOffset, bottomOffset);
            bottomOffset = layoutCentered(titleBlock, width, leftOffset, bottomOffset + leftSpace / 3);
            layoutCentered(controlsBlock, width, leftOffset, bottomOffset + leftSpace / 3);
        } else {
            int leftOffset = margin;
            if (artworkVisible) {
                int artworkTop = (height - imageBlock.getMeasuredHeight()) / 2;
                imageBlock.layout(leftOffset, artworkTop, leftOffset + imageBlock.getMeasuredWidth(), artworkTop + imageBlock.getMeasuredHeight());
            } else {
                int imageH = imageBlock.getMeasuredHeight();
                int imageW = imageBlock.getMeasuredWidth();

                imageBlock.layout(- imageW, - imageH, 0, 0);
            }

            // The column starts after the artwork plus two margins, and each block is centred in
            // the width that remains.
            leftOffset = artworkVisible ? margin * 2 + imageBlock.getMeasuredWidth() : 0;

            // The spare height is halved: the title sits at the top, the controls one half-gap
            // below it, and the seekbar another half-gap lower, so the seekbar ends near the
            // bottom.
            int leftSpace = height - sumHeights(seekbarBlock, titleBlock, controlsBlock);
            int bottomOffset = layoutCentered(titleBlock, width, leftOffset, 0);
            bottomOffset = layoutCentered(controlsBlock, width, leftOffset, bottomOffset + leftSpace / 2);
            layoutCentered(seekbarBlock, width, leftOffset, bottomOffset + leftSpace / 2);

        }

        // The shadow extends 23dp past every edge of the on-screen artwork.
        if (imageBlock.getRight() > 0 && imageBlock.getBottom() > 0) {
            int offset = Dimens.dp(23.0F);
            shadow.setBounds(
                    imageBlock.getLeft() - offset,
                    imageBlock.getTop() - offset,
                    imageBlock.getRight() + offset,
                    imageBlock.getBottom() + offset);
        }

        if (activity != null) {
            activity.onLayout(imageBlock);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn before the children, so the shadow lies under the artwork.
        if (imageBlock.getRight() > 0 && imageBlock.getBottom() > 0) {
            shadow.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    private static int layoutCentered(View view, int parentWidth, int left, int top) {
        // Centres the view in the span from left to parentWidth and returns its bottom edge so
        // calls can chain. Example: parentWidth 1280, left 608 and a 500px view give 608 + 86 =
        // 694.
        left = left + (parentWidth - left - view.getMeasuredWidth()) / 2;
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        return top + view.getMeasuredHeight();
    }

    /**
     * Reads measured heights, so it is valid only after the views have been measured.
     */
    private static int sumHeights(View ... views) {
        int sum = 0;
        for (View v : views) {
            sum += v.getMeasuredHeight();
        }

        return sum;
    }

}

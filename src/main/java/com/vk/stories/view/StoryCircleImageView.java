package com.vk.stories.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.vk.core.util.Screen;
import com.vk.dto.stories.model.StoriesContainer;
import com.vk.imageloader.view.VKCircleImageView;

/**
 * The round photo of a stories owner in the stories row, inside a ring: coloured while there is a
 * story not seen yet, grey when all are seen.
 */
public class StoryCircleImageView extends VKCircleImageView {
    private static final int RING_WIDTH = Screen.dp(2);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean unseen;

    public StoryCircleImageView(Context context) {
        this(context, null);
    }

    public StoryCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(RING_WIDTH);
        int pad = RING_WIDTH * 2;
        setPadding(pad, pad, pad, pad);
    }

    /** Shows the owner's photo and marks whether something is new. */
    public final void setStoryContainer(StoriesContainer container) {
        unseen = container.isPrimary();
        load(container.getOwner().getPhoto());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ring.setColor(unseen ? 0xFF5181B8 : 0xFFC4C8CC);
        float r = Math.min(getWidth(), getHeight()) / 2f - RING_WIDTH / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, ring);
    }
}

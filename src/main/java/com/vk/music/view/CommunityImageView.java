/*
 * Image view for a community that draws a verification badge over the bottom-right corner of the
 * image when the group is verified. setGroup creates or clears the badge, onSizeChanged keeps it
 * anchored to the corner, and onDraw paints it after the image so it sits on top.
 */
package com.vk.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.vk.common.utils.VerifyInfoHelper;
import com.vk.imageloader.view.VKImageView;

import sova.api.Group;

public final class CommunityImageView extends VKImageView {
    private Drawable verifyBadge;

    public CommunityImageView(Context context) {
        super(context);
    }

    public CommunityImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommunityImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (verifyBadge != null) {
            // Re-anchors the badge to the new bottom-right corner at its intrinsic size.
            verifyBadge.setBounds(w - verifyBadge.getIntrinsicWidth(), h - verifyBadge.getIntrinsicHeight(), w, h);
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (verifyBadge != null) {
            verifyBadge.draw(canvas);
        }
    }

    public final void setGroup(@NonNull Group community) {
        if (community.verifyInfo.isVerified()) {
            verifyBadge = VerifyInfoHelper.instance.createBadge(community.verifyInfo, getContext());
            // Uses the measured size, so before the first measure w and h are 0 and the bounds go
            // negative until onSizeChanged re-anchors the badge.
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            verifyBadge.setBounds(w - verifyBadge.getIntrinsicWidth(), h - verifyBadge.getIntrinsicHeight(), w, h);
            return;
        }
        // Clears any earlier badge, so a view reused for an unverified group stops drawing it.
        verifyBadge = null;
    }
}

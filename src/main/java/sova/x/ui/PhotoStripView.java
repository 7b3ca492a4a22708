/*
 * Shows a strip of round photos, each child a VKCircleImageView on a white oval background, with
 * padding leaving a white ring visible. Children are inserted at index 0, so child order is the
 * reverse of position. getItem maps position p to child count-1-p, so later photos are drawn first
 * and lie under earlier ones. setPhotos sizes the strip with setCount and loads each url through
 * setPhotoUrl, which also records it in the photos list. Measuring takes the photo size from the
 * height spec and places photo p at p * size * overlapOffset from the left.
 */
package sova.x.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vk.imageloader.view.VKCircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of round photos, each overlapping the one before it (likes, birthdays, friends of a suggestion).
 * The height of the view is the size of a photo; padding is the white ring around each photo.
 */
public class PhotoStripView extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final ArrayList<String> photos = new ArrayList<>();
    /**
     * The default 1 places photos side by side; with 0.5 each photo starts at the middle of the
     * one before and its left half lies under it.
     */
    private float overlapOffset = 1f;
    /**
     * Applied to existing children here and to each child setCount creates later, so new photos
     * get the same ring.
     */
    private int padding;
    private OnItemClickListener listener;

    public PhotoStripView(Context context) {
        super(context);
    }

    public PhotoStripView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoStripView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Width of the ring around each photo. */
    public void setPadding(int padding) {
        this.padding = padding;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setPadding(padding, padding, padding, padding);
        }
        requestLayout();
    }

    /** Share of a photo's size by which the next photo is shifted (1 = side by side). */
    public void setOverlapOffset(float overlapOffset) {
        this.overlapOffset = overlapOffset;
        requestLayout();
    }

    public int getCount() {
        return getChildCount();
    }

    public void setCount(int count) {
        // Removing at index 0 drops the highest position, because positions are stored in reverse.
        while (getChildCount() > count) {
            removeViewAt(0);
        }
        while (getChildCount() < count) {
            // Captured before addView, so the click reports the position this view takes; it stays
            // correct because removals always drop the highest positions first.
            final int position = getChildCount();
            VKCircleImageView view = new VKCircleImageView(getContext());
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(Color.WHITE);
            view.setBackground(ring);
            view.setPadding(padding, padding, padding, padding);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
            // Later photos lie under the earlier ones.
            addView(view, 0);
        }
    }

    public void setItemAlpha(int position, float alpha) {
        // Positions at or beyond the current count are ignored.
        if (position < getChildCount()) {
            getItem(position).setAlpha(alpha);
        }
    }

    public void setPhotoUrl(int position, String url) {
        if (position < getChildCount()) {
            // Pads the list with nulls so the url lands at its position even when positions are
            // set out of order.
            while (photos.size() <= position) {
                photos.add(null);
            }
            photos.set(position, url);
            getItem(position).load(url);
        }
    }

    public List<String> getPhotos() {
        return photos;
    }

    public void setPhotos(List<String> urls) {
        setPhotos(urls, -1);
    }

    /** Shows the urls, at most max of them (max < 0: all). */
    public void setPhotos(List<String> urls, int max) {
        // A null list shows nothing; 5 urls with max 3 show the first 3.
        int count = urls == null ? 0 : (max < 0 ? urls.size() : Math.min(max, urls.size()));
        // Clearing before setCount drops the urls of positions that no longer exist.
        photos.clear();
        setCount(count);
        for (int i = 0; i < count; i++) {
            setPhotoUrl(i, urls.get(i));
        }
    }

    private VKCircleImageView getItem(int position) {
        return (VKCircleImageView) getChildAt(getChildCount() - 1 - position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The photo size is the height minus the vertical padding; the width spec has no say in
        // it.
        int size = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int count = getChildCount();
        // The first photo's full size plus one shift for each further photo: 3 photos of 40 px at
        // 0.5 give 40 + round(2 * 40 * 0.5) = 80.
        int width = count == 0 ? 0 : size + Math.round((count - 1) * size * overlapOffset);
        int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(spec, spec);
        }
        // The height is taken from the spec as it is, whatever its mode.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            // Uses the laid-out height and the same rounding as onMeasure, so the last photo ends
            // at the measured content width.
            int left = getPaddingLeft() + Math.round(i * size * overlapOffset);
            getItem(i).layout(left, getPaddingTop(), left + size, getPaddingTop() + size);
        }
    }
}

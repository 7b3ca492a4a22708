/*
 * Shows an optional image above an optional text, both inflated from a layout, and hides either
 * part when its resource id is zero. While both parts are set, the image is also hidden whenever
 * the view is measured at least as wide as it is tall. createViewHolder wraps a new instance as a
 * RecyclerView row with its own padding.
 */
package com.vk.lists;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import sova.x.R;

public final class DefaultEmptyView extends FrameLayout {

	private DefaultEmptyView(Context context) {
		super(context);
		init(context);
	}

	public DefaultEmptyView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context ctx) {
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The padding is 32dp on the sides and top, and 32 + 56 = 88dp at the bottom.
		final int side = DensityUtils.dpToPx(ctx.getResources(), 32);
		final int top = DensityUtils.dpToPx(ctx.getResources(), 32);
		setPadding(side, top, side, top + DensityUtils.dpToPx(ctx.getResources(), 56));
		LayoutInflater.from(ctx).inflate(sova.x.R.layout.view_default_empty, this, true);
		imageView = findViewById(sova.x.R.id.image);
		textView = findViewById(sova.x.R.id.text);
	}

	/**
	 * Zero means the part is unset. onMeasure reads these ids rather than view visibility.
	 */
	private int textResId = 0;
	private int imageResId = 0;
	private ImageView imageView;
	private TextView textView;

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int weightSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Hide the image in landscape-like bounds when both text and image are set
		if(textResId!=0 && imageResId!=0 && weightSize>0 && heightSize>0) {
			// Bounds that are square or wider, such as 400x300 px, hide the image, and taller
			// ones, such as 300x400, show it. Because both sizes must be positive, an unspecified
			// size of 0 leaves the visibility that setImage chose.
			if(weightSize>=heightSize)
				imageView.setVisibility(View.GONE);
			else
				imageView.setVisibility(View.VISIBLE);
		}
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}

	/**
	 * A zero id hides the text view but keeps its old text.
	 */
	public final void setText(@StringRes int resId) {
		textResId = resId;
		if(resId!=0) {
			textView.setText(resId);
			textView.setVisibility(VISIBLE);
		} else {
			textView.setVisibility(GONE);
		}
	}

	public final void setImage(@DrawableRes int resId) {
		imageResId = resId;
		if(resId!=0) {
			imageView.setImageResource(resId);
			imageView.setVisibility(VISIBLE);
		} else {
			imageView.setVisibility(GONE);
		}
	}

	/**
	 * createViewHolder uses the private constructor, then replaces the padding set in init with
	 * 32dp on the sides and 60dp at the top and bottom.
	 */
	public static RecyclerView.ViewHolder createViewHolder(Context ctx, int image, int text) {
		DefaultEmptyView view = new DefaultEmptyView(ctx);
		view.setImage(image);
		view.setText(text);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final int side = DensityUtils.dpToPx(ctx.getResources(), 32);
		final int topbot = DensityUtils.dpToPx(ctx.getResources(), 60);
		view.setPadding(side, topbot, side, topbot);
		return new RecyclerView.ViewHolder(view) {};
	}

}

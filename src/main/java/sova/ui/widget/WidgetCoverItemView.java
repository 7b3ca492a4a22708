/*
 * Card for one WidgetCoverList item: cover image, title, optional description and button; clicking
 * the card or button opens the item's link or button link through LinkOpener. bind() fills the
 * texts and loads a cover. A pre-draw listener reloads the cover whenever the image view's width
 * changes, so getImageForWidth gets the real width. The listener is added in the constructor,
 * re-added on attach and removed on detach.
 */
package sova.ui.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.dto.common.ImageSize;
import com.vk.imageloader.view.VKImageView;

import sova.x.R;
import sova.x.api.widget.WidgetCoverList;
import sova.app.utils.LinkOpener;

public final class WidgetCoverItemView extends FrameLayout
{
	private final ViewGroup contentContainer;
	private final VKImageView coverImage;
	private final TextView titleView;
	private final TextView descriptionView;
	private final TextView buttonView;

	/**
	 * 4 on tablets, 3 otherwise, fixed at construction and applied on each cover load.
	 */
	private final float aspectRatio;

	/**
	 * Set by bind(); both click listeners read its links.
	 */
	private WidgetCoverList.Item item;

	/**
	 * Cover width last used to pick an image; 0 until the first pre-draw.
	 */
	private int lastWidth;

	private final ViewTreeObserver.OnPreDrawListener preDrawListener;

	public WidgetCoverItemView(@NonNull Context context)
	{
		this(context, null);
	}

	private WidgetCoverItemView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		this(context, null, 0);
	}

	private WidgetCoverItemView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
	{
		super(context, attrs, 0);

		this.aspectRatio = Screen.isTablet(context) ? 4 : 3;

		final View view = inflate(getContext(), R.layout.profile_widget_cover_item, this);

		contentContainer = view.findViewById(R.id.content);
		coverImage = view.findViewById(R.id.cover);
		titleView = view.findViewById(R.id.title);
		descriptionView = view.findViewById(R.id.description);
		buttonView = view.findViewById(R.id.button);

		buttonView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LinkOpener.open(v.getContext(), item.getButtonLink(), item.getButtonLinkTarget(), null);
			}
		});

		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LinkOpener.open(v.getContext(), item.getLink(), item.getLinkTarget(), null);
			}
		});

		// Reloads only when the width has changed; returning true lets the draw go ahead.
		preDrawListener = new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				int w = coverImage.getWidth();
				if (lastWidth != w)
				{
					lastWidth = w;
					loadCoverImage(lastWidth);
				}
				return true;
			}
		};
		getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Removing first keeps the listener from being registered twice.
		getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
		getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
		super.onDetachedFromWindow();
	}

	/**
	 * hasPrev gives every item after the first an 8 dp top padding.
	 */
	public final void bind(WidgetCoverList.Item item, boolean hasPrev)
	{
		this.item = item;

		titleView.setText(item.getTitle());

		setTextOrHide(descriptionView, item.getDescription());
		setTextOrHide(buttonView, item.getButtonText());

		// On a first bind lastWidth is still 0; the pre-draw listener reloads once the real width
		// is known.
		loadCoverImage(lastWidth);

		contentContainer.setPadding(
				contentContainer.getPaddingLeft(),
				hasPrev ? me.brasavel.appkit.utils.Dimens.dp(8f) : 0,
				contentContainer.getPaddingRight(),
				contentContainer.getPaddingBottom());
	}

	private void loadCoverImage(int targetWidth)
	{
		// A null size clears the image instead of loading one.
		final ImageSize sz = item.getImageForWidth(targetWidth);
		if (sz == null)
		{
			coverImage.setImageDrawable(null);
			return;
		}

		coverImage.setAspectRatio(aspectRatio);
		coverImage.load(sz.getUrl());
	}

	/**
	 * Null or empty text sets the view GONE; otherwise it is shown.
	 */
	private static void setTextOrHide(TextView view, CharSequence t)
	{
		view.setText(t);
		view.setVisibility(TextUtils.isEmpty(t) ? View.GONE : View.VISIBLE);
	}
}

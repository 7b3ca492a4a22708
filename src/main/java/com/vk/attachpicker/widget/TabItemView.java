/*
 * Tab cell inflated from a layout holding an icon, a title and a badge; bind fills them from a
 * TabAdapter.Tab and then applies the scroll offset, and setOffset can be called alone while the
 * pager scrolls to blend the selection between neighbouring tabs.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vk.attachpicker.adapter.TabAdapter;

import sova.x.R;

public final class TabItemView extends FrameLayout{
    private TabImageView icon;
    private TabTextView title;
	private ImageView badge;
	
	public TabItemView(Context context){
		super(context);
		LayoutInflater.from(context).inflate(R.layout.picker_adapter_tabs, this);
		
		icon = (TabImageView) findViewById(R.id.iv_icon);
		// The tint is set once here, so rebinding to another tab does not reset it.
		icon.setColorFilter(ContextCompat.getColor(context, R.color.picker_tab_panel_bg));
		title = (TabTextView) findViewById(R.id.tv_title);
		badge = (ImageView) findViewById(R.id.attach_badge);
	}
	
	public final void bind(TabAdapter.Tab item, int position, int currentPosition, float positionOffset){
		icon.setImageResource(item.order);
		title.setText(item.itemId);
		badge.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        // Runs after the badge is set, so the current tab's badge ends up hidden even when the
        // item is selected.
        setOffset(position, currentPosition, positionOffset);
	}

	/**
	 * Example with currentPosition 2 and positionOffset 0.3: tab 2 gets selection 0.7, tab 3 gets
	 * 0.3, and every other tab gets 0, so the highlight fades from one tab into the next as the
	 * pager scrolls.
	 */
	public final void setOffset(int position, int currentPosition, float positionOffset){
		TabImageView localIcon = icon;
		if (position == currentPosition)
			localIcon.setSelection(1.0F - positionOffset);
		else if (position == currentPosition + 1)
			localIcon.setSelection(positionOffset);
		else
			localIcon.setSelection(0.0F);
		title.setOffset(position, currentPosition, positionOffset);
		// The badge is only hidden here, never shown again; only bind can make it visible.
		if (position == currentPosition)
			badge.setVisibility(View.GONE);
	}
}

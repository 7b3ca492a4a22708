/*
 * Settings-style row with an icon and a title. bind draws the icon either tinted with the item's
 * color or as a plain background, and shows the item's tag as the title. Taps go to the optional
 * listener with the bound item.
 */
package sova.x.ui.holders;

import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.drawable.TintedDrawable;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.ViewUtils;
import sova.x.callbacks.ItemClickListener;
import sova.ui.holder.BaseHolder;

public final class IconHolder<T extends IconHolder.IconItem> extends BaseHolder implements UsableRecyclerView.Clickable {

    public static class IconItem {

	@DrawableRes
	final int iconRes;
	/**
	 * Color resource used for tinting; android's transparent color marks an icon that should not
	 * be tinted.
	 */
	final int colorRes;

	public final Object tag;

	public IconItem(@DrawableRes int iconRes, @ColorRes int colorRes, Object tag) {
	    this.iconRes = iconRes;
	    this.colorRes = colorRes;
	    this.tag = tag;
	}
    }

    protected final View icon;
    protected final TextView title;
    @Nullable
    private final ItemClickListener<T> listener;

    public IconHolder(ViewGroup parent, @Nullable ItemClickListener<T> listener) {
	super(R.layout.icon_pref, parent);
	icon = findView(android.R.id.icon);
	title = (TextView) findView(android.R.id.text1);
	this.listener = listener;
    }

    @Override
    public void bind(Object item) {
	final IconItem setItem = (IconItem) item;

	// Transparent works as a no-tint marker: the drawable is used as is instead of being wrapped
	// in a TintedDrawable with the resolved color.
	if (setItem.colorRes != android.R.color.transparent) {
	    Drawable drawable = ViewUtils.getDrawable(icon.getContext(), setItem.iconRes);
	    int color = icon.getContext().getResources().getColor(setItem.colorRes);
	    icon.setBackgroundDrawable(new TintedDrawable(drawable, color));
	} else {
	    icon.setBackgroundResource(setItem.iconRes);
	}

	// tag doubles as the title text.
	ViewUtils.setText(title, (CharSequence) setItem.tag);
    }

    @Override
    public void onClick() {
	// With no listener, taps are ignored.
	if(listener != null) listener.onItemClick((T) getItem());
    }

}

/*
 * Row with two lines of text and a gray chevron icon. bind fills both lines from a TwoLineItem,
 * and a tap runs that item's click listener with the row view.
 */
package sova.x.ui.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.drawable.TintedDrawable;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.ui.holder.BaseHolder;

public final class TwoLineHolder extends BaseHolder implements UsableRecyclerView.Clickable {
	
	public static final class TwoLineItem {
		/**
		 * bind reads these fields, so changes show only when the row is bound again.
		 */
		public View.OnClickListener onClick;
		public String primary, secondary;
		
		public TwoLineItem(View.OnClickListener onClick, String primary, String secondary) {
			this.onClick = onClick;
			this.primary = primary;
			this.secondary = secondary;
		}
	}
	
	final TextView primaryText;
	final TextView secondaryText;
	
	public TwoLineHolder(ViewGroup parent) {
		super(R.layout.arrow_item_holder, parent);
		
		primaryText = (TextView)findView(android.R.id.text1);
		secondaryText = (TextView)findView(android.R.id.text2);
		
		// The chevron is tinted once, with a fixed color, in the constructor.
		findView(android.R.id.icon).setBackgroundDrawable(new TintedDrawable(getDrawable2(R.drawable.ic_chevron_right_24), 0xffaaaeb3));
	}
	
	@Override
	public final void bind(Object item)
	{
		TwoLineItem twoLineItem = (TwoLineItem) item;
		primaryText.setText(twoLineItem.primary);
		secondaryText.setText(twoLineItem.secondary);
	}
	
	@Override
	public final void onClick()
	{
		// Taps before the first bind, or for items without a listener, are ignored.
		if(getItem() != null && ((TwoLineItem) getItem()).onClick != null) ((TwoLineItem) getItem()).onClick.onClick(itemView);
	}
}

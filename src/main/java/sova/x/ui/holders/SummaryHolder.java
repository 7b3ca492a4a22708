/*
 * Preference row with a title and a subtitle value. The SummaryItem owns the data: bindHolder
 * copies its id, name and value into the holder. setValue stores a new value and also updates the
 * subtitle at once if a holder is attached. A tap passes the row view to the item's click
 * listener.
 */
package sova.x.ui.holders;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.ViewUtils;
import sova.ui.holder.PreferenceHolder;

public final class SummaryHolder extends PreferenceHolder<SummaryHolder.SummaryItem>  implements UsableRecyclerView.Clickable {
    
    public static final class SummaryItem extends PreferenceHolder.Binder {

	private final View.OnClickListener onClick;
	private final int id;
	/**
	 * Name shown as the title, given through the constructor.
	 */
	private Object tag = null;
	private Object value = null;
	
	public SummaryItem(View.OnClickListener onClick, int id, Object name)
	{
	    this.onClick = onClick;
	    this.id = id;	    
	    this.tag = name;
	}

	public final SummaryItem setValue(Object value)
	{
	    this.value = value;
	    SummaryHolder holder = (SummaryHolder) getHolder();

	    // With no attached holder, the value is only stored and appears at the next bindHolder.
	    if (holder != null) ViewUtils.setText(holder.subtitle, value, true);
	    	    
	    return this;
	}

	public final Object getValue()
	{
	    return this.value;
	}
	
	@Override
	protected final void bindHolder(@NonNull PreferenceHolder holder) {
	    SummaryHolder summaryHolder = (SummaryHolder) holder;
	    // The item's id becomes the row view's id, so a shared click listener can tell rows apart
	    // by view id.
	    summaryHolder.itemView.setId(id);
	    ViewUtils.setText(summaryHolder.title, tag, false);
	    ViewUtils.setText(summaryHolder.subtitle, value, true);
	}
    }

    public final TextView title;
    public final TextView subtitle;

    public SummaryHolder(ViewGroup parent) {
	super(R.layout.summary_preference, parent);
	title = (TextView) findView(android.R.id.text1);
	subtitle = (TextView) findView(android.R.id.text2);
    }

    @Override
    public void onClick() {
	if(getItem().onClick != null) getItem().onClick.onClick(itemView);
    }
}

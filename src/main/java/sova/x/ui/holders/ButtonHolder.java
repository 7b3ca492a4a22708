/*
 * Row holding one button whose text and click listener come from the ButtonItem bound to it.
 */
package sova.x.ui.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sova.x.R;
import sova.x.ViewUtils;
import sova.ui.holder.BaseHolder;

public final class ButtonHolder extends BaseHolder {

    public static final class ButtonItem {

	public final View.OnClickListener onClick;
	/**
	 * label is the button text.
	 */
	public final Object label;

	public ButtonItem(View.OnClickListener onClick, Object label) {
	    this.onClick = onClick;
	    this.label = label;
	}
    }

    final TextView button;

    public ButtonHolder(ViewGroup parent) {
	super(R.layout.bottom_button_holder, parent);
	button = (TextView) findView(android.R.id.button1);
    }
    
    @Override
    public void bind(Object item) {
	ButtonItem buttonItem = (ButtonItem) item;
	// label is cast to CharSequence, so it must be text and not a resource id.
	ViewUtils.setText(button, (CharSequence) buttonItem.label);
	// The listener is replaced on every bind, so a recycled row never keeps the previous item's
	// action.
	button.setOnClickListener(buttonItem.onClick);	
    }

}

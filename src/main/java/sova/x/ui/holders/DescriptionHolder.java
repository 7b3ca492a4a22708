/*
 * Row showing a block of text; the bound item is the CharSequence put straight into the text view.
 */
package sova.x.ui.holders;

import android.view.ViewGroup;
import android.widget.TextView;

import sova.x.R;
import sova.ui.holder.BaseHolder;

public final class DescriptionHolder extends BaseHolder {

    final TextView textView;

    public DescriptionHolder(ViewGroup parent) {
	super(R.layout.description_holder, parent);
	textView = (TextView) findView(R.id.post_view);
    }

    @Override
    public void bind(Object item) {
	// Any item that is not a CharSequence fails this cast.
	CharSequence description = (CharSequence) item;
	textView.setText(description);
    }

}

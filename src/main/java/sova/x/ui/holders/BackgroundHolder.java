/*
 * Row with no content of its own that only shows a drawable background. Its view is a clickable,
 * full-width LinearLayout built in code, and the bound item is the background drawable resource
 * id.
 */
package sova.x.ui.holders;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import sova.ui.holder.BaseHolder;

public final class BackgroundHolder extends BaseHolder {

    public BackgroundHolder(@NonNull ViewGroup parent) {
	super(createLayout(parent));
    }

    private static LinearLayout createLayout(final ViewGroup parent) {
	LinearLayout layout = new LinearLayout(parent.getContext());
	// Full width, height from content.
	layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
	// Being clickable, the row takes touch events instead of passing them on.
	layout.setClickable(true);
	return layout;
    }

    public final BackgroundHolder setBackgroundRes(@DrawableRes int resourceId) {
	itemView.setBackgroundResource(resourceId);
	return this;
    }

    @Override
    public void bind(Object item) {
	// The item must be an Integer drawable id, and anything else fails the cast; setBackgroundRes
	// sets the same thing outside binding.
	int id = (Integer) item;
	itemView.setBackgroundResource(id);
    }
}

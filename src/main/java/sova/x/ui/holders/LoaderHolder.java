/*
 * Row showing a loading indicator from its layout; the bound item is ignored.
 */
package sova.x.ui.holders;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import sova.x.R;
import sova.ui.holder.BaseHolder;

public final class LoaderHolder extends BaseHolder<Object> {

    public LoaderHolder(@NonNull ViewGroup parent) {
	super(R.layout.apps_loader, parent);
    }

    @Override
    public void bind(Object item) {
	// Requests a fresh layout pass each time the recycled row is bound.
	itemView.requestLayout();
    }
}

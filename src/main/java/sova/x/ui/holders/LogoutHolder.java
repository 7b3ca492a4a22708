/*
 * Clickable row in a red button layout that shows the bound CharSequence as its text. Its own
 * click handling is empty, and the constructor is protected, so instances come from subclasses or
 * this package.
 */
package sova.x.ui.holders;

import android.view.ViewGroup;
import android.widget.TextView;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.ViewUtils;
import sova.ui.holder.BaseHolder;

public class LogoutHolder extends BaseHolder<Object> implements UsableRecyclerView.Clickable {

    private final TextView logoutText;

    protected LogoutHolder(ViewGroup parent) {
	super(R.layout.material_list_button_red, parent);
	logoutText = (TextView) findView(R.id.logout);
    }

    @Override
    public final void bind(Object item) {
	ViewUtils.setText(logoutText, (CharSequence) item);
    }

    @Override
    public void onClick() {
	// do nothing
    }

}

/*
 * Single-label row: its item is a SelectFriendsItem whose data is shown as the text and whose
 * action's onDone runs when the row is clicked.
 */
package sova.ui.holder;

import android.view.ViewGroup;
import android.widget.TextView;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.ViewUtils;
import sova.x.callbacks.SelectAction;

public final class SelectFriendsHolder extends BaseHolder implements UsableRecyclerView.Clickable {
	/**
	 * Field initializers run after the super constructor has inflated the layout, so the view can
	 * be found here.
	 */
	final TextView title = (TextView) findView(android.R.id.text1);

	@Override
	public final void onClick() {
		((SelectFriendsItem)getItem()).action.onDone();
	}

	@Override
	public final void bind(Object item) {
		SelectFriendsItem it = (SelectFriendsItem) item;
		// data must be a CharSequence, or this cast throws ClassCastException.
		ViewUtils.setText(title, (CharSequence) it.data);
	}

	public final static class SelectFriendsItem {
		public final Object data;
		public final SelectAction action;

		public SelectFriendsItem(Object data, SelectAction action) {
			this.data = data;
			this.action = action;
		}
	}

	public SelectFriendsHolder(ViewGroup parent) {
		super(R.layout.settings_select_friends, parent);
	}
}

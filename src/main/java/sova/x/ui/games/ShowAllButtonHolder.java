/*
 * A "show all" button row whose title and click action come from a ShowAllButtonModel. bind copies
 * the title string resource and the listener from the model. onClick(), reached through
 * UsableRecyclerView's Clickable, passes the row view to that listener. A null listener makes the
 * tap do nothing.
 */
package sova.x.ui.games;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.ui.holder.BaseHolder;

public final class ShowAllButtonHolder extends BaseHolder implements UsableRecyclerView.Clickable {
	private View.OnClickListener clickListener;
	private final TextView titleView = (TextView) findView(R.id.title);

	public ShowAllButtonHolder(@NonNull Context context) {
		super(R.layout.apps_show_all_button, context);
	}

	@Override
	public final void bind(Object o) {
		ShowAllButtonHolder.ShowAllButtonModel model = (ShowAllButtonHolder.ShowAllButtonModel) o;
		clickListener = model.clickListener;
		titleView.setText(model.titleRes);
	}

	@Override
	public final void onClick() {
		if (clickListener != null) {
			clickListener.onClick(itemView);
		}

	}

	/**
	 * Pairs a title string resource with the action to run when the button is tapped.
	 */
	public static final class ShowAllButtonModel {
		public final int titleRes;
		final View.OnClickListener clickListener;

		public ShowAllButtonModel(int titleRes, View.OnClickListener clickListener) {
			this.titleRes = titleRes;
			this.clickListener = clickListener;
		}
	}
}

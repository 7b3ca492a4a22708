package sova.x.fragments.friends;

import android.view.ViewGroup;
import android.widget.TextView;

import sova.ui.holder.BaseHolder;
import sova.x.R;

/**
 * The header row of a section in a sectioned list: the section's title.
 */
public class LivePresenter2 extends BaseHolder<CharSequence> {

	public LivePresenter2(ViewGroup parent) {
		super(R.layout.list_menu_section_header, parent);
	}

	@Override
	public void bind(CharSequence title) {
		((TextView) itemView).setText(title);
	}
}

/*
 * Row with a checkable text for picking one privacy rule. bind shows the rule's title, the checked
 * state is set separately through setChecked, and a tap reports the bound rule to the listener.
 */
package sova.x.ui.holders;

import android.view.ViewGroup;
import android.widget.CheckedTextView;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.data.PrivacySetting;
import sova.ui.holder.BaseHolder;

public final class RadioHolder extends BaseHolder implements UsableRecyclerView.Clickable {
    
    public interface RadioListener<T> {
	void onRuleSelected(T t);
    }
    
    private final RadioListener<PrivacySetting.PrivacyRule> listener;
    private CheckedTextView checkedText;
    
    public RadioHolder(ViewGroup parent, RadioListener<PrivacySetting.PrivacyRule> listener) {
	super(R.layout.radio_button_list_item, parent);
	checkedText = (CheckedTextView) findView(R.id.text);
	this.listener = listener;
    }

    /**
     * bind never changes the check mark, so the caller sets it for each bind; otherwise a recycled
     * row keeps its old state.
     */
    public final RadioHolder setChecked(boolean checked) {
	checkedText.setChecked(checked);
	return this;
    }

    @Override
    public void bind(Object item) {
	PrivacySetting.PrivacyRule rule = (PrivacySetting.PrivacyRule) item;
	checkedText.setText(rule.getTitle());
    }

    @Override
    public void onClick() {
        // A null listener makes taps do nothing.
        if(listener != null) listener.onRuleSelected((PrivacySetting.PrivacyRule) getItem());
    }

}

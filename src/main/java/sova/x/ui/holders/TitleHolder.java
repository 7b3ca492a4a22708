/*
 * Section header row with a title and an optional counter. Instances come only from the three
 * factory methods, which pick the layout and apply styling. The plain and badge variants use the
 * gray caption color, all caps and a 44dp minimum height, while the colored variant sets only a
 * near-black color. Setters return the holder for chaining, and bind sets the title from a
 * CharSequence item.
 */
package sova.x.ui.holders;

import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.ViewGroup;
import android.widget.TextView;

import sova.x.R;
import sova.x.ViewUtils;
import sova.ui.holder.BaseHolder;

public final class TitleHolder extends BaseHolder<Object> {

    private final TextView titleView;
    private final TextView counterView;
    
    /**
     * Private, so callers must use one of the factory methods below.
     */
    private TitleHolder(@LayoutRes int layout, @NonNull ViewGroup parent) {
	super(layout, parent);
	titleView = (TextView) findView(R.id.title_holder);
	counterView = (TextView) findView(R.id.counter);
    }
    
    public final static TitleHolder createTitle(@NonNull ViewGroup parent) {
	return new TitleHolder(R.layout.title_holder, parent).setMinHeight(44).setTitleColor(R.color.caption_gray).applyAllCaps();
    }
    
    public final static TitleHolder createTitleWithBadge(@NonNull ViewGroup parent) {
	return new TitleHolder(R.layout.title_with_badge_holder, parent).setMinHeight(44).setTitleColor(R.color.caption_gray).applyAllCaps();
    }
    
    public final static TitleHolder createColoredTitle(@NonNull ViewGroup parent) {
	return new TitleHolder(R.layout.title_holder, parent).setTitleColor(R.color.almost_black);
    }

    private TitleHolder setTitleColor(@ColorRes int color) {
	titleView.setTextColor(getResources2().getColor(color));
	return this;
    }

    public final TitleHolder setTitleRes(@StringRes int id) {
	titleView.setText(id);
	return this;
    }
    
    public final TitleHolder setTitle(String title) {
	titleView.setText(title);
	return this;
    }
    
    private TitleHolder applyAllCaps() {
	titleView.setAllCaps(true);
	return this;
    }

    private TitleHolder setMinHeight(int height) {
	titleView.setMinHeight(me.brasavel.appkit.utils.Dimens.dp(44f));
	return this;
    }
    
    public final TitleHolder setCounter(int counter) {
	// Zero or a negative count passes null instead of a number; e.g. 5 shows "5".
	ViewUtils.setText(counterView, (counter > 0 ? String.valueOf(counter) : null), true);
	return this;
    }

    @Override
    public final void bind(Object item) {
	ViewUtils.setText(titleView, (CharSequence) item);
    }
}

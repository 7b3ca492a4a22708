/*
 * Shows the action button on a good page, labelled add-to-cart when the flag asks for it. bind
 * attaches the GoodFragment.ActionListener passed as the item as the click handler, and the same
 * listener supplies the good that decides whether the button is enabled.
 */
package sova.x.ui.holder.market;

import android.view.ViewGroup;
import android.widget.TextView;

import sova.x.R;
import sova.x.ViewUtils;
import sova.x.fragments.market.GoodFragment;
import sova.ui.holder.BaseHolder;

public final class GoodWriteButtonHolder extends BaseHolder {
    TextView actionButton;

    public GoodWriteButtonHolder(ViewGroup parent, boolean showAddToCart) {
        super(R.layout.good_write_button_holder, parent);
        actionButton = (TextView) findView(android.R.id.button1);
        if (showAddToCart) {
            actionButton.setText(R.string.market_cart_add);
        }
    }

    @Override
    public final void bind(Object item) {
        GoodFragment.ActionListener al = (GoodFragment.ActionListener) item;
        actionButton.setOnClickListener(al);
        // With no good, the enabled state is left as it was; otherwise the button is enabled only
        // when availability is 0.
        if (al.getGood() != null) {
            ViewUtils.setEnabled(actionButton, al.getGood().availability == 0);
        }
    }
}

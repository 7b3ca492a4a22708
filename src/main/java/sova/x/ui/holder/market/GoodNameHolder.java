/*
 * Displays a good's title and price in a simple two-line holder; the bound item must be a Good,
 * since it is cast and read directly without a null check.
 */
package sova.x.ui.holder.market;

import android.view.ViewGroup;
import android.widget.TextView;

import sova.x.R;
import sova.x.data.Good;
import sova.ui.holder.BaseHolder;

public final class GoodNameHolder extends BaseHolder {
    final TextView nameView = (TextView) findView(android.R.id.text1);
    final TextView priceView = (TextView) findView(android.R.id.text2);

    public GoodNameHolder(ViewGroup parent) {
        super(R.layout.good_name, parent);
    }

    @Override
    public final void bind(Object item) {
        final Good good = (Good) item;
        nameView.setText(good.title);
        priceView.setText(good.price);
    }
}

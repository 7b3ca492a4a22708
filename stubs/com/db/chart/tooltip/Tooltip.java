// Stand-in for the modified chart library's Tooltip (WilliamChart), not served on the registries here: a view that
// the chart shows at the bounds given by setBounds(bounds, corner radius).
package com.db.chart.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

public class Tooltip extends FrameLayout {
    final Rect bounds = new Rect();

    public Tooltip(Context context) {
        super(context);
    }

    public void setBounds(Rect bounds, float radius) {
        this.bounds.set(bounds);
    }

    public Rect getBounds() {
        return bounds;
    }
}

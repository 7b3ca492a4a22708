// Stand-in for the modified chart library's LineChartView (WilliamChart; the served one has other members), not
// served on the registries here, called by its shrunk names where the use does not show the meaning. It draws the
// visible sets as plain lines with dots between setAxisRange(min, max) on a Canvas, the x labels under them, and
// keeps one tap region per point (getRegions()). setLabelsFormat/setLabelsColor/setLabelsSize: the labels;
// setAxisColor/setAxisThickness/setXAxis/setYAxis: the axis; setBorderSpacing/d(..)/e(..)/setTopSpacing: spacings;
// addSet: adds a set; clearSets: drops the sets; notifyDataChanged: data changed; show: shows; dismissTooltips:
// drops the tooltip and the markers; showTooltip(tooltip, animate): shows the tooltip.
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.db.chart.model.ChartSet;
import com.db.chart.model.LineSet;
import com.db.chart.tooltip.Tooltip;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Each set becomes one stroked path with no fill and no dots, scaled between setAxisRange's min
 * and max; show and notifyDataChanged only redraw, with no animation. The x labels come from the
 * first set alone, and the tap regions are rebuilt on every draw.
 */
public class LineChartView extends FrameLayout {
    private final ArrayList<ChartSet> data = new ArrayList<>();
    private final ArrayList<ArrayList<Region>> regions = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DecimalFormat format = new DecimalFormat();
    private boolean xAxis;
    private float spacing;
    private float top;
    private int min;
    private int max = 1;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        linePaint.setStyle(Paint.Style.STROKE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(24);
    }

    public LineChartView setLabelsFormat(DecimalFormat format) {
        this.format = format;
        return this;
    }

    public LineChartView setLabelsColor(int color) {
        labelPaint.setColor(color);
        return this;
    }

    public LineChartView setLabelsSize(int size) {
        labelPaint.setTextSize(size);
        return this;
    }

    public LineChartView setAxisColor(int color) {
        axisPaint.setColor(color);
        return this;
    }

    public LineChartView setAxisThickness(float thickness) {
        axisPaint.setStrokeWidth(thickness);
        return this;
    }

    public LineChartView setXAxis(boolean xAxis) {
        this.xAxis = xAxis;
        return this;
    }

    /**
     * The flag is ignored here, so no y axis is ever drawn, unlike WilliamChart, whose setYAxis
     * turns its y axis on or off.
     */
    public LineChartView setYAxis(boolean yAxis) {
        return this;
    }

    public LineChartView setBorderSpacing(float spacing) {
        this.spacing = spacing;
        return this;
    }

    public LineChartView d(int spacing) {
        return this;
    }

    public LineChartView e(int spacing) {
        return this;
    }

    public LineChartView setTopSpacing(float top) {
        this.top = top;
        return this;
    }

    public LineChartView setAxisRange(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public void addSet(ChartSet set) {
        data.add(set);
    }

    public ArrayList<ChartSet> getData() {
        return data;
    }

    public void clearSets() {
        data.clear();
        regions.clear();
        invalidate();
    }

    public void notifyDataChanged() {
        invalidate();
    }

    public void show() {
        invalidate();
    }

    public void dismissTooltips() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            removeViewAt(i);
        }
    }

    public void showTooltip(Tooltip tooltip, boolean animate) {
        if (tooltip.getParent() == null) addView(tooltip);
        Rect r = tooltip.getBounds();
        LayoutParams lp = (LayoutParams) tooltip.getLayoutParams();
        lp.leftMargin = r.left;
        lp.topMargin = r.top;
        lp.width = r.width();
        lp.height = LayoutParams.WRAP_CONTENT;
        tooltip.setLayoutParams(lp);
    }

    public ArrayList<ArrayList<Region>> getRegions() {
        return regions;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        regions.clear();
        float left = spacing;
        float right = getWidth() - spacing;
        float bottom = getHeight() - labelPaint.getTextSize() * 2;
        float height = bottom - top;
        if (xAxis) canvas.drawLine(left, bottom, right, bottom, axisPaint);
        float range = Math.max(1, max - min);
        boolean labelsDrawn = false;
        for (ChartSet set : data) {
            int count = set.size();
            ArrayList<Region> setRegions = new ArrayList<>();
            regions.add(setRegions);
            float step = count > 1 ? (right - left) / (count - 1) : 0;
            Path path = new Path();
            for (int i = 0; i < count; i++) {
                float x = left + step * i;
                float y = bottom - (set.getValue(i) - min) / range * height;
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
                setRegions.add(new Region((int) (x - step / 2), (int) top, (int) (x + step / 2), (int) bottom));
                String label = set.getEntries().get(i).getLabel();
                if (!labelsDrawn && label != null) canvas.drawText(label, x, getHeight() - labelPaint.getTextSize() / 2, labelPaint);
            }
            labelsDrawn = true;
            if (!set.isVisible()) continue;
            if (set instanceof LineSet) {
                LineSet line = (LineSet) set;
                linePaint.setColor(line.color);
                linePaint.setStrokeWidth(line.thickness);
            }
            canvas.drawPath(path, linePaint);
        }
    }
}

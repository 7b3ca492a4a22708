// Stand-in for the modified chart library's LineSet (WilliamChart with named sets; the served WilliamChart has other
// members), called by the stats screen: setColor, setSmooth, setThickness, endAt, setGradientFill(colors, positions),
// setDotsRadius, setDotsColor, setDotsStrokeColor, setDotsStrokeThickness.
package com.db.chart.model;

public class LineSet extends ChartSet {
    public int color = 0xff000000;
    public boolean smooth;
    public float thickness = 1f;
    public int end;
    public int[] gradientColors;
    public float dotsRadius;
    public int dotsColor;
    public int dotsStrokeColor;
    public float dotsStrokeThickness;

    public LineSet(String name, String[] labels, float[] values) {
        super(name, labels, values);
        end = values.length;
    }

    public LineSet setColor(int color) {
        this.color = color;
        return this;
    }

    public LineSet setSmooth(boolean smooth) {
        this.smooth = smooth;
        return this;
    }

    public LineSet setThickness(float thickness) {
        this.thickness = thickness;
        return this;
    }

    public LineSet endAt(int end) {
        this.end = end;
        return this;
    }

    /**
     * positions is ignored in this stub and only the colors are kept, while WilliamChart's LineSet
     * stores both for the gradient.
     */
    public LineSet setGradientFill(int[] colors, float[] positions) {
        gradientColors = colors;
        return this;
    }

    public LineSet setDotsRadius(float radius) {
        dotsRadius = radius;
        return this;
    }

    public LineSet setDotsColor(int color) {
        dotsColor = color;
        return this;
    }

    public LineSet setDotsStrokeColor(int color) {
        dotsStrokeColor = color;
        return this;
    }

    public LineSet setDotsStrokeThickness(float thickness) {
        dotsStrokeThickness = thickness;
        return this;
    }
}

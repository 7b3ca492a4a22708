// Stand-in for the modified chart library's LineSet (WilliamChart with named sets; the served WilliamChart has other
// members), called by its shrunk names: d(color), b(smooth), b(thickness), e(end), a(gradient colors, positions),
// c(dot radius), f(dot color), g(dot stroke color), d(dot stroke thickness).
package com.db.chart.model;

import com.db.chart.c.b;

public class LineSet extends b {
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

    public LineSet d(int color) {
        this.color = color;
        return this;
    }

    public LineSet b(boolean smooth) {
        this.smooth = smooth;
        return this;
    }

    public LineSet b(float thickness) {
        this.thickness = thickness;
        return this;
    }

    public LineSet e(int end) {
        this.end = end;
        return this;
    }

    public LineSet a(int[] colors, float[] positions) {
        gradientColors = colors;
        return this;
    }

    public LineSet c(float radius) {
        dotsRadius = radius;
        return this;
    }

    public LineSet f(int color) {
        dotsColor = color;
        return this;
    }

    public LineSet g(int color) {
        dotsStrokeColor = color;
        return this;
    }

    public LineSet d(float thickness) {
        dotsStrokeThickness = thickness;
        return this;
    }
}

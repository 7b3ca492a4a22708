// Stand-in for the modified chart library (WilliamChart with named sets) that the stats screen calls by its shrunk
// names, not served on the registries here: a named set of points (a: its name; a(): the points; b(): the largest;
// b(i): the value at i; e()/a(visible): shown; f(): the count; g(): the sum).
package com.db.chart.c;

import java.util.ArrayList;

public abstract class b {
    public String a;
    private final ArrayList<a_2> entries = new ArrayList<>();
    private boolean visible = true;

    protected b(String name, String[] labels, float[] values) {
        a = name;
        for (int i = 0; i < values.length; i++) {
            entries.add(new a_2(labels[i], values[i]));
        }
    }

    public ArrayList<a_2> a() {
        return entries;
    }

    public a_2 b() {
        a_2 max = null;
        for (a_2 e : entries) {
            if (max == null || e.d() > max.d()) max = e;
        }
        return max;
    }

    public float b(int index) {
        return entries.get(index).d();
    }

    public boolean e() {
        return visible;
    }

    public void a(boolean visible) {
        this.visible = visible;
    }

    public int f() {
        return entries.size();
    }

    public float g() {
        float sum = 0;
        for (a_2 e : entries) sum += e.d();
        return sum;
    }
}

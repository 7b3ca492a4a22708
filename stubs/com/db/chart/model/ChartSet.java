// Stand-in for the modified chart library (WilliamChart with named sets) that the stats screen calls,
// not served on the registries here: a named set of points (name; getEntries(): the points; getMaxEntry():
// the largest; getValue(i): the value at i; isVisible()/setVisible(visible): shown; size(): the count; getSum(): the
// sum).
package com.db.chart.model;

import java.util.ArrayList;

public abstract class ChartSet {
    public String name;
    private final ArrayList<ChartEntry> entries = new ArrayList<>();
    private boolean visible = true;

    protected ChartSet(String name, String[] labels, float[] values) {
        this.name = name;
        for (int i = 0; i < values.length; i++) {
            entries.add(new ChartEntry(labels[i], values[i]));
        }
    }

    public ArrayList<ChartEntry> getEntries() {
        return entries;
    }

    public ChartEntry getMaxEntry() {
        ChartEntry max = null;
        for (ChartEntry e : entries) {
            if (max == null || e.getValue() > max.getValue()) max = e;
        }
        return max;
    }

    public float getValue(int index) {
        return entries.get(index).getValue();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int size() {
        return entries.size();
    }

    public float getSum() {
        float sum = 0;
        for (ChartEntry e : entries) sum += e.getValue();
        return sum;
    }
}

// Stand-in for the modified chart library (WilliamChart with named sets), not served on the registries here: a
// named set of bars (the pie and double pie charts read its points).
package com.db.chart.model;

public class BarSet extends ChartSet {
    public BarSet(String[] labels, float[] values) {
        this("", labels, values);
    }

    public BarSet(String name, String[] labels, float[] values) {
        super(name, labels, values);
    }
}

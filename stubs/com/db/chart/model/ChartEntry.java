// Stand-in for the modified chart library (WilliamChart with named sets) that the stats screen calls,
// not served on the registries here: one point of a set, its label and value.
package com.db.chart.model;

public class ChartEntry {
    private final String label;
    private final float value;

    public ChartEntry(String label, float value) {
        this.label = label;
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}

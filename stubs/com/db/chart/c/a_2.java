// Stand-in for the modified chart library (WilliamChart with named sets) that the stats screen calls by its shrunk
// names, not served on the registries here: one point of a set, its label c() and value d().
package com.db.chart.c;

public class a_2 {
    private final String label;
    private final float value;

    public a_2(String label, float value) {
        this.label = label;
        this.value = value;
    }

    public String c() {
        return label;
    }

    public float d() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}

// Stand-in for the modified chart library (WilliamChart with named sets), not served on the registries here: a
// named set drawn as a line.
package com.db.chart.c;

import com.db.chart.model.LineSet;

public class c extends LineSet {
    public c(String name, String[] labels, float[] values) {
        super(name, labels, values);
    }
}

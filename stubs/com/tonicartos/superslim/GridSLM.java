// Stand-in for com.tonicartos.superslim.GridSLM (SuperSLiM's grid section layout, not served by any registry
// here): its id and layout parameters; the stand-in LayoutManager shows grid sections as list rows.
package com.tonicartos.superslim;

import android.view.ViewGroup;

public class GridSLM {
    public static final int ID = 2;

    public static class LayoutParams extends LayoutManager.LayoutParams {
        private int numColumns = -1;
        private int columnWidth = -1;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                numColumns = ((LayoutParams) source).numColumns;
                columnWidth = ((LayoutParams) source).columnWidth;
            }
        }

        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source == null) {
                return new LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return new LayoutParams(source);
        }

        public void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }

        public void setColumnWidth(int columnWidth) {
            this.columnWidth = columnWidth;
        }
    }
}

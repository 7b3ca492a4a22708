// Stand-in for com.tonicartos.superslim.LayoutManager (SuperSLiM, not served by any registry here): lays the
// sections out as one plain vertical list; the section settings in its LayoutParams are kept but not used.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class LayoutManager extends LinearLayoutManager {

    public LayoutManager(Context context) {
        super(context);
    }

    /** How far the first visible item's top lies above the list's top; 0 when it is flush. */
    public int getFirstVisibleItemOffset() {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        return first == null ? 0 : getPaddingTop() - getDecoratedTop(first);
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        public boolean isHeader;
        public int headerDisplay;
        private int firstPosition;
        private int slm;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                LayoutParams other = (LayoutParams) source;
                isHeader = other.isHeader;
                headerDisplay = other.headerDisplay;
                firstPosition = other.firstPosition;
                slm = other.slm;
            }
        }

        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }

        public void setSlm(int id) {
            slm = id;
        }
    }
}

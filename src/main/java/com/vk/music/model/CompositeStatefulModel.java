/*
 * Forwards the StatefulModel calls to a fixed list of child models, in the order they were passed
 * to the constructor. Each child's state is stored in a sub-bundle keyed "s" plus its index.
 * Because of this, save and restore line up only when the children are given in the same order
 * both times.
 */
package com.vk.music.model;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompositeStatefulModel implements StatefulModel {
    private final List<StatefulModel> models;

    public CompositeStatefulModel(StatefulModel... statefulModelArr) {
        List arrayList = new ArrayList();
        // Copies the array elements into a list owned by this object, so later changes to the
        // array slots are not seen here.
        Collections.addAll(arrayList, statefulModelArr);
        this.models = arrayList;
    }

    /**
     * The cast is unchecked. Asking for the wrong type fails with ClassCastException where the
     * caller uses the result.
     */
    protected final <T> T getChild(int i) {
        return (T) this.models.get(i);
    }

    @Override
    public final void restoreState(@NonNull Bundle bundle) {
        int i = 0;
        for (StatefulModel statefulModel : this.models) {
            int i2 = i + 1;
            // A missing sub-bundle, for example from a Bundle saved with fewer children, leaves
            // that child without a restoreState call.
            Bundle bundle2 = bundle.getBundle("s" + i);
            if (bundle2 != null) {
                statefulModel.restoreState(bundle2);
            }
            i = i2;
        }
    }

    @Override
    @NonNull
    public final Bundle saveState() {
        Bundle bundle = new Bundle();
        int i = 0;
        for (StatefulModel statefulModel : this.models) {
            bundle.putBundle("s" + i, statefulModel.saveState());
            i++;
        }
        return bundle;
    }

    @Override
    public final void onPause() {
        for (StatefulModel onPause : this.models) {
            onPause.onPause();
        }
    }

    @Override
    public final void onResume() {
        for (StatefulModel onResume : this.models) {
            onResume.onResume();
        }
    }
}

/*
 * Holds one nullable value of any type, which subclasses read and write only through the final
 * accessors.
 */
package sova.x.api.models;

import android.support.annotation.Nullable;

public abstract class ValueHolder {
    private Object value;

    public final void setValue(@Nullable Object obj) {
        this.value = obj;
    }

    @Nullable
    public final Object getValue() {
        return this.value;
    }
}

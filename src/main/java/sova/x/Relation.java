package sova.x;

import android.content.Context;

/**
 * Relationship status, the search filter "status" (apiValue); none is no filter. Each has a male and a female form.
 */
public enum Relation {
    none(0), single(1), relationship(2), engaged(3), married(4), complicated(5), searching(6), in_love(7), civil_union(8);

    public final int id;
    public final int apiValue;

    Relation(int id) {
        this.id = id;
        this.apiValue = id;
    }

    public String getName(Context context, boolean male) {
        return context.getResources().getStringArray(male ? R.array.relation_names_m : R.array.relation_names_f)[ordinal()];
    }
}

/*
 * Pairs a JSON items array with its total count, as filled by parseItems.
 */
package sova.api;

import org.json.JSONArray;

public final class ItemsResult {
    public int count;
    public JSONArray items;

    public final String toString() {
        return this.count + "; " + this.items;
    }
}

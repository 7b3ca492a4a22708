/*
 * Holds one group entry together with its hidden, liked and position state and its owner.
 */
package sova.api;

import com.vk.dto.newsfeed.Owner;

import sova.x.api.models.ValueHolder;

public final class GroupResult extends ValueHolder {
    public Group group;
    public boolean hidden;
    public Boolean liked;
    public int position;
    public Owner owner;

    /**
     * Requires group to be set; a null group makes this throw NullPointerException.
     */
    public final String toString() {
        return group.toString();
    }
}

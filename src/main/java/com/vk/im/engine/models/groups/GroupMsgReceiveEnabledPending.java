/*
 * Mutable serializable record of a group id, an enabled flag and a version number, with value
 * equality over all three fields and a matching hash.
 */
package com.vk.im.engine.models.groups;

import java.io.Serializable;

public class GroupMsgReceiveEnabledPending implements Serializable
{
    static final long serialVersionUID = 4930558038295050039L;

    public int groupId;
    public boolean isEnabled;
    public int version;

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        // Uses instanceof, so subclass instances compare equal when their three fields match.
        if(!(o instanceof GroupMsgReceiveEnabledPending))
        {
            return false;
        }

        GroupMsgReceiveEnabledPending that = (GroupMsgReceiveEnabledPending)o;
        if(this.groupId != that.groupId)
        {
            return false;
        }
        if(this.isEnabled != that.isEnabled)
        {
            return false;
        }
        return this.version == that.version;

    }

    @Override
    public int hashCode()
    {
        // For example, groupId 5, enabled true and version 2 give 5, then 31·5+1 = 156, then
        // 31·156+2 = 4838.
        int result = groupId;
        result = 31 * result + (isEnabled ? 1 : 0);
        result = 31 * result + version;
        return result;
    }

    @Override public String toString()
    {
        return "GroupMsgReceiveEnabledPending{" +
                "groupId=" + groupId +
                ", isEnabled=" + isEnabled +
                ", version=" + version +
                '}';
    }
}

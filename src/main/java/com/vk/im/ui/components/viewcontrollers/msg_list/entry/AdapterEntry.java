/*
 * Describes one row of a message list: an integer viewType selects the kind of row, and the
 * nullable fields carry what that kind needs. Those fields can hold a message, a forwarded
 * message, a text body, one or several attachments, a direction and a nesting depth. The type
 * predicates split viewType into ranges, and equals, hashCode and toString cover every field, so
 * two entries match only when all of them match.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.entry;

import android.support.annotation.Nullable;

import com.vk.im.engine.models.Direction;
import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.Msg;

import java.util.List;

public final class AdapterEntry {
    // common
    public int viewType;
    public long scopeDate;
    // additional values for different viewType
    public @Nullable Msg msg;
    public @Nullable FwdMsg fwdMsg;
    public @Nullable CharSequence body;
    public @Nullable Attach attach;
    public @Nullable List<Attach> attachList;
    public Direction direction;
    public int nestedLevel;

    public final boolean isHeaderType() {
        return viewType == 1;
    }

    public final boolean isFooterType() {
        return viewType == 2;
    }

    public final boolean isTypingType() {
        return viewType == 3;
    }

    public final boolean isService() {
        return viewType < 16;
    }

    public final boolean isMessage() {
        return !isService();
    }

    public final boolean isMessageBubble() {
        return viewType >= 16 && viewType < 48;
    }

    public final boolean isSpecialType() {
        return viewType >= 48;
    }

    /**
     * Returns the id of msg for any viewType of 16 or more and -1 for service rows; msg is read
     * without a null check, so it must be set for those rows.
     */
    public final int getMsgId() {
        if (isMessage()) {
            return msg.getId();
        } else {
            return -1;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdapterEntry)) return false;

        AdapterEntry that = (AdapterEntry) o;

        if (viewType != that.viewType) return false;
        if (scopeDate != that.scopeDate) return false;
        if (nestedLevel != that.nestedLevel) return false;
        if (msg != null ? !msg.equals(that.msg) : that.msg != null) return false;
        if (fwdMsg != null ? !fwdMsg.equals(that.fwdMsg) : that.fwdMsg != null) return false;
        if (body != null ? !body.equals(that.body) : that.body != null) return false;
        if (attach != null ? !attach.equals(that.attach) : that.attach != null) return false;
        if (attachList != null ? !attachList.equals(that.attachList) : that.attachList != null)
            return false;
        return direction == that.direction;

    }

    /**
     * Hashes the same fields that equals compares, multiplying by 31 at each step, so equal
     * entries get equal hashes.
     */
    @Override
    public final int hashCode() {
        int result = viewType;
        // Folds the long into an int by XORing its high and low halves; for scopeDate 2^32 + 5
        // this gives 5 ^ 1 = 4.
        result = 31 * result + (int) (scopeDate ^ (scopeDate >>> 32));
        result = 31 * result + (msg != null ? msg.hashCode() : 0);
        result = 31 * result + (fwdMsg != null ? fwdMsg.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (attach != null ? attach.hashCode() : 0);
        result = 31 * result + (attachList != null ? attachList.hashCode() : 0);
        result = 31 * result + (direction != null ? direction.hashCode() : 0);
        result = 31 * result + nestedLevel;
        return result;
    }

    @Override
    public final String toString() {
        return "AdapterEntry{" +
                "viewType=" + viewType +
                ", scopeDate=" + scopeDate +
                ", valueMsg=" + msg +
                ", valueFwdMsg=" + fwdMsg +
                ", valueBody=" + body +
                ", valueAttach=" + attach +
                ", valueAttachList=" + attachList +
                ", valueDirection=" + direction +
                ", valueNestedLevel=" + nestedLevel +
                '}';
    }
}

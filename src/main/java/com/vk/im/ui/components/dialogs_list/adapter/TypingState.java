/*
 * Records who is typing in which dialog, keyed by dialog id, so the adapter can query it.
 * DialogsListView reuses one instance and refills typing on each update.
 */
package com.vk.im.ui.components.dialogs_list.adapter;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.MemberType;

import java.util.List;
import java.util.Map;

public final class TypingState {
    @NonNull
    public Map<Integer, List<Member>> typing = new ArrayMap();

    public final boolean hasTyping(int dialogId) {
        // An entry with an empty member list still counts as typing here.
        return this.typing.containsKey(Integer.valueOf(dialogId));
    }

    @Override
    public final String toString() {
        return "StateTyping{typing=" + this.typing + '}';
    }

    /**
     * Scans the dialog's typing list for a member with the given type and id; it returns false
     * when the dialog has no entry or an empty list.
     */
    public final boolean hasTypingMember(int dialogId, MemberType type, int id) {
        List<Member> typingMembers = (List) this.typing.get(Integer.valueOf(dialogId));
        boolean found = false;
        if (typingMembers != null && typingMembers.size() > 0) {
            for (int i = 0; i < typingMembers.size(); i++) {
                Member typingMember = typingMembers.get(i);
                if (typingMember.hasSameTypeAndId(type, id)) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            return true;
        }
        return false;
    }
}

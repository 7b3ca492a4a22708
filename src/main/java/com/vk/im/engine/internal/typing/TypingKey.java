/*
 * Identifies one member typing in one dialog. Two keys are equal only when both the dialog id and
 * the member are equal, and the hash combines the same two values. For example, dialogId 5 with a
 * member hash of 7 gives 31*5+7 = 162. This makes the key suitable for a map that holds one
 * timeout per member per dialog.
 */
package com.vk.im.engine.internal.typing;

import android.support.annotation.NonNull;

import com.vk.im.engine.models.Member;

/**
 * Уникальный ключ для printing объекта, разница только по member и/или диалогу.
 */
final class TypingKey {
    public final int dialogId;
    @NonNull
    public final Member member;

    public TypingKey(int dialogId, @NonNull Member member) {
        this.dialogId = dialogId;
        this.member = member;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TypingKey entry = (TypingKey) o;
        if (dialogId != entry.dialogId) {
            return false;
        }
        return member.equals(entry.member);
    }

    @Override
    public final int hashCode() {
        int result = dialogId;
        result = 31 * result + member.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return new StringBuilder("Entry{")
                .append("dialogId=")
                .append(dialogId)
                .append(", member=")
                .append(member)
                .append('}')
                .toString();
    }
}

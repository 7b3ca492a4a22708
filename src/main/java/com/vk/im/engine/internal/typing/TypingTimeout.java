/*
 * Runnable posted for one member in one dialog. When it runs, it takes the manager's lock and
 * removes that member, which also drops the pending token and sends a stop event if the member was
 * still listed.
 */
package com.vk.im.engine.internal.typing;

import com.vk.im.engine.models.Member;

final class TypingTimeout implements Runnable {
    final TypingManager typingManager;
    final int dialogId;
    final Member member;

    TypingTimeout(TypingManager typingManager, int dialogId, Member member) {
        this.typingManager = typingManager;
        this.dialogId = dialogId;
        this.member = member;
    }

    @Override
    public final void run() {
        // Убираем из ждуна
        synchronized (typingManager.lock) {
            typingManager.removeMember(dialogId, member);
        }
    }
}

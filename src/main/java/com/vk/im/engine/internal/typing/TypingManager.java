/*
 * Tracks which members are typing in each dialog. startTyping adds members, sends a start event
 * only for newly added ones, and posts a timeout on the main looper that removes the member 6
 * seconds after their latest start. A member is removed by stopTyping or by that timeout, and a
 * stop event is sent only if the member was actually listed. The per-dialog lists and the
 * key-to-token map are changed under one lock. Each posted callback is tagged with a pooled token,
 * which is later used to cancel it.
 */
package com.vk.im.engine.internal.typing;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.GuardedBy;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pools;
import android.util.SparseArray;

import com.vk.analytics.eventtracking.VkTracker;
import com.vk.im.engine.EngineApi;
import com.vk.im.engine.event.TypingStartEvent;
import com.vk.im.engine.event.TypingStopEvent;
import com.vk.im.engine.models.Member;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Не кружки. А тот случай, когда о наборе сообщения другим пользователям сигнализирует мигание точек */
public class TypingManager {
    private static final long TYPING_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(6L);
    private static final Object tag = TypingManager.class.getSimpleName();

    /**
     * Package-visible so that TypingTimeout can hold the same lock while calling removeMember.
     */
    final Object lock;
    @NonNull
    private final EngineApi tracker;
    @NonNull
    private final Handler handler;
    @NonNull
    private final Map<TypingKey, Object> pending;
    @NonNull
    private final SparseArray<List<Member>> membersByDialog;
    @NonNull
    private final Pools.Pool<Object> tokenPool;
    /**
     * Once set, further startTyping calls only log an exception for each member.
     */
    private volatile boolean shutdown = false;

    public TypingManager(@NonNull EngineApi tracker) {
        this.tracker = tracker;
        handler = new Handler(Looper.getMainLooper());
        pending = Collections.synchronizedMap(new ArrayMap<>());
        tokenPool = new Pools.SynchronizedPool<>(20);
        lock = new Object();
        membersByDialog = new SparseArray<>();
    }

    /** Сброс менеджера. Выкидываются все неотмененные таймауты пачатающих сообщение */
    public final void shutdown() {
        synchronized (lock) {
            for (Object token : pending.values()) {
                // The callback is cancelled before its token goes back to the pool.
                handler.removeCallbacksAndMessages(token);
                releaseToken(token);
            }

            pending.clear();
            membersByDialog.clear();

            shutdown = true;
        }
    }

    public final SparseArray<List<Member>> getTypingMembers() {
        synchronized (lock) {
            SparseArray<List<Member>> sparseArray = new SparseArray<>();
            for (int i = 0; i < membersByDialog.size(); i++) {
                // Each list is copied, so callers can change the result without touching the
                // internal state.
                sparseArray.put(membersByDialog.keyAt(i), new ArrayList<>(membersByDialog.valueAt(i)));
            }
            return sparseArray;
        }
    }

    @NonNull
    public final ArrayList<Member> getMembers(int dialogId) {
        synchronized (lock) {
            // A dialog that is not listed yields an empty list, never null.
            return membersByDialog.indexOfKey(dialogId) >= 0 ? new ArrayList<>(membersByDialog.get(dialogId)) : new ArrayList<>(0);
        }
    }

    /** Отмечает юзера, который набирает сообщения. */
    public final void startTyping(@NonNull SparseArray<List<Member>> members) {
        synchronized (lock) {
            for (int i = 0; i < members.size(); i++) {
                int dialogId = members.keyAt(i);
                List<Member> membersOfDialog = members.valueAt(i);
                for (Member member : membersOfDialog) {
                    if (shutdown) {
                        VkTracker.INSTANCE.logException(new IllegalStateException("TypingManager is already shuted down"));
                        continue;
                    }

                    TypingKey key = new TypingKey(dialogId, member);

                    // Если уже есть - сбросить предыдущий таймаут с событием
                    cancelTimeout(key);

                    // добавили в мапу
                    List<Member> m = membersByDialog.get(dialogId);
                    if (m == null) {
                        m = new ArrayList<>();
                        membersByDialog.put(dialogId, m);
                    }

                    // A repeated start for an already listed member only refreshes the timer and
                    // sends no event.
                    boolean shouldNotify = false;
                    if (!m.contains(member)) {
                        m.add(member);
                        shouldNotify = true;
                    }

                    // Запуск таймаута
                    TypingTimeout timeout = new TypingTimeout(this, dialogId, member);
                    // acquire returns null when the pool is empty, so a new token is made.
                    Object token = tokenPool.acquire();
                    if (token == null) {
                        token = new Object();
                    }
                    // Example: at uptime 10000 ms the timeout fires at 16000 ms on the main
                    // looper, unless it is cancelled by its token first.
                    handler.postAtTime(timeout, token, SystemClock.uptimeMillis() + TYPING_TIMEOUT_MS);
                    pending.put(key, token);

                    // Сообщаем о начале набора
                    if (shouldNotify) {
                        tracker.dispatch(this, new TypingStartEvent(tag, dialogId, member));
                    }
                }
            }
        }
    }

    /** отмечает что участник перестал набирать сообщение */
    public final void stopTyping(@NonNull SparseArray<List<Member>> members) {
        synchronized (lock) {
            for (int i = 0; i < members.size(); i++) {
                int dialogId = members.keyAt(i);
                List<Member> membersOfDialog = members.valueAt(i);
                for (Member member : membersOfDialog) {
                    removeMember(dialogId, member);
                }
            }
        }
    }

    /**
     * The caller must hold lock. An emptied dialog list is removed, so getTypingMembers never
     * returns an empty list for a dialog.
     */
    @GuardedBy("lock")
    final void removeMember(int dialogId, @NonNull Member member) {
        cancelTimeout(new TypingKey(dialogId, member));

        boolean removed = false;
        List<Member> m = membersByDialog.get(dialogId);
        if (m != null) {
            removed = m.remove(member);
            if (m.isEmpty()) {
                membersByDialog.remove(dialogId);
            }
        }

        if (removed) {
            tracker.dispatch(this, new TypingStopEvent(tag, dialogId, member));
        }
    }

    private void cancelTimeout(@NonNull TypingKey key) {
        Object token = pending.get(key);
        if (token == null) {
            return;
        }

        // Callbacks are removed first, so that when the pool hands this token to another key, no
        // stale timeout is still posted under it.
        handler.removeCallbacksAndMessages(token);
        pending.remove(key);
        releaseToken(token);
    }

    private void releaseToken(Object token) {
        tokenPool.release(token);
    }
}

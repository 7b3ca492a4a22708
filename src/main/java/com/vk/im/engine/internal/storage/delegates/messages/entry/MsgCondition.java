/*
 * Describes a message filter and renders it as a SELECT of local_id from messages. Builder fills
 * one MsgCondition: an optional dialog id set, at most one id or range mode chosen by byMode, and
 * an optional sync-state filter. toSql turns each set part into a clause and joins the clauses
 * with AND, so unset parts add no restriction at all.
 */
package com.vk.im.engine.internal.storage.delegates.messages.entry;

import com.vk.im.engine.internal.storage.CompareMode;
import com.vk.im.engine.models.Peer;
import com.vk.im.engine.models.messages.MsgSyncState;
import com.vk.im.engine.utils.JoinUtils;
import com.vk.im.engine.utils.collection.IntArrayList;
import com.vk.im.engine.utils.collection.IntArraySet;
import com.vk.im.engine.utils.collection.IntCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MsgCondition
{
    private enum ByMode
    {
        LOCAL_ID_VALUE,
        VK_ID_VALUE,
        VK_ID_RANGE,
        RANDOM_ID,
        WEIGHT_RANGE
    }

    // dialogs
    private volatile IntCollection dialogIds;

    // ids: local_id, vk_id, random_id or vk_id_from, vk_id_to
    private volatile ByMode byMode;
    /**
     * Values for the IN list of the local_id, vk_id and random_id modes.
     */
    private volatile IntCollection ids;
    /**
     * Inclusive bounds for VK_ID_RANGE; the builder stores them already ordered.
     */
    private volatile int minVkId;
    private volatile int maxVkId;
    /**
     * Inclusive Peer bounds for WEIGHT_RANGE, ordered by Peer.compareTo and compared in SQL
     * through getWeight.
     */
    private volatile Peer minWeight;
    private volatile Peer maxWeight;

    // sync state
    private volatile CompareMode equalMode;
    /**
     * MsgSyncState ids; equalMode decides whether they form an IN or a NOT IN list.
     */
    private volatile IntCollection syncStates;

    private MsgCondition()
    {
    }

    /**
     * Each non-empty part is wrapped in parentheses and ANDed. For byVkIdRange(20, 10) the range
     * part is vk_id >= 10 AND vk_id <= 20; with no parts set the query selects every local_id.
     */
    public final String toSql()
    {
        List<String> parts = new ArrayList<>();

        // An empty dialog set is skipped, so it means no dialog filter rather than an empty IN
        // list.
        if (dialogIds != null && !dialogIds.isEmpty())
            parts.add(buildInCondition("dialog_id", dialogIds));

        // Only one by-mode is active: the last byVkIdRange or byWeightRange call overwrites
        // byMode.
        if (byMode != null)
            switch (byMode)
            {
                case LOCAL_ID_VALUE:
                    parts.add(buildInCondition("local_id", ids));
                    break;
                case VK_ID_VALUE:
                    parts.add(buildInCondition("vk_id", ids));
                    break;
                case VK_ID_RANGE:
                {
                    int a = minVkId;
                    int b = maxVkId;
                    // min and max are applied again here, so the clause is ordered even when the
                    // fields are not.
                    String condition = "vk_id >= " + Math.min(a, b) + " AND vk_id <= " + Math.max(a, b);
                    parts.add(condition);
                }
                break;
                case RANDOM_ID:
                    parts.add(buildInCondition("random_id", ids));
                    break;
                case WEIGHT_RANGE:
                {
                    Peer p1 = minWeight;
                    Peer p2 = maxWeight;
                    // The swap keeps p1 as the lower bound; Locale.US keeps the %d digits ASCII
                    // for SQL.
                    if (p1.compareTo(p2) > 0)
                    {
                        Peer tmp = p1;
                        p1 = p2;
                        p2 = tmp;
                    }
                    String condition = String.format(Locale.US, "weight >= %d", p1.getWeight()) + " AND "
                            + String.format(Locale.US, "weight <= %d", p2.getWeight());
                    parts.add(condition);
                }
                break;
            }

        if (equalMode != null)
        {
            String join = JoinUtils.join(syncStates, ",");
            CompareMode mode = equalMode;
            // Only EQUAL produces IN; LESS, GREATER and the other modes all produce NOT IN.
            String part = mode == CompareMode.EQUAL
                    ? "sync_state IN (" + join + ")"
                    : "sync_state NOT IN (" + join + ")";
            parts.add(part);
        }

        if (parts.isEmpty())
            return "SELECT local_id FROM messages";
        else
            return "SELECT local_id FROM messages WHERE (" + JoinUtils.join(parts, ") AND (") + ")";
    }

    /**
     * Produces name IN(v1,v2,...) from the joined values.
     */
    private static String buildInCondition(String name, IntCollection ids)
    {
        return name + " IN(" + JoinUtils.join(ids, ",") + ")";
    }

    /**
     * Mutates a single MsgCondition and build returns that same instance, so builder calls after
     * build also change the condition already handed out.
     */
    public final static class Builder
    {
        private final MsgCondition condition;

        public Builder()
        {
            condition = new MsgCondition();
            condition.dialogIds = null;
            condition.byMode = null;
            condition.ids = null;
            condition.minVkId = 0;
            condition.maxVkId = 0;
        }

        /**
         * Replaces any earlier set, so calling it twice keeps only the last dialog id.
         */
        public final Builder byDialogId(int dialogId)
        {
            condition.dialogIds = new IntArraySet();
            condition.dialogIds.add(dialogId);
            return this;
        }

        /**
         * Orders the bounds up front: byVkIdRange(20, 10) stores min 10 and max 20.
         */
        public final Builder byVkIdRange(int a, int b)
        {
            condition.byMode = ByMode.VK_ID_RANGE;
            condition.minVkId = Math.min(a, b);
            condition.maxVkId = Math.max(a, b);
            return this;
        }

        /**
         * p1 must be non-null because compareTo is called on it; p1 and p2 are stored as given,
         * ordered.
         */
        public final Builder byWeightRange(Peer p1, Peer p2)
        {
            condition.byMode = ByMode.WEIGHT_RANGE;
            if (p1.compareTo(p2) > 0)
            {
                condition.minWeight = p2;
                condition.maxWeight = p1;
            } else
            {
                condition.minWeight = p1;
                condition.maxWeight = p2;
            }
            return this;
        }

        /**
         * Replaces earlier sync states; each MsgSyncState is stored as its getId value.
         */
        public final Builder bySyncState(CompareMode equalMode, MsgSyncState... syncStates)
        {
            condition.equalMode = equalMode;
            condition.syncStates = new IntArrayList();
            for (int i = 0; i < syncStates.length; i++)
                condition.syncStates.add(syncStates[i].getId());
            return this;
        }

        public final MsgCondition build()
        {
            return condition;
        }
    }
}

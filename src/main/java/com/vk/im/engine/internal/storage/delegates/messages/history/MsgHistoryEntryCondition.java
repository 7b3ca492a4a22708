/*
 * Builds an SQL SELECT of local_id from messages_history, joining each condition that is set with
 * AND. The nested builder collects dialog ids, an optional weight range and an optional vk_id
 * comparison, and build() copies them into a new condition. toSql() then turns the copied fields
 * into the query text. For example, dialog id 5 with GREATER and 100 gives "SELECT local_id FROM
 * messages_history WHERE dialog_id IN(5) AND vk_id>100".
 */
package com.vk.im.engine.internal.storage.delegates.messages.history;

import android.support.annotation.Nullable;

import com.vk.im.engine.internal.storage.CompareMode;
import com.vk.im.engine.models.Peer;
import com.vk.im.engine.utils.JoinUtils;
import com.vk.im.engine.utils.collection.IntArraySet;
import com.vk.im.engine.utils.collection.IntCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
* Условие выборки local_id из таблицы messages_history
*/
@SuppressWarnings("unused")
public final class MsgHistoryEntryCondition
{
    /**
     * WEIGHT_RANGE is the only mode; when a mode is set, toSql() also needs both minWeight and
     * maxWeight to be non-null.
     */
    private enum ByMode
    {
        WEIGHT_RANGE(0);

        ByMode(int value)
        {}
    }

    private volatile @Nullable IntCollection dialogIds;
    private volatile @Nullable ByMode mode;
    private volatile @Nullable Peer minWeight;
    private volatile @Nullable Peer maxWeight;
    private volatile @Nullable CompareMode compareMode;
    /**
     * Read only when compareMode is non-null, so its default of 0 has no effect without a
     * comparison.
     */
    private volatile int vkId;

    /**
     * Private, so conditions are created only through the builder's build().
     */
    private MsgHistoryEntryCondition()
    {}

    public final String toSql()
    {
        final List<String> conditions = new ArrayList<>();

        if (dialogIds != null && !dialogIds.isEmpty())
            conditions.add("dialog_id IN(" + JoinUtils.join(dialogIds, ",") + ")");

        if (mode != null)
        {
            switch (mode)
            {
                case WEIGHT_RANGE:
                    Peer minWeight = this.minWeight;
                    Peer maxWeight = this.maxWeight;

                    // The builder already stores the bounds ordered by compareTo, so this swap
                    // only changes anything if the fields arrive reversed; either way the SQL
                    // range runs from the lower to the higher weight.
                    if (minWeight.compareTo(maxWeight) > 0)
                    {
                        Peer tmp = minWeight;

                        minWeight = maxWeight;
                        maxWeight = tmp;
                    }

                    // Locale.US keeps the numbers in plain ASCII digits whatever the device locale
                    // is; for example, weights 10 and 20 give "weight >= 10 AND weight <= 20".
                    conditions.add(String.format(Locale.US, "weight >= %d", minWeight.getWeight()) + " AND "
                                   + String.format(Locale.US, "weight <= %d", maxWeight.getWeight()));
                    break;
            }
        }

        if (compareMode != null)
        {
            final CompareMode compareMode = this.compareMode;
            // The int is widened to long; the concatenated text is the same decimal number.
            final long vkId = this.vkId;

            String op;
            switch (compareMode)
            {
                case EQUAL:
                    op = "=";
                    break;
                case NOT_EQUAL:
                    op = "<>";
                    break;
                case LESS:
                    op = "<";
                    break;
                case LESS_OR_EQUAL:
                    op = "<=";
                    break;
                case GREATER:
                    op = ">";
                    break;
                case GREATER_OR_EQUAL:
                    op = ">=";
                    break;
                default:
                    // Reached for any CompareMode constant that has no SQL operator above, so
                    // adding a constant means adding a case here.
                    throw new IllegalArgumentException("Unknown compareMode: " + compareMode);
            }

            conditions.add("vk_id" + op + vkId);
        }

        // With no conditions the query selects local_id from every row.
        if (conditions.isEmpty())
            return "SELECT local_id FROM messages_history";

        return "SELECT local_id FROM messages_history WHERE " + JoinUtils.join(conditions, " AND ");
    }

    public static final class MsgHistoryEntryConditionBuilder
    {
        private volatile @Nullable IntCollection dialogIds;
        private volatile @Nullable ByMode mode;
        private volatile @Nullable Peer minWeight;
        private volatile @Nullable Peer maxWeight;
        private volatile @Nullable CompareMode compareMode;
        private volatile int vkId;

        /**
         * compareMode stays null and vkId stays 0, so a fresh builder adds no vk_id comparison.
         */
        public MsgHistoryEntryConditionBuilder()
        {
            dialogIds = null;
            mode = null;
            minWeight = null;
            maxWeight = null;
        }

        /**
         * Each call adds the dialog id to the set, so every dialog id passed is kept.
         */
        public final MsgHistoryEntryConditionBuilder addDialogId(@SuppressWarnings("SameParameterValue") int dialogId)
        {
            if (dialogIds == null)
                dialogIds = new IntArraySet();
            dialogIds.add(dialogId);

            return this;
        }

        /**
         * Calling this again replaces the earlier range; the bounds are stored ordered, so (30,
         * 10) is kept as min 10, max 30.
         */
        public final MsgHistoryEntryConditionBuilder setWeightRange(Peer minWeight, Peer maxWeight)
        {
            mode = ByMode.WEIGHT_RANGE;

            if (minWeight.compareTo(maxWeight) <= 0)
            {
                this.minWeight = minWeight;
                this.maxWeight = maxWeight;
            }
            else
            {
                this.minWeight = maxWeight;
                this.maxWeight = minWeight;
            }

            return this;
        }

        /**
         * A later call replaces both the operator and the value.
         */
        public final MsgHistoryEntryConditionBuilder setVkIdCompare(CompareMode compareMode, int vkId)
        {
            this.compareMode = compareMode;
            this.vkId = vkId;

            return this;
        }

        /**
         * dialogIds is handed over by reference, so calling addDialogId on this builder afterwards
         * also changes the SQL of conditions it has already built.
         */
        public final MsgHistoryEntryCondition build()
        {
            final MsgHistoryEntryCondition condition = new MsgHistoryEntryCondition();

            condition.dialogIds = dialogIds;
            condition.mode = mode;
            condition.minWeight = minWeight;
            condition.maxWeight = maxWeight;
            condition.compareMode = compareMode;
            condition.vkId = vkId;

            return condition;
        }
    }
}

/*
 * Marks ANONYMOUS_POSTS as case 1 and STORIES_IM_LAYOUT as case 2, and every other Experiment.Type
 * ordinal keeps the default 0.
 */
package com.vk.dto.account;

import com.vk.dto.account.experiment.Experiment;

// Ordinal lookup table for switches over Experiment.Type.
public final class ExperimentTypeMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[Experiment.Type.values().length];

    static {
        $EnumSwitchMapping$0[Experiment.Type.ANONYMOUS_POSTS.ordinal()] = 1;
        $EnumSwitchMapping$0[Experiment.Type.STORIES_IM_LAYOUT.ordinal()] = 2;
    }
}

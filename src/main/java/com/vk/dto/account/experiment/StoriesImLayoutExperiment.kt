package com.vk.dto.account.experiment

/**
 * The value feeds only buttonStyle and the base class receives none. A null or unrecognised value
 * gives style 0.
 */
class StoriesImLayoutExperiment(value: String?) : Experiment(Type.STORIES_IM_LAYOUT) {
    /**
     * Buttons style
     *        0 - default
     *        1 - big
     *        2 - big inversed
     *        3 - small
     *        4 - small inversed
     *        5 - photo and video picker tab
     */
    val buttonStyle =
            when (value) {
                "buttons_big"           -> 1
                "buttons_big_inversed"  -> 2
                "buttons_small"         -> 3
                "buttons_small_inversed"-> 4
                "picker_tab"            -> 5
                else                    -> 0
            }
}

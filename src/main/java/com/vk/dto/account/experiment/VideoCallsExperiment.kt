/*
 * Maps an experiment value string to a call-button test group. It exposes whether that group shows
 * a call button and whether it is the video-button group.
 */
package com.vk.dto.account.experiment

class VideoCallsExperiment(value :String) : Experiment(Experiment.Type.VIDEO_CALLS, value) {

    enum class ExperimentGroup {
        ExperimentGroup1AudioButton,
        ExperimentGroup2VideoButton,
        ControlGroup,
        NotInExperiment
    }

    /**
     * Recomputed on every read. Each group accepts two exact values, and any other value,
     * including case variants, maps to NotInExperiment.
     */
    private val experimentGroup: ExperimentGroup
        get() =  when (value) {
            "audio_calls_first_1" -> ExperimentGroup.ExperimentGroup1AudioButton
            "audio_calls_first_2" -> ExperimentGroup.ExperimentGroup1AudioButton
            "video_calls_first_1" -> ExperimentGroup.ExperimentGroup2VideoButton
            "video_calls_first_2" -> ExperimentGroup.ExperimentGroup2VideoButton
            "control_1" -> ExperimentGroup.ControlGroup
            "control_2" -> ExperimentGroup.ControlGroup
            else -> ExperimentGroup.NotInExperiment
        }

    /**
     * Control values such as control_1 give false here.
     */
    val isInButtonExperiment: Boolean
        get() = experimentGroup == ExperimentGroup.ExperimentGroup2VideoButton ||
                experimentGroup == ExperimentGroup.ExperimentGroup1AudioButton


    val isVideoButtonGroup: Boolean
        get() = experimentGroup == ExperimentGroup.ExperimentGroup2VideoButton
}

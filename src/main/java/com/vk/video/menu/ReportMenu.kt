/*
 * Shows a report menu whose entries come from the report_types string array, each keyed by its
 * array index. When an entry is picked, that index is passed to the controller as the report type.
 * The activity is held only weakly, so a pick that arrives after the activity is gone is dropped.
 */
package com.vk.video.menu

import android.support.v7.app.AppCompatActivity
import com.vk.video.VideoPostController
import sova.x.R
import java.lang.ref.WeakReference

class ReportMenu(private val controller: VideoPostController) : VideoActionSheet.Builder(), VideoActionSheet.ActionListener {
    private var activityRef = WeakReference<AppCompatActivity>(null)

    fun show(activity: AppCompatActivity, tag: String, listener: VideoActionSheet.DialogListener?): VideoActionSheet {
        val types = activity.resources.getStringArray(R.array.report_types)
        for (i in types.indices) {
            val type = types[i]
            addAction(i, type)
        }
        activityRef = WeakReference(activity)
        return show(activity, tag, this, listener)
    }

    override fun onAction(actionId: Int) {
        // Nothing is reported if the activity has already been collected.
        val activity = activityRef.get() ?: return
        controller.reportVideo(activity, actionId)
    }
}

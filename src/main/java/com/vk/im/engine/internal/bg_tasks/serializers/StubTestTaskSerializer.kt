/*
 * Stores the test toast task's three long fields under camel-case JSON keys and reads them back.
 * Key order in the JSON does not matter, but the constructor takes expireTimeout, executionTime,
 * debugTaskId in that order.
 */
package com.vk.im.engine.internal.bg_tasks.serializers

import com.vk.im.engine.internal.bg_tasks.BgTaskSerializer
import com.vk.im.engine.internal.bg_tasks.tasks.StubToastTask
import org.json.JSONObject

class StubTestTaskSerializer : BgTaskSerializer<StubToastTask>(StubToastTask::class.java, "stub-test-task") {
    override fun deserializeTask(s: String): StubToastTask {
        return JSONObject(s).run {
            // Callbacks are not stored, so a deserialized task gets the constructor's no-op
            // onExecute and onReject.
            StubToastTask(getLong("expireTimeout"), getLong("executionTime"), getLong("debugTaskId"))
        }
    }

    override fun serializeTask(task: StubToastTask): String {
        return JSONObject().apply {
            put("debugTaskId", task.debugTaskId)
            put("expireTimeout", task.expireTimeout)
            put("executionTime", task.executionTime)
        }.toString()
    }
}

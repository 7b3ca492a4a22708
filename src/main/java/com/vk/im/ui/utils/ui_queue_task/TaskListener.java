/*
 * Receives a task's outcome: untyped data on success, or the error.
 */
package com.vk.im.ui.utils.ui_queue_task;

interface TaskListener {
    void onSuccess(Object data);

    void onFailure(Throwable error);
}

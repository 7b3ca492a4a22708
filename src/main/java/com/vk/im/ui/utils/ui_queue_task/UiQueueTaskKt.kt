package com.vk.im.ui.utils.ui_queue_task

import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.Single

/**
 * The tasks the queue runs are LightTasks.
 */
typealias UiQueueTask<T> = LightTask<T>

fun <R> Single<R>.subscribeUiTask(task: UiQueueTask<*>): Disposable {
    return this.subscribe({
        // The task is star-projected; this cast is unchecked, so a wrong result type shows up only
        // where the task uses it.
        @Suppress("UNCHECKED_CAST")
        (task as UiQueueTask<R>).deliverResult(it)
    }, {
        task.deliverError(it)
    }) }

fun Completable.subscribeCompletableUiTask(task: UiQueueTask<*>): Disposable {
    return this.subscribe({
        // Completable has no value, so completion is delivered as Unit.
        @Suppress("UNCHECKED_CAST")
        (task as UiQueueTask<Any>).deliverResult(Unit)
    }, {
        task.deliverError(it)
    })
}

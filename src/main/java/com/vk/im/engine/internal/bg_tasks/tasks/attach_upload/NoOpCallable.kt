package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload

import java.util.concurrent.Callable

/**
 * Does nothing; run once to give UploadHandle an already-completed future.
 */
internal object NoOpCallable : Callable<Unit> {
    override fun call() = Unit
}

package com.fenbetia.earstick.task

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's background executor. stop() shuts it down; the next submit starts a new one.
 */
object TaskEngine {
    private var executor: ExecutorService? = null

    @Synchronized
    fun submit(task: Runnable) {
        val current = executor ?: Executors.newSingleThreadExecutor().also { executor = it }
        current.execute(task)
    }

    @Synchronized
    fun stop() {
        executor?.shutdownNow()
        executor = null
    }
}

package com.moengage.core.internal.executor

import java.util.concurrent.Executors

/**
 * Runs work off the main thread: blocking jobs on one thread in order, everything else at once.
 */
class TaskHandler {

    private val blockingExecutor = Executors.newSingleThreadExecutor()

    private val executor = Executors.newCachedThreadPool()

    fun submit(job: Job) {
        (if (job.isBlocking) blockingExecutor else executor).execute(job.runnable)
    }

    fun submitRunnable(runnable: Runnable) {
        executor.execute(runnable)
    }
}

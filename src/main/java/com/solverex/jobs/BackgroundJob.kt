package com.solverex.jobs

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job

/**
 * Base of the module's long-running jobs. stop() marks the job cancelled, fires the cancel
 * callbacks once (they break the blocking copy and hash loops) and cancels the coroutine.
 */
abstract class BackgroundJob {
    var job: Job? = null
        @JvmName("assignJob") set

    fun setJob(job: Job?) {
        this.job = job
    }

    @Volatile
    var isCancelled = false
        private set

    private val cancelCallBacks = CopyOnWriteArrayList<() -> Unit>()

    fun cancelCallBack(cb: () -> Unit) {
        if (isCancelled) cb() else cancelCallBacks.add(cb)
    }

    abstract fun start(message: HashMap<String, Any?>)

    open fun stop() {
        if (isCancelled) return
        isCancelled = true
        cancelCallBacks.forEach { runCatching { it() } }
        cancelCallBacks.clear()
        job?.cancel()
    }
}

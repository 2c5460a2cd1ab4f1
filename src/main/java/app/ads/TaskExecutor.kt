/*
 * Process-wide scheduler for repeating background tasks. The companion forwards each call to one
 * private instance backed by a scheduled pool with ten core threads.
 */
package app.ads

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

class TaskExecutor private constructor() {
    private val executor =
        ScheduledThreadPoolExecutor(10, AsyncTaskThreadFactory())


    private class AsyncTaskThreadFactory : ThreadFactory {
        private val group: ThreadGroup = ThreadGroup("AsyncTasks")

        override fun newThread(r: Runnable): Thread {
            return Thread(group, r)
        }
    }

    fun schedule(
        initialDelay: Long,
        delay: Long,
        unit: TimeUnit,
        runnable: Runnable
    ) {
        synchronized(this) {
            // The delay counts from the end of one run to the start of the next. For example,
            // initialDelay 5, delay 60 and SECONDS run the task at 5 s, then 60 s after each run
            // ends. A run that throws stops later runs, and no handle to the task is returned.
            executor.scheduleWithFixedDelay(runnable, initialDelay, delay, unit)
        }
    }

    companion object {

        private val instance = TaskExecutor()

        fun schedule(
            initialDelay: Long,
            delay: Long,
            unit: TimeUnit,
            runnable: Runnable
        ) {
            instance.schedule(initialDelay, delay, unit, runnable)
        }
    }
}

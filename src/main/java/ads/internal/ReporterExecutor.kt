/*
 * Shared scheduled executor with a single thread named Reporter that runs submitted tasks one at a
 * time, including AgentQueue flushes.
 */
package ads.internal

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory

object ReporterExecutor {
  val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(ReporterThreadFactory)

  private object ReporterThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
      return Thread(runnable, "Reporter")
    }
  }
}

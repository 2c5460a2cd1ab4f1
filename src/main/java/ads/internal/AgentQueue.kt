/*
 * Updates each queued agent at a fixed rate on the shared reporter thread, and removes an agent
 * once its isDone returns true.
 */
package ads.internal

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class AgentQueue(initialDelay: Long, period: Long, unit: TimeUnit) {
  private val agents = LinkedBlockingQueue<Agent>()

  init {
    val executor = ReporterExecutor.executor
    executor.scheduleAtFixedRate(::flush, initialDelay, period, unit)
  }

  /**
   * The queue's weakly consistent iterator lets addAgent run on other threads while a pass is in
   * progress.
   */
  private fun flush() {
    val iterator = agents.iterator()
    while (iterator.hasNext()) {
      val agent = iterator.next()
      agent.update()
      if (agent.isDone()) {
        iterator.remove()
      }
    }
  }

  fun addAgent(agent: Agent) {
    agents.add(agent)
  }
}

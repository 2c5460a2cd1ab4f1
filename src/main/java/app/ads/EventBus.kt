/*
 * Wraps one listener and registers itself in a process-wide synchronized map under a random UUID.
 * Code holding only the id can find the bus with findBus and post events to it until unregister
 * removes it.
 */
package app.ads

import java.util.Collections
import java.util.HashMap
import java.util.UUID

class EventBus(private val listener: EventListener) {
    var id = UUID.randomUUID().toString()
        private set

    init {
        while (buses[id] != null) {
            id = UUID.randomUUID().toString()
        }
        buses[id] = this
    }

    fun unregister() {
        buses.remove(id)
    }

    fun post(event: Event) {
        listener.onEvent(event)
    }

    companion object {
        private var buses = Collections.synchronizedMap(HashMap<String, EventBus>())

        fun findBus(id: String): EventBus? {
            return buses[id]
        }
    }
}

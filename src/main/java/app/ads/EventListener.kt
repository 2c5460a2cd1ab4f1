/*
 * Single-method callback that receives each event posted to an EventBus.
 */
package app.ads

fun interface EventListener {
    fun onEvent(event: Event)
}

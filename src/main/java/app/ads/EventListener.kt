package app.ads

/**
 * Called synchronously on whatever thread calls EventBus.post.
 */
interface EventListener {
    fun onEvent(event: Event)
}

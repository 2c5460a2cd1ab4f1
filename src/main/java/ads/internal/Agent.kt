/*
 * Work item that is updated repeatedly until isDone reports completion.
 */
package ads.internal

interface Agent {
  fun update()

  fun isDone(): Boolean
}

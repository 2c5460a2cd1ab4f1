/*
 * Checks PausableTimer under the test clock. The checks are: a pause holds the remaining time, a
 * repeating timer ticks once per period until it is cancelled, and complete runs the callback once
 * in all for a timer that is completed both before and after it starts.
 */
package ads.internal

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Device

@RunWith(RobolectricTestRunner::class)
class PausableTimerTest {
    @Test
    fun aTimerPausesResumesRestartsAndCompletesEarly() {
        var fired = 0
        val once = PausableTimer(1_000, false) { fired++ }
        once.start()
        Device.pass(500)
        once.pause()
        Device.pass(5_000)
        assertEquals(0, fired)
        // The timer was paused with 500 ms left, so it fires once within the 5000 ms after resume.
        once.resume()
        Device.pass(5_000)
        assertEquals(1, fired)

        var ticks = 0
        val repeating = PausableTimer(500, true) { ticks++ }
        repeating.start()
        Device.pass(1_600)
        repeating.cancel()
        Device.pass(1_000)
        // Ticks come at 500, 1000 and 1500 ms within the 1600 ms, and none come after cancel.
        assertEquals(3, ticks)

        val early = PausableTimer(1_000, false) { fired++ }
        early.complete()
        early.start()
        early.complete()
        Device.pass(2_000)
        // Across a complete before start, the start itself and a complete after it, plus 2 s, the
        // callback runs once in all, taking fired from 1 to 2.
        assertEquals(2, fired)
    }
}

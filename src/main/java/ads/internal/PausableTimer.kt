/*
 * Countdown that can be paused and resumed, calls onFinish when the remaining time runs out, and
 * can restart with the full duration. Call start first. pause subtracts the elapsed time from
 * remaining, and resume counts down only what is left.
 */
package ads.internal

import android.os.CountDownTimer

class PausableTimer(private val duration: Long, private val restart: Boolean, private val onFinish: () -> Unit) {
  private var startTime: Long = 0
  private var remaining: Long = duration
  private var timer: CountDownTimer? = null
  private var paused = false
  private var finished = false

  private fun createTimer(millis: Long): CountDownTimer {
    return object : CountDownTimer(millis, millis) {
      override fun onFinish() {
        onFinish.invoke()
        // cancel sets finished, so calling cancel inside onFinish stops the restart.
        if (restart && !finished) {
          remaining = duration
          this@PausableTimer.start()
        } else {
          this@PausableTimer.cancel()
        }
      }

      override fun onTick(millisUntilFinished: Long) {
        // Ticks are ignored; only the finish matters
      }
    }
  }

  fun cancel() {
    paused = false
    finished = true
    timer?.cancel()
    timer = null
  }

  fun complete() {
    if (timer != null && !paused) {
      onFinish.invoke()

      if (!restart) {
        cancel()
      }
    }
  }

  fun elapsed(): Long {
    // While paused, the result is duration minus remaining: a duration of 5000 paused with 3000
    // left gives 2000.
    return if (paused) duration - remaining else System.currentTimeMillis() - startTime
  }

  fun pause() {
    timer ?: return
    remaining -= elapsed()
    paused = true
    timer?.cancel()
    timer = null
  }

  fun resume() {
    if (!paused) {
      return
    }
    paused = false
    start()
  }

  fun start() {
    startTime = System.currentTimeMillis()
    timer = createTimer(remaining)
    timer?.start()
  }
}

package app.accrual

import account.UserManager
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.runBlocking

internal class TimerService(private val stateManager: UserManager) : LifecycleCallbacks {
    private var onStart: (() -> Unit)? = null
    private var onPause: (() -> Unit)? = null
    private var onStop : (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    /**
     * Holds at most one task of each kind; resume cancels the running ones before it overwrites
     * these, so a second resume leaves no task behind.
     */
    private var startTimer: TimerTask? = null
    private var pauseTimer: TimerTask? = null
    private var stopTimer : TimerTask? = null
    private var cancelTimer: TimerTask? = null
    private val timer by lazy { Timer() }

    override fun start() {
        startTimer?.cancel()
        startTimer = null

        // The old start task is cancelled above, so only one start timer runs.
        stateManager.getCurrentProject().let { project ->
            startTimer = schedule(onStart, project.configuration.aliveTimeout)
        }
    }

    override fun setOnStart(callback: (() -> Unit)?) {
        onStart = callback
    }

    override fun pause() {
        stop()
        resume()
    }

    override fun setOnPause(callback: (() -> Unit)?) {
        onPause = callback
    }


    override fun resume() {
        stop()
        // Blocks the calling thread until all four tasks are scheduled.
        runBlocking {
            stateManager.getCurrentProject().run {
                startTimer = schedule(onStart, configuration.aliveTimeout)
                pauseTimer = schedule(onPause, configuration.timeForRequest)
                // The stop interval is fixed at 15 s, not read from the configuration.
                stopTimer  = schedule(onStop , 15000L)
                cancelTimer = schedule(onCancel, configuration.currencyAggregationTimeout)
            }
        }
    }

    override fun setOnStop(callback: (() -> Unit)?) {
        onStop = callback
    }

    override fun stop() {
        startTimer?.cancel()
        startTimer = null

        pauseTimer?.cancel()
        pauseTimer = null

        stopTimer?.cancel()
        stopTimer = null

        cancelTimer?.cancel()
        cancelTimer = null
    }

    /**
     * Restarts only the pause timer; the other three keep their schedules.
     */
    override fun cancel() {
        pauseTimer?.cancel()
        pauseTimer = null

        stateManager.getCurrentProject().let { project ->
            pauseTimer = schedule(onPause, project.configuration.timeForRequest)
        }
    }

    override fun setOnCancel(callback: (() -> Unit)?) {
        onCancel = callback
    }

    /**
     * The period is also the first delay: 15000 fires at 15 s, 30 s and so on. Each call makes its
     * task on the one Timer. A period of zero or less makes Timer.schedule throw
     * IllegalArgumentException.
     */
    private fun schedule(callback : (() -> Unit)?, period: Long): TimerTask {
        val timerTask = CallbackTimerTask(callback)
        timer.schedule(timerTask, period, period)
        return timerTask
    }

    /**
     * Holds the callback from scheduling time; a later setter call takes effect only at the next
     * reschedule. A null callback runs as a no-op.
     */
    private class CallbackTimerTask(private val callback : (() -> Unit)?) : TimerTask() {
        override fun run() {
            callback?.invoke()
        }
    }
}

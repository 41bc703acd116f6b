package abtest

import dispatch.Dispatcher
import java.util.Timer
import java.util.TimerTask

class TimerImpl(
    private val durationSeconds: Double,
) : CountdownTimer {
    private var task: ExpiryTask? = null
    private var startTime: Long? = null
    private val timer by lazy { Timer() }

    override fun schedule(stopListener: () -> Unit) {
        // Cancels any pending task first, so only the latest listener fires. Every call schedules
        // on the same Timer.
        task?.cancel()
        task = null
        val expiryTask = ExpiryTask(stopListener)
        // Example: 1.5 seconds schedules the task after 1500 ms.
        timer.schedule(expiryTask, (durationSeconds * 1000).toLong())
        task = expiryTask
        startTime = System.currentTimeMillis()
    }

    override fun isActive(): Boolean {
        // False before schedule and after cancel.
        val millisPassed = (System.currentTimeMillis() - (startTime ?: return false))
        return millisPassed < (durationSeconds * 1000).toLong()
    }

    override fun cancel() {
        task?.cancel()
        task = null
        startTime = null
    }

    override fun getTimeout(): Double {
        return durationSeconds
    }

    class ExpiryTask(private val stopTimer: () -> Unit) : TimerTask() {
        override fun run() {
            // The listener runs through Dispatcher, not on the timer thread.
            Dispatcher.execute { stopTimer() }
        }
    }
}

package abtest

/**
 * A restartable countdown that notifies a listener when its duration ends.
 */
interface Timer2 {
    fun start(stopListener: () -> Unit)
    fun isRunning(): Boolean
    fun cancel()
    fun getDuration(): Double
}

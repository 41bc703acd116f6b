package abtest

/**
 * Hands out two separate CountdownTimer instances, a first and a second.
 */
interface TimerProvider {
    fun getFirstTimer(): CountdownTimer
    fun getSecondTimer(): CountdownTimer
}

package abtest

/**
 * Hands out two separate Timer2 instances, a first and a second.
 */
interface TimerProvider {
    fun getFirstTimer(): Timer2
    fun getSecondTimer(): Timer2
}

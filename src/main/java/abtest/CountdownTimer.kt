/*
 * Contract for a timer that runs a stop callback and can be cancelled.
 */
package abtest

interface CountdownTimer {
    fun schedule(stopListener: () -> Unit)
    fun isActive(): Boolean
    fun cancel()
    fun getTimeout(): Double
}

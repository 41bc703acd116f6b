package abtest

/**
 * Each timeout gets its own TimerImpl; only this module can replace them.
 */
class TimerPair(
    firstTimeout: Double,
    secondTimeout: Double
) : TimerProvider {

    var first: CountdownTimer = TimerImpl(firstTimeout)
        internal set
    var second: CountdownTimer = TimerImpl(secondTimeout)
        internal set

    override fun getFirstTimer(): CountdownTimer = first

    override fun getSecondTimer(): CountdownTimer = second
}

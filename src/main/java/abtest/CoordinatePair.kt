package abtest

/**
 * Each coordinate gets its own TimerImpl; only this module can replace them.
 */
class CoordinatePair(
    floatX: Double,
    floatY: Double
) : TimerProvider {

    var first: CountdownTimer = TimerImpl(floatX)
        internal set
    var second: CountdownTimer = TimerImpl(floatY)
        internal set

    override fun getFirstTimer(): CountdownTimer = first

    override fun getSecondTimer(): CountdownTimer = second
}

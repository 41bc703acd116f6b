package abtest

/**
 * Each coordinate gets its own TimerImpl; only this module can replace them.
 */
class CoordinatePair(
    floatX: Double,
    floatY: Double
) : TimerProvider {

    var first: Timer2 = TimerImpl(floatX)
        internal set
    var second: Timer2 = TimerImpl(floatY)
        internal set

    override fun getFirstTimer(): Timer2 = first

    override fun getSecondTimer(): Timer2 = second
}

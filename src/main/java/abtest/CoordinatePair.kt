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

    override val firstTimer: Timer2
        get() = first

    override val secondTimer: Timer2
        get() = second
}

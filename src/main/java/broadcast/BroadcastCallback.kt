package broadcast

/**
 * The tracker's time update callback, made for the broadcast holder; the holder keeps no time, so
 * the update goes no further.
 */
class BroadcastCallback(holder: BroadcastHolder) : (Long) -> Unit {
    override fun invoke(time: Long) {}
}

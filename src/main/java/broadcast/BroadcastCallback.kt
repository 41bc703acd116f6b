package broadcast

/**
 * Passes each time update of the tracker on to the holder.
 */
class BroadcastCallback(private val holder: BroadcastHolder) : (Long) -> Unit {
    override fun invoke(time: Long) {
        holder.time = time
    }
}

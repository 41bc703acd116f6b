package ads.signal

import android.content.Context
import com.unity3d.scar.adapter.common.DispatchGroup
import java.util.concurrent.ConcurrentHashMap

/** Receives the query generated for an ad unit, or the error. */
interface QueryInfoResultHandler<T> {
    fun onSuccess(adUnitId: String, query: String, info: T)

    fun onFailure(error: String)
}

/** Hears the query string of each ad unit, or the error. */
interface LoadCallback {
    fun onSignal(adUnitId: String, query: String)

    fun onFailure(error: String)
}

/** The query info of each ad unit. */
class SignalHolder<T> {
    private val infos = ConcurrentHashMap<String, T>()

    fun get(adUnitId: String): T? = infos[adUnitId]

    fun put(adUnitId: String, info: T) {
        infos[adUnitId] = info
    }
}

abstract class SignalGeneratorBase {
    abstract fun generateQueryInfo(context: Context, adUnitId: String, isInterstitial: Boolean, group: DispatchGroup, loadCallback: LoadCallback)
}

/** Keeps the query info, tells [loadCallback] and leaves [group]. */
class AdapterSignalWrapper<T>(
    private val group: DispatchGroup,
    private val holder: SignalHolder<T>,
    private val loadCallback: LoadCallback
) : QueryInfoResultHandler<T> {
    override fun onSuccess(adUnitId: String, query: String, info: T) {
        holder.put(adUnitId, info)
        loadCallback.onSignal(adUnitId, query)
        group.leave()
    }

    override fun onFailure(error: String) {
        loadCallback.onFailure(error)
        group.leave()
    }
}

package app.accrual

import account.UserManager
import analytics.backend.SummaryBackendData
import config.ConfigEntry
import config.RequestFactory
import dispatch.Dispatcher

/**
 * Asks the server who the device is and which configuration applies: the server's ids are stored
 * through the user manager, the configuration goes to the progress callback and its server time to
 * the completion callback.
 */
internal class ProgressCallbacksImpl(
    private val stateManager: UserManager,
    private val backend: RequestFactory,
) : ProgressCallbacks {

    private var onProgress: ((ConfigEntry) -> Unit)? = null
    private var onCompleted: ((Long) -> Unit)? = null
    private var running = false
    private var attempt = 0L

    override fun setOnProgress(callback: ((ConfigEntry) -> Unit)?) {
        onProgress = callback
    }

    override fun setOnCompleted(callback: ((Long) -> Unit)?) {
        onCompleted = callback
    }

    /**
     * The requests run on the SDK thread after the current task; a stop before then cancels them.
     */
    override fun start() {
        running = true
        Dispatcher.post { if (running) sync() }
    }

    override fun stop() {
        running = false
    }

    private fun sync() {
        running = false
        val appKey = stateManager.getCurrentProject().applicationKey
        attempt++
        val answer = backend.createAttemptRequest(appKey, attempt, stateManager.buildSessionInfo(stateManager.getCurrentUser()))
        if (answer is SummaryBackendData) {
            val ids = answer.userIdentifications
            stateManager.saveIdentifierIds(ids.devtodevId, ids.crossPlatformDevtodevId, ids.devtodevIdTimestamp)
        }
        val config = backend.createConfigRequest(appKey, stateManager.buildSessionInfo(stateManager.getCurrentUser()), stateManager.getVersion())
        if (config is ConfigEntry) {
            onProgress?.invoke(config)
            onCompleted?.invoke(config.serverTime)
        }
    }
}

package app.accrual

import account.UserManager
import analytics.storage.ColumnValue
import app.model.User
import app.storage.EventParam
import app.storage.EventRepository
import dispatch.Dispatcher
import lifecycle.LifecycleRepository
import lifecycle.LifecycleListener

/**
 * The session, driven by the app going to the foreground and the background. The session id is
 * its start time; a return to the foreground within the configuration's sessionTimeout goes on
 * with the same session, a later one starts a new session. The changes are posted to the SDK
 * thread before the tracker's own lifecycle tasks, so those read the new state.
 */
internal class SessionTimerImpl(
    private val stateManager: UserManager,
    private val userRepository: EventRepository,
    lifecycleRepository: LifecycleRepository,
) : SessionTimer, LifecycleListener {

    private var sessionId: Long? = null
    private var foregroundTime = System.currentTimeMillis()
    private var backgroundTime: Long? = null
    private var inBackground = false
    /** A session made here that no foreground has started yet. */
    private var pendingStart = false
    private var started = false

    init {
        // The stored session of the current user goes on when it ended within the timeout.
        val user = stateManager.getCurrentUser()
        val lastBackground = user.lastBackgroundTime
        if (user.sessionId != null && lastBackground != null && !isTimedOut(lastBackground, foregroundTime)) {
            sessionId = user.sessionId
        } else {
            startNewSession(user, foregroundTime)
        }
        lifecycleRepository.addListener(this)
    }

    /** True from a foreground that started a new session until the background. */
    override val isActive get() = started
    /** True while the app is in the background. */
    override val isInBackground get() = inBackground
    override val remainingMillis get() = sessionId
    /** The time spent in the foreground so far. */
    override val durationMillis: Long get() = System.currentTimeMillis() - foregroundTime

    override fun reset() {
        startNewSession(stateManager.getCurrentUser(), System.currentTimeMillis())
    }

    override fun onForeground() {
        val now = System.currentTimeMillis()
        Dispatcher.post {
            val user = stateManager.getCurrentUser()
            val lastBackground = backgroundTime
            if (inBackground && lastBackground != null && isTimedOut(lastBackground, now)) {
                startNewSession(user, now)
            }
            started = pendingStart
            pendingStart = false
            inBackground = false
            foregroundTime = now
            user.lastForegroundTime = now
            save(user)
        }
    }

    override fun onBackground() {
        val now = System.currentTimeMillis()
        Dispatcher.post {
            inBackground = true
            started = false
            backgroundTime = now
            val user = stateManager.getCurrentUser()
            user.lastBackgroundTime = now
            save(user)
        }
    }

    private fun isTimedOut(lastBackground: Long, now: Long) =
        now - lastBackground > stateManager.getCurrentProject().configuration.sessionTimeout

    private fun startNewSession(user: User, now: Long) {
        sessionId = now
        pendingStart = true
        user.sessionId = now
        save(user)
    }

    private fun save(user: User) {
        userRepository.update(listOf(EventParam("_id", ColumnValue.LongValue(user.id))), user)
    }
}

package app.install

import android.content.Context

/**
 * Runs with the tracker's sessions: started when a session starts and stopped when it ends.
 */
class InstallStore(private val context: Context) {
    var isRunning = false
        private set

    fun start() {
        isRunning = true
    }

    fun stop() {
        isRunning = false
    }
}

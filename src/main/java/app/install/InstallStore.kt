package app.install

import android.content.Context

/**
 * Started when a session starts and stopped when it ends. Nothing in the project reads a state
 * from it, so it keeps none.
 */
class InstallStore(context: Context) {
    fun start() {}

    fun stop() {}
}

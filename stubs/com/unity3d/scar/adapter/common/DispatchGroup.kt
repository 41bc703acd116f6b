// Stand-in for com.unity3d.scar.adapter.common.DispatchGroup, Unity Ads' dispatch group (served only as an AAR): counts the generations in flight.
package com.unity3d.scar.adapter.common

class DispatchGroup {
    private var count = 0
    private var onDone: Runnable? = null

    @Synchronized
    fun enter() {
        count++
    }

    @Synchronized
    fun leave() {
        count--
        notifyGroup()
    }

    /** Runs [runnable] once every entered generation has left. */
    @Synchronized
    fun notify(runnable: Runnable) {
        onDone = runnable
        notifyGroup()
    }

    private fun notifyGroup() {
        if (count <= 0) onDone?.run()
    }
}

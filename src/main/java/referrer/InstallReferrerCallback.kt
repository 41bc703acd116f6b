/*
 * The callback through which ReferrerRequestTask reports the referrer service's answer or its
 * disconnection.
 */
package referrer

interface InstallReferrerCallback {
    fun onReferrerState(state: InstallReferrerState)

    fun onServiceConnectionEnded(state: InstallReferrerState)
}

/*
 * Asks the install referrer service for the referrer once run is called. The answer arrives
 * asynchronously through the listener, which maps the response code to an InstallReferrerState.
 * The state goes to the callback, and then the connection is closed. A service disconnection is
 * reported through a separate callback method.
 */
package referrer

import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener

/**
 * Connects to the install referrer service, hands its answer to the callback as a state and
 * closes the connection.
 */
class ReferrerRequestTask(
    private val callback: InstallReferrerCallback,
    private val referrerClient: ReferrerClient
) : Runnable {

    override fun run() {
        val client = referrerClient.client
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Codes that are not listed here, such as a developer error, all map to
                // NoImplementation.
                val state = when (responseCode) {
                    InstallReferrerResponse.OK -> try {
                        // Reading the referrer is a remote call; a RemoteException becomes
                        // ReceiveFail instead of being thrown.
                        InstallReferrerState.Success(client.installReferrer.installReferrer)
                    } catch (e: RemoteException) {
                        InstallReferrerState.ReceiveFail
                    }
                    InstallReferrerResponse.SERVICE_UNAVAILABLE -> InstallReferrerState.ServiceUnavailable
                    InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> InstallReferrerState.FeatureNotSupported
                    InstallReferrerResponse.PERMISSION_ERROR -> InstallReferrerState.BindNotAllowed
                    InstallReferrerResponse.SERVICE_DISCONNECTED -> InstallReferrerState.ServiceDisconnected
                    else -> InstallReferrerState.NoImplementation
                }
                callback.onReferrerState(state)
                // The connection ends only after the callback has received the state.
                client.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {
                // The connection is not ended on this path.
                callback.onServiceConnectionEnded(InstallReferrerState.ServiceDisconnected)
            }
        })
    }
}

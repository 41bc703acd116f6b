package referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient

/**
 * Runs referrer requests. The service answers through its own listener, so a request runs on the
 * calling thread.
 */
class ReferrerSource(val context: Context) {
    fun execute(task: Runnable) = task.run()
}

/**
 * One connection to the install referrer service.
 */
class ReferrerClient(val source: ReferrerSource) {
    val client: InstallReferrerClient = InstallReferrerClient.newBuilder(source.context).build()
}

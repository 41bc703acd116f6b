/*
 * Tests that generating a query for an ad unit stores it in the signal holder, reports it to the
 * callback and leaves the dispatch group, in that order.
 */
package ads.query

import ads.signal.LoadCallback
import ads.signal.SignalHolder
import com.google.android.gms.ads.query.QueryInfo
import com.unity3d.scar.adapter.common.DispatchGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QueryInfoGeneratorTest {
    @Test
    fun theQueryReachesTheHolderAndTheCallbackAndLeavesTheGroup() {
        val holder = SignalHolder<QueryInfo>()
        val heard = mutableListOf<String>()
        // The group is entered once, so notify fires when the generator leaves it.
        val group = DispatchGroup().apply { enter() }
        group.notify { heard += "done" }
        QueryInfoGenerator(holder).generateQueryInfo(RuntimeEnvironment.getApplication(), "unit", false, group, object : LoadCallback {
            override fun onSignal(adUnitId: String, query: String) { heard += "$adUnitId=$query" }
            override fun onFailure(error: String) { heard += error }
        })
        // The callback entry comes before the group's done, and both are heard within the call.
        assertEquals(listOf("unit=query:REWARDED", "done"), heard)
        assertEquals("query:REWARDED", holder.get("unit")?.query)
    }
}

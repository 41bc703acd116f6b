/*
 * Robolectric tests of the A/B experiment flow end to end against a stub server that serves
 * experiments. The library is started again over the same storage to play app restarts, and the
 * callback writes each start, complete and changed call into a queue. Tests read that queue in
 * order with next, and use settle to drain the dispatcher before asserting that nothing more was
 * heard.
 */
package abtest

import analytics.AnalyticsSdk
import android.app.Activity
import app.analytics.AnalyticsFacade
import app.analytics.CustomEventParameters
import app.analytics.SdkConfiguration
import app.status.Callback
import app.status.ResultCode
import app.status.StatusCode
import dispatch.Dispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.AnalyticsStubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AbTestFlowTest {
    private val server = AnalyticsStubServer()
    /**
     * Every callback lands here as text, so tests compare the exact order of calls.
     */
    private val heard = LinkedBlockingQueue<String>()
    /**
     * Runs inside onStart; a test sets it to change the server at the moment the offer is asked
     * for.
     */
    private var onStartHook: () -> Unit = {}
    private val listener = object : Callback {
        override fun onStart() { heard.add("start"); onStartHook() }
        override fun onComplete(status: StatusCode) { heard.add("complete $status") }
        override fun onChanged(result: ResultCode, exception: Exception?) { heard.add("changed $result") }
    }

    @Before
    fun start() {
        server.start(0)
        // The library is pointed at the stub server through this system property.
        System.setProperty("analytics.server", server.url)
        AnalyticsSdk.isTrackingEnabled = true
        // The second setting starts at 10.0 for every test; the timeout test lowers it to 1.0.
        AnalyticsSdk.settings.second = 10.0
    }

    @After
    fun stop() {
        // Pending work runs before the server goes down.
        settle()
        server.stop()
        System.clearProperty("analytics.server")
    }

    private fun serve(id: Long, groups: String, condition: String = "") {
        // One experiment with a single color parameter whose groups arrive as raw JSON members;
        // the id is also used as the payload timestamp.
        val experiment = JSONObject("""{"experimentId":$id,"updateDate":1,"parameters":[{"key":"color","values":{$groups}}],"conditions":[$condition]}""")
        server.experiments = JSONObject().put("timestamp", id).put("experiments", JSONArray().put(experiment))
    }

    /** A new start of the library over the same storage, as after the app is restarted. */
    private fun initialize() {
        settle()
        // Clears the private initialized flag by reflection so initialize runs again.
        AnalyticsSdk::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        AnalyticsSdk.initialize("app-key", SdkConfiguration(), RuntimeEnvironment.getApplication(), listener)
    }

    /**
     * Waits up to 10 seconds per item; a missing one shows as null in the list and fails the
     * equality check.
     */
    private fun next(count: Int) = (1..count).map { heard.poll(10, TimeUnit.SECONDS) }

    /** Lets the queued work run, and the work that it queues in turn. */
    private fun settle() = repeat(6) {
        // Each of the six rounds queues a marker task and waits for it, at most 10 seconds a
        // round.
        val latch = CountDownLatch(1)
        Dispatcher.execute { latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)
    }

    @Test
    fun matchingUserGetsGroupThatOutlivesRestartAndTagsReports() {
        serve(7, """"A":"red","B":"blue"""")
        initialize()
        // On a matching first start the callback hears complete, then start and changed Success
        // for the offer.
        assertEquals(listOf("complete Success", "start", "changed Success"), next(3))
        // A session in the foreground, then the background, which sends the stored events.
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        settle()
        // Collects every sent event that carries inExperiments, across all packages of all
        // reports.
        val tagged = server.reports.flatMap { it.packages }.flatMap { pack ->
            val events = pack.getJSONArray("events")
            (0 until events.length()).map { events.getJSONObject(it) }
        }.filter { it.has("inExperiments") }
        assertTrue(tagged.isNotEmpty())
        // The first tagged event names experiment 7.
        assertEquals(7L, tagged[0].getJSONArray("inExperiments").getJSONObject(0).getLong("id"))

        // The server now refuses everything, so the group can only come back from storage.
        server.refuse = true
        initialize()
        assertEquals(listOf("complete Success", "start", "changed Success"), next(3))
        settle()
        // With the server refusing, the same three calls still come from storage, and nothing
        // after them.
        assertTrue(heard.isEmpty())
    }

    @Test
    fun audienceThatDoesNotMatchGetsNoOffer() {
        // A backend condition level > 5 that the fresh user does not meet, so only complete is
        // heard.
        serve(8, """"A":1,"B":2""", """{"code":"","searchPath":["level"],"conditionsType":"backend","comparison":{"key":">","value":"5"}}""")
        initialize()
        assertEquals(listOf("complete Success"), next(1))
        settle()
        assertTrue(heard.isEmpty())
    }

    @Test
    fun eventConditionMatchesOnlyAfterThatEvent() {
        // A local condition on custom events whose name is won.
        serve(9, """"A":1,"B":2""", """{"code":"ce","searchPath":["name"],"conditionsType":"local","comparison":{"key":"==","value":"won"}}""")
        initialize()
        assertEquals(listOf("complete Success"), next(1))
        settle()
        Robolectric.buildActivity(Activity::class.java).setup()
        // An event with another name must not start the experiment.
        AnalyticsFacade.logCustomEvent("lost", CustomEventParameters())
        settle()
        assertTrue(heard.isEmpty())
        AnalyticsFacade.logCustomEvent("won", CustomEventParameters())
        // The matching event brings start and changed without a new initialize.
        assertEquals(listOf("start", "changed Success"), next(2))
    }

    @Test
    fun refusedOfferAndOfferTimeoutEndInFailure() {
        // No groups at all: the offer fails after the start.
        serve(10, "")
        initialize()
        assertEquals(listOf("complete Success", "start", "changed Failure"), next(3))

        // The offer is asked for right after onStart; from then on the server answers nothing.
        serve(11, """"A":1,"B":2""")
        // A one-second offer wait; the refusal set in onStartHook makes the offer time out and
        // fail.
        AnalyticsSdk.settings.second = 1.0
        onStartHook = { server.refuse = true }
        initialize()
        assertEquals(listOf("complete Success", "start", "changed Failure"), next(3))
    }
}

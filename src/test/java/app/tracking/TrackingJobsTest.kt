package app.tracking

import analytics.AnalyticsSdk
import android.app.Activity
import app.analytics.AnalyticsFacade
import app.analytics.CustomEventParameters
import app.analytics.SdkConfiguration
import dispatch.Dispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.AnalyticsStubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TrackingJobsTest {
    private val server = AnalyticsStubServer()
    private val activity = Robolectric.buildActivity(Activity::class.java)

    // Initialized as an app does it, once per test: the SDK object is reset between tests.
    @Before
    fun start() {
        server.start(0)
        System.setProperty("analytics.server", server.url)
        AnalyticsSdk::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(AnalyticsSdk, false)
        AnalyticsSdk.isTrackingEnabled = true
        AnalyticsFacade.initialize("app-key", SdkConfiguration(), RuntimeEnvironment.getApplication())
        activity.setup()
        drain()
    }

    @After
    fun stop() {
        background()
        server.stop()
        System.clearProperty("analytics.server")
    }

    // Every task posted so far, and the tasks they post, have run.
    private fun drain() = repeat(6) {
        val done = CountDownLatch(1)
        Dispatcher.post { done.countDown() }
        done.await(10, TimeUnit.SECONDS)
    }

    // The app goes to the background: the session ends and the stored events are sent.
    private fun background() {
        activity.pause().stop()
        drain()
    }

    private fun events(code: String): List<JSONObject> = server.reports.flatMap { it.packages }.flatMap { pack ->
        val events = pack.getJSONArray("events")
        (0 until events.length()).map { events.getJSONObject(it) }
    }.filter { it.getString("code") == code }

    @Test
    fun customEventReachesTheServer() {
        AnalyticsFacade.logCustomEvent("win", CustomEventParameters().apply { putLong("score", 7) })
        background()
        val event = events("ce").single()
        assertEquals("win", event.getString("name"))
        assertEquals(7, event.getJSONObject("parameters").getInt("score"))
    }
}

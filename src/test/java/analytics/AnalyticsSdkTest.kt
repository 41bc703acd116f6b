/*
 * Robolectric tests of starting the library against a stub server: a start report, the
 * server-given id on later reports, and refusal of a bad key and of a second initialize. Before
 * each test the private initialized flag is reset and log text is captured; settle drains the
 * dispatcher in four rounds.
 */
package analytics

import android.app.Activity
import app.analytics.AnalyticsFacade
import app.analytics.CustomEventParameters
import app.analytics.SdkConfiguration
import app.logging.DevToDevLogger
import app.logging.level.LogLevel
import dispatch.Dispatcher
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
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsSdkTest {
    private val server = AnalyticsStubServer()
    private val logged = CopyOnWriteArrayList<String>()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server.start(0)
        System.setProperty("analytics.server", server.url)
        AnalyticsSdk.isTrackingEnabled = true
        // The library starts once per process; each test plays a fresh process.
        AnalyticsSdk::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        // Captures every log text, so tests can search the messages.
        DevToDevLogger.logListener = { _, text -> logged.add(text) }
    }

    @After
    fun stop() {
        settle()
        DevToDevLogger.logListener = null
        server.stop()
        System.clearProperty("analytics.server")
    }

    private fun settle() = repeat(4) {
        val latch = CountDownLatch(1)
        Dispatcher.execute { latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)
    }

    /**
     * Flattens all reports' packages into the list of sent event codes.
     */
    private fun sentCodes() = server.reports.flatMap { it.packages }.flatMap { pack ->
        val events = pack.getJSONArray("events")
        (0 until events.length()).map { events.getJSONObject(it).getString("code") }
    }

    @Test
    fun initializeReportsTheStartToTheServer() {
        AnalyticsFacade.initialize("app-key", SdkConfiguration(), context)

        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 100 ms for up to 20 seconds until a di event is sent; the assert message
        // prints the codes seen.
        while ("di" !in sentCodes() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(sentCodes().toString(), "di" in sentCodes())
    }

    @Test
    fun reportsAfterTheStartCarryTheIdTheServerGave() {
        AnalyticsFacade.initialize("app-key", SdkConfiguration(), context)
        settle()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        AnalyticsFacade.logCustomEvent("opened_shop", CustomEventParameters())
        // Ends the session after the custom event was logged.
        activity.pause().stop()

        // The stand-in server numbers devices from 1, and this is the only device it has seen.
        val deadline = System.currentTimeMillis() + 20_000
        // Waits up to 20 seconds for a report that carries the id header.
        while (server.reports.none { "DevtodevId" in it.headers } && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // All reports with the header carry one id, 1.
        assertEquals(listOf("1"), server.reports.mapNotNull { it.headers["DevtodevId"] }.distinct())
    }

    @Test
    fun badKeyIsRefusedAndSoIsAnyLaterInitialize() {
        val configuration = SdkConfiguration().apply { logLevel = LogLevel.Warning }
        // The empty key is refused, and the following initialize with a good key is refused as
        // already initialized.
        AnalyticsFacade.initialize("", configuration, context)
        settle()
        AnalyticsFacade.initialize("app-key", configuration, context)
        settle()

        assertTrue(logged.toString(), logged.any { "Initialize" in it && "appKey argument is empty" in it })
        assertTrue(logged.toString(), logged.any { "SDK is already initialized" in it })
    }
}

/*
 * Runs the whole analytics library under Robolectric against a stub server and checks the events
 * that reach it, each found by its short code in the uploaded packages. Each test follows the same
 * order: initialize, log through the facade or UserProfile, then background or drain, and only
 * then read server.reports. The library's work runs on the Dispatcher, so drain waits for it.
 * background also ends the session and sends the stored events, while a few tests show an event
 * going out after a drain alone. State that outlives a test is reset in initialize and stop: the
 * SDK object, the logger listener and level, and the server property.
 */
package app.tracking

import analytics.AnalyticsSdk
import android.app.Activity
import app.analytics.ActionResult
import app.analytics.AnalyticsFacade
import app.analytics.CustomEventParameters
import app.analytics.ProgressionEventData
import app.analytics.ResourceOrigin
import app.analytics.SdkConfiguration
import app.analytics.UtmParameter
import app.logging.DevToDevLogger
import app.logging.level.LogLevel
import app.profile.UserProfile
import dispatch.Dispatcher
import options.TrackingAvailability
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
import org.robolectric.android.controller.ActivityController
import stubserver.AnalyticsStubServer
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TrackingJobsTest {
    private val server = AnalyticsStubServer()
    /**
     * Set by initialize and cleared by background, so stop only pauses an activity that is still
     * running.
     */
    private var activity: ActivityController<Activity>? = null
    /**
     * Collects lines from a listener that some tests install on the global logger.
     */
    private val logs = mutableListOf<String>()

    @Before
    fun startServer() {
        server.start(0)
        System.setProperty("analytics.server", server.url)
    }

    @After
    fun stop() {
        // Backgrounds first, so the open session ends and its events are sent while the stub still
        // listens.
        background()
        server.stop()
        System.clearProperty("analytics.server")
        // The logger is global, so its listener and level are put back here to keep one test's
        // logging setup out of the next.
        DevToDevLogger.logListener = null
        DevToDevLogger.logLevel = LogLevel.Error
    }

    // Initialized as an app does it, then an activity starts once the library listens; the SDK
    // object is reset first, so that each test starts the library anew.
    private fun initialize(configuration: SdkConfiguration = SdkConfiguration()) {
        // Reflection reaches the private initialized field, and setBoolean on AnalyticsSdk works
        // because a Kotlin object has a single instance.
        AnalyticsSdk::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(AnalyticsSdk, false)
        AnalyticsSdk.isTrackingEnabled = true
        AnalyticsFacade.initialize("app-key", configuration, RuntimeEnvironment.getApplication())
        drain()
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        drain()
    }

    // Every task posted so far, and the tasks they post, have run.
    private fun drain() = repeat(6) {
        val done = CountDownLatch(1)
        Dispatcher.post { done.countDown() }
        done.await(10, TimeUnit.SECONDS)
    }

    // The app goes to the background: the session ends and the stored events are sent.
    private fun background() {
        activity?.pause()?.stop()
        activity = null
        drain()
    }

    /**
     * Flattens every report's packages into their events in arrival order and keeps those whose
     * code matches, for example ce for custom events.
     */
    private fun events(code: String): List<JSONObject> = server.reports.flatMap { it.packages }.flatMap { pack ->
        val events = pack.getJSONArray("events")
        (0 until events.length()).map { events.getJSONObject(it) }
    }.filter { it.getString("code") == code }

    /**
     * The header's Base64 text is decoded before comparing.
     */
    private fun header(report: AnalyticsStubServer.Report, name: String) = String(Base64.getDecoder().decode(report.headers[name]))

    @Test
    fun customEventIsSentUnlessTheConfigurationExcludesIt() {
        initialize()
        AnalyticsFacade.logCustomEvent("win", CustomEventParameters().apply { putLong("score", 7) })
        AnalyticsFacade.logCustomEvent("debug_event", CustomEventParameters())
        background()
        // single() requires exactly one ce event: win arrives and debug_event does not.
        val event = events("ce").single()
        assertEquals("win", event.getString("name"))
        assertEquals(7, event.getJSONObject("parameters").getInt("score"))
    }

    @Test
    fun invalidArgumentsAreRefusedWithALogLine() {
        DevToDevLogger.logListener = { _, line -> logs += line }
        // The listener is installed before initialize, so lines logged while starting are caught
        // too; the configuration sets the level to Warning.
        initialize(SdkConfiguration().apply { logLevel = LogLevel.Warning })
        AnalyticsFacade.logCustomEvent("", CustomEventParameters())
        background()
        assertTrue(events("ce").isEmpty())
        // The refusal must both drop the event and log a line naming the method and the empty
        // argument.
        assertTrue(logs.any { "customEvent" in it && "eventName argument is empty" in it })
    }

    @Test
    fun debugModeLogsToTheListener() {
        // The listener receives the level as an Int, hence the comparison with the ordinal, and it
        // keeps only debug lines.
        DevToDevLogger.logListener = { level, line -> if (level == LogLevel.Debug.ordinal) logs += line }
        // enableAnalytics is called before initialize, and the Start activity line is expected
        // from the activity that initialize starts.
        AnalyticsFacade.enableAnalytics()
        initialize()
        assertTrue(logs.any { "Start activity" in it })
    }

    @Test
    fun currencyAccrualsAreSummedAndSentWithTheSession() {
        initialize()
        AnalyticsFacade.logCurrencyAccrual("gold", 5, "quest", ResourceOrigin.Earned)
        AnalyticsFacade.logCurrencyAccrual("gold", 6, "quest", ResourceOrigin.Earned)
        AnalyticsFacade.logCurrencyAccrual("gem", 1, "shop", ResourceOrigin.Bought)
        background()
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        // A second session is opened and backgrounded, and across both sessions there is still
        // only one ca event.
        background()
        val summary = events("ca").single()
        // The two gold accruals from quest are summed, 5 + 6 = 11, under earned, while the gem
        // accrual sits apart under bought and shop.
        assertEquals(11, summary.getJSONObject("earned").getJSONObject("quest").getInt("gold"))
        assertEquals(1, summary.getJSONObject("bought").getJSONObject("shop").getInt("gem"))
    }

    @Test
    fun currentBalanceIsSentOncePerSession() {
        initialize()
        AnalyticsFacade.logResourceBalance(mapOf("gold" to 11L))
        AnalyticsFacade.logResourceBalance(mapOf("gold" to 12L))
        background()
        // Only the first balance, 11, is sent; the second call in the same session is dropped.
        assertEquals(11, events("cb").single().getJSONObject("balance").getInt("gold"))
    }

    @Test
    fun anOrderIdIsPaidOnce() {
        initialize()
        AnalyticsFacade.logRealCurrencyPurchase("order-1", 1.99, "pack", "USD")
        AnalyticsFacade.logRealCurrencyPurchase("order-1", 1.99, "pack", "USD")
        // There is no background here: the purchase is sent once queued work drains, and the
        // repeat of order-1 is not sent.
        drain()
        assertEquals("order-1", events("rp").single().getString("orderId"))
    }

    @Test
    fun virtualPurchaseIsSent() {
        initialize()
        AnalyticsFacade.logPurchase("sword", "weapon", 1, mapOf("gold" to 3))
        background()
        // The price map is sent under purchasePrice.
        assertEquals(3, events("vp").single().getJSONObject("purchasePrice").getInt("gold"))
    }

    @Test
    fun levelsGoWithTheEvents() {
        initialize()
        AnalyticsFacade.logProgress(5)
        AnalyticsFacade.logCustomEvent("at5", CustomEventParameters())
        AnalyticsFacade.logLevelUpWithResources(6, mapOf("gold" to 10L))
        background()
        // The custom event carries level 5, set by logProgress; the level-up event and the
        // session's ue event both carry level 6.
        assertEquals(5, events("ce").single().getInt("level"))
        val levelUp = events("lu").single()
        assertEquals(6, levelUp.getInt("level"))
        assertEquals(10, levelUp.getJSONObject("balance").getInt("gold"))
        assertEquals(6, events("ue").single().getInt("level"))
    }

    @Test
    fun progressionIsSentWhenFinished() {
        initialize()
        AnalyticsFacade.logEventWithParameters("dungeon", ProgressionEventData())
        AnalyticsFacade.logResourceEvent("dungeon", ActionResult().apply { successfulCompletion = true; duration = 3 })
        // A drain alone is enough here; the finished progression carries its name and the duration
        // set on ActionResult.
        drain()
        val progression = events("pe").single()
        assertEquals("dungeon", progression.getString("name"))
        assertEquals(3, progression.getJSONObject("parameters").getInt("duration"))
    }

    @Test
    fun aTutorialStepIsSentOnce() {
        initialize()
        AnalyticsFacade.logStage(1)
        AnalyticsFacade.logStage(1)
        AnalyticsFacade.logStage(2)
        background()
        // The repeated step 1 is dropped, and the order of steps is kept.
        assertEquals(listOf(1, 2), events("tr").map { it.getInt("step") })
    }

    @Test
    fun theReferrerIsSentOnceAndLeavesTrackingOn() {
        initialize()
        AnalyticsFacade.logAttribution(mapOf(UtmParameter.Source to "ads", UtmParameter.Campaign to "spring"))
        AnalyticsFacade.logAttribution(mapOf(UtmParameter.Source to "other"))
        AnalyticsFacade.logCustomEvent("after", CustomEventParameters())
        background()
        val referrer = events("rf").single()
        assertEquals("ads", referrer.getString("source"))
        assertEquals("spring", referrer.getString("campaign"))
        // The second attribution is not sent, and a custom event logged after both still arrives,
        // showing that tracking stays on.
        assertEquals(1, events("ce").size)
    }

    @Test
    fun adRevenueIsSent() {
        initialize()
        AnalyticsFacade.logAdRevenue("network", 0.5, null, "main")
        background()
        // A delta of 0.0 requires exactly 0.5.
        assertEquals(0.5, events("adrv").single().getDouble("revenue"), 0.0)
    }

    @Test
    fun eventsGoToTheUserSetAndReplaced() {
        initialize()
        AnalyticsFacade.setUserId("alice")
        AnalyticsFacade.logCustomEvent("first", CustomEventParameters())
        background()
        // The header of the last report is decoded before comparing.
        assertEquals("alice", header(server.reports.last(), "UserId"))
        AnalyticsFacade.logUserLink("alice", "bob")
        drain()
        val renamed = server.reports.last()
        assertEquals("bob", header(renamed, "UserId"))
        // After logUserLink, the next report carries bob as the user and alice as the previous
        // user, again after a drain alone.
        assertEquals("alice", header(renamed, "PreviousUserId"))
    }

    @Test
    fun sessionsStartAndEndWithTheApp() {
        // After initialize, one ScheduleTimerTask built on the library's EventTracker is invoked
        // directly, before the session ends.
        initialize()
        (AnalyticsSdk.logic.listener as EventTracker).let { ScheduleTimerTask(it)() }
        background()
        val sessionId = events("ss").single().getLong("sessionId")
        // The session start and end events share a session id, and both the end event and al
        // report a positive length.
        assertEquals(sessionId, events("ue").single().getLong("sessionId"))
        assertTrue(events("ue").single().getLong("length") > 0)
        assertTrue(events("al").single().getLong("length") > 0)
    }

    @Test
    fun profilePropertiesAndMarksAreSent() {
        initialize()
        UserProfile.setName("Ann")
        UserProfile.putLong("coins", 3)
        UserProfile.setTester(true)
        UserProfile.putBoolean("cheater", true)
        background()
        // The name and custom properties go in one pl event, while the tester and cheater marks
        // each go as their own event.
        val parameters = events("pl").single().getJSONObject("parameters")
        assertEquals("Ann", parameters.getString("name"))
        assertEquals(3, parameters.getInt("coins"))
        assertTrue(events("tt").single().getBoolean("tester"))
        assertTrue(events("ch").single().getBoolean("cheater"))
    }

    @Test
    fun aRefusedReportIsKeptAndSentLater() {
        initialize()
        server.refuse = true
        AnalyticsFacade.logCustomEvent("kept", CustomEventParameters())
        background()
        // While the stub refuses, nothing is recorded, yet the event is kept.
        assertTrue(events("ce").isEmpty())
        server.refuse = false
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        background()
        // Once the refusal is lifted, a new session's background sends the kept event exactly
        // once.
        assertEquals("kept", events("ce").single().getString("name"))
    }

    @Test
    fun trackingAvailabilityIsKeptAndReported() {
        // The availability from this first initialize is kept: the second initialize, with the
        // default configuration, still hides its event.
        initialize(SdkConfiguration().apply { trackingAvailability = TrackingAvailability.Disable })
        AnalyticsFacade.logCustomEvent("hidden", CustomEventParameters())
        background()
        initialize()
        AnalyticsFacade.logCustomEvent("hidden", CustomEventParameters())
        background()
        initialize(SdkConfiguration().apply { trackingAvailability = TrackingAvailability.Enable })
        AnalyticsFacade.logCustomEvent("shown", CustomEventParameters())
        background()
        // There is one ts event per initialize, reading false, false, true, and only the event
        // logged after Enable is sent.
        assertEquals(listOf(false, false, true), events("ts").map { it.getBoolean("trackingAllowed") })
        assertEquals(listOf("shown"), events("ce").map { it.getString("name") })
    }
}

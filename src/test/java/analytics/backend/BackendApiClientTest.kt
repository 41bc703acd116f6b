/*
 * Drives the backend request factory against an in-process stub server, checking both what the
 * server receives and what each request returns. Each test points the client at the stub through
 * the analytics.server system property. start sets that property and stop clears it, so no later
 * test inherits the address. Report sending is checked for its returned choice and its wire
 * format. The config, experiments, identification and offer calls are checked for the objects they
 * parse, and ConfigEntry for a JSON round trip.
 */
package analytics.backend

import app.dalromex.SuitableExperiments
import app.identity.IdentityRequestFactory
import app.reports.ReportInfo
import app.reports.ReportRecord
import config.ConfigEntry
import config.DefaultRequestFactory
import config.DeviceIdentifiers
import config.ExcludeEvents
import config.VersionInfo
import http.NetworkClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parsing.JsonParser
import stubserver.AnalyticsStubServer

@RunWith(RobolectricTestRunner::class)
class BackendApiClientTest {
    private val server = AnalyticsStubServer()
    /**
     * The client stack is built when the test instance is created, before start sets the server
     * address.
     */
    private val backend = DefaultRequestFactory(BackendApiClient(NetworkClient(), IdentityRequestFactory(), JsonParser()))
    private val versions = VersionInfo("2.0", 20, "1.0", 0)

    /**
     * Only the device id varies between calls; the fifth argument, 7, is what the report test
     * expects back in the DevtodevId header.
     */
    private fun ids(device: String) = DeviceIdentifiers(device, null, "user-1", null, 7, null, null)

    /**
     * One report with one package holding a single custom event named win; the report test reads
     * its language and that event name back from the server.
     */
    private fun report() = ReportRecord(3, 1, null, listOf(
        ReportInfo("en", "1.0", "1", "2.0", 20, "app.bundle", "Native", "store", listOf("""{"code":"ce","name":"win"}"""))
    ), "uuid-3")

    @Before
    fun start() {
        server.start(0)
        System.setProperty("analytics.server", server.url)
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("analytics.server")
    }

    @Test
    fun reportReachesServerAndCountsAsSent() {
        // A delivered report yields SkipTracking; the next test shows that a refused or
        // unreachable one yields ForceTracking.
        assertEquals(TrackingChoice.SkipTracking, backend.createReportRequest("app-key", ids("dev-1"), report()))

        val received = server.reports.single()
        assertEquals("dev-1", received.deviceId)
        assertEquals("app-key", received.headers["appId"])
        assertEquals("7", received.headers["DevtodevId"])
        // The UserId header is compared in an encoded form, not as the plain user-1 passed to ids.
        assertEquals("dXNlci0x", received.headers["UserId"])
        val pack = received.packages.single()
        assertEquals("en", pack.getString("language"))
        assertEquals("win", pack.getJSONArray("events").getJSONObject(0).getString("name"))
    }

    @Test
    fun refusedOrUnreachableSendCountsAsNotSent() {
        server.refuse = true
        // The stub first refuses the report, then is stopped so the address is unreachable; both
        // cases give the same result and the server records nothing.
        assertEquals(TrackingChoice.ForceTracking, backend.createReportRequest("app-key", ids("dev-1"), report()))
        server.stop()
        assertEquals(TrackingChoice.ForceTracking, backend.createReportRequest("app-key", ids("dev-1"), report()))
        assertTrue(server.reports.isEmpty())
    }

    @Test
    fun configExperimentsIdsAndOfferComeBackParsed() {
        val config = backend.createConfigRequest("app-key", ids("dev-1"), versions) as ConfigEntry
        assertEquals(10, config.countForRequest)
        assertEquals("DE", config.userProperties?.country)
        assertEquals(1L, config.exclude?.version)

        val experiments = backend.createSdkVersionRequest("app-key", ids("dev-1"), versions) as ExperimentsData
        // The experiments come back in server order, 101 before 102, with parameter values keyed
        // by group.
        assertEquals(listOf(101L, 102L), experiments.items.map { it.experimentId })
        assertEquals("green", experiments.items[0].parameters[0].values["A"])
        assertEquals(1, experiments.items[1].conditions.size)

        val identification = backend.createAttemptRequest("app-key", 1, ids("dev-1")) as SummaryBackendData
        assertEquals(1L, identification.userIdentifications.devtodevId)
        assertEquals(true, identification.userData.isNewUser)

        // Of the ids 5 and 101 sent as suitable, only 101 comes back, and its group is checked as
        // either A or B rather than a fixed one.
        val offer = backend.createExperimentsRequest("app-key", ids("dev-1"), SuitableExperiments(listOf(5, 101))) as OfferWithExperiments
        val involved = offer.experiments.single()
        assertEquals(101L, involved.id)
        assertTrue(involved.group in listOf("A", "B"))
    }

    @Test
    fun storedConfigReadsBack() {
        val entry = ConfigEntry.createDefault().apply {
            countForRequest = 3
            exclude = ExcludeEvents(2, true, mapOf("ce" to listOf("win", "lose")))
        }
        // Passes only if toJson keeps countForRequest and the exclude rules, and ConfigEntry
        // compares by content, since fromJson builds a new object.
        assertEquals(entry, ConfigEntry.fromJson(entry.toJson()))
    }
}

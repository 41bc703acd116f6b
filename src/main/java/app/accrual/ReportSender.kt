/*
 * Turns stored user events into batched reports and sends them to the backend. track sends one
 * event at once on the dispatcher. clearAll, when the test module is enabled, packs each user's
 * events into chunked ReportInfo lists, saves one ReportRecord per user, deletes those events and
 * then calls sendBufferedEvents. sendBufferedEvents stamps every stored report with the app key
 * and a session and schedules sendReports, which posts ReportSentCallback, NetworkStoppedCallback
 * or SendFinishedCallback. isSending and hasPendingSend keep a second round from starting while
 * one is under way; a request made meanwhile is rerun by finishSending.
 */
package app.accrual

import account.AbTestModule
import account.UserManager
import analytics.backend.TrackingChoice.ForceTracking
import analytics.backend.TrackingChoice.SkipTracking
import analytics.storage.ColumnValue
import analytics.storage.ComparisonOperator
import analytics.storage.NullColumnType
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import events.Event
import app.logging.DevToDevLogger as SdkLogger
import app.model.User
import app.model.UserEvent
import app.reports.ReportInfo
import app.reports.ReportRecord
import app.storage.EventParam
import app.storage.EventRepository
import app.tasks.NetworkStoppedCallback
import app.tasks.ReportSentCallback
import app.tasks.SendFinishedCallback
import dispatch.Dispatcher
import config.RequestFactory
import java.util.Collections

internal class ReportSender(
    private val stateManager: UserManager,
    private val eventController : AbTestModule,
    private val reportsRepository: EventRepository,
    private val eventRepository: EventRepository,
    val backend: RequestFactory
) : EventDispatcher {
    private val pendingReports : MutableList<Long> = Collections.synchronizedList(mutableListOf())

    /**
     * The project, user and session are read on the calling thread before the send is enqueued, so
     * the send uses the state at call time; the record carries 0 as its first argument and a
     * single ReportInfo holding just this event's JSON.
     */
    override fun track(event : Event) {
        val project = stateManager.getCurrentProject()
        val user    = stateManager.getCurrentUser()
        val session = stateManager.buildSessionInfo(user)
        val report  = ReportRecord(0, listOf(buildReportInfo(listOf(event.toJson()))))

        Dispatcher.instance.enqueue {
            SdkLogger.instance.debug("Trying to send the Report [" + report.name + "]")

            // A ForceTracking result is ignored here: nothing is stored or retried for this event.
            when (backend.createReportRequest(project.applicationKey, session, report)) {
                is SkipTracking  -> SdkLogger.instance.debug("The report [" + report.name + "] has been sent successfully")
                is ForceTracking -> Unit
            }
        }

    }

    /**
     * Removes every stored report, whatever its user.
     */
    override fun deleteReports() {
        reportsRepository.clear()
    }

    override fun clearAll() {
        // When the module is disabled, storage is left untouched and nothing is sent.
        if (!eventController.isEnabled()) { return }
        // Users with a null lastTimestamp sort last through Long.MAX_VALUE.
        stateManager.getAllUsers().sortedBy { it.lastTimestamp ?: Long.MAX_VALUE }.forEach { u ->
            (eventRepository
                .load(UserEvent.columns) as List<UserEvent>)
                .filter { it.userId == u.id }
                .toMutableList().let {
                    // If attachExperiments returns an empty list, this user's events stay stored.
                    val mutated = eventController.attachExperiments(it)
                    if (mutated.isNotEmpty()) {
                        var buffer : MutableList<String> = mutableListOf()
                        val reports = mutableListOf<ReportInfo>()
                        var count   = 0
                        val project = stateManager.getCurrentProject()
                        mutated.forEach { e ->
                            count++
                            buffer += e.eventJsonField
                            // The count check flushes the trailing partial chunk: with
                            // countForRequest 3 and 7 events the chunks hold 3, 3 and 1.
                            if (buffer.size >= project.configuration.countForRequest || count == mutated.size) {
                                reports += buildReportInfo(buffer)
                                buffer = mutableListOf()
                            }
                        }
                        // The uuid is set before the save, and the events are deleted only after
                        // the record holding them is saved.
                        ReportRecord(u.id, reports).also { r -> r.uuid = r.generateUuid() }.let { item ->
                            reportsRepository.save(item)
                            eventRepository.deleteBatch(mutated, mutated.map { EventParam("_id", ColumnValue.LongValue(it.idKey)) }, ComparisonOperator.JEST_ONE)
                        }
                    }
                }
        }
        // Runs even when no user had events, so reports stored earlier are sent too.
        sendBufferedEvents()
    }

    override fun deleteForUsers(users: List<User>) {
        val userIds = users.map { u -> u.id }
        // All reports are loaded and filtered in memory; the repository is only called to delete
        // when at least one report matches.
        val reports = loadAllReports().filter { userIds.contains(it.userId) }
        val params = reports.map { EventParam("_id", ColumnValue.LongValue(it.id)) }
        if (params.isNotEmpty()) {
            reportsRepository.deleteBatch(reports, params, ComparisonOperator.JEST_ONE)
        }
    }

    /**
     * Called after each report that is sent, not once per round.
     */
    private var onCompleted : (() -> Unit)? = null
    override fun setOnCompleted(callback : (() -> Unit)?) { onCompleted = callback }

    /**
     * Every chunk built in one clearAll pass gets the same settings metadata; only the events
     * differ.
     */
    private fun buildReportInfo(eventsJson : List<String>) : ReportInfo {
        val platformSettings = stateManager.getPlatformSettings()
        val ai               = stateManager.getAppInfo()
        return ReportInfo(
            appKey = ai.language,
            appVersion = platformSettings.appVersion,
            appBuildCode = platformSettings.codeVersion.toString(),
            sdkVersion = platformSettings.sdkVersionName,
            internalSdkVersion = platformSettings.sdkVersionCode,
            bundleId = platformSettings.bundleId,
            platformEngine = platformSettings.platformEngine,
            installSource = platformSettings.installSource,
            events        = eventsJson
        )
    }

    /**
     * Reads every stored report; callers filter by userId.
     */
    private fun loadAllReports() : List<ReportRecord> {
        return reportsRepository.load(listOf(
            SelectParameter("_id",         RealColumnType.instance),
            SelectParameter("userId",      RealColumnType.instance),
            SelectParameter("packagesJson",  NullColumnType.instance),
            SelectParameter("uuid",        NumericColumnType.instance),
        )) as List<ReportRecord>
    }

    private var isSending      : Boolean = false
    private var hasPendingSend : Boolean = false

    /**
     * The hooks of the app.tasks callbacks: a sent report is deleted; a stopped or finished round
     * ends, and a send asked for during a finished round runs now.
     */
    fun deleteReport(report : ReportRecord) {
        // Removes the one row whose _id equals report.id.
        reportsRepository.deleteBatch(listOf(report), listOf(EventParam("_id", ColumnValue.LongValue(report.id))), ComparisonOperator.JEST_ONE)
    }

    fun stopSending() {
        // A request waiting for the round is dropped too, so nothing reruns until
        // sendBufferedEvents is called again.
        isSending = false
        hasPendingSend = false
    }

    fun finishSending() {
        isSending = false
        // A request that arrived during the round is run once here, and only after isSending is
        // cleared, so it is not turned back.
        if (hasPendingSend) {
            hasPendingSend = false
            sendBufferedEvents()
        }
    }

    private fun sendBufferedEvents() {
        if (isSending) {
            // Several calls during one round collapse into a single rerun.
            hasPendingSend = true;return
        }
        val sentReports = mutableListOf<ReportRecord>()

        val users = stateManager.getAllUsers().sortedBy { u -> u.lastTimestamp ?: Long.MAX_VALUE }

        val currentUser = stateManager.getCurrentUser()
        val projectAppKey = stateManager.getCurrentProject().applicationKey

        for (user in users) {
            val session     = stateManager.buildSessionInfo(user)
            // Sessions for users other than the current one go out without advertisingId,
            // installReferrer and userId.
            if (user.id != currentUser.id) {
                session.advertisingId = null
                session.installReferrer = null
                session.userId          = null
            }
            val allReports : List<ReportRecord> = loadAllReports().filter { it.userId == user.id }

            if (allReports.isNotEmpty()) {
                allReports.forEach {
                    // Each report takes the current project's key, whichever user it belongs to.
                    it.appKey            = projectAppKey
                    it.deviceIdentifiers = session
                }

                sentReports.addAll(allReports)

                SdkLogger.instance.debug("Send buffered events for user [" + (user.displayName ?: "") + "]")
            }
        }

        // isSending is set only when there is something to send; otherwise no round starts and no
        // callback is posted.
        if (sentReports.isNotEmpty()) {
            isSending = true
            Dispatcher.instance.schedule { sendReports(sentReports) }
        }
    }

    private fun sendReports(items : List<ReportRecord>) {
        for (key in items.indices) {
            val item = items[key]
            SdkLogger.instance.debug("Trying to send the Report [" + item.name + "]")
            val deviceIdentifiers = item.deviceIdentifiers
            val appKey            = item.appKey
            // A report missing either value is skipped and left in storage.
            if (deviceIdentifiers != null && appKey != null) {
                val networkResult = backend.createReportRequest(appKey, deviceIdentifiers, item)
                val success = when (networkResult) {
                    is SkipTracking    -> {
                        SdkLogger.instance.debug("The report [" + item.name + "] has been sent successfully")
                        Dispatcher.instance.post(ReportSentCallback(this, item))
                        onCompleted?.invoke()
                        true
                    }
                    is ForceTracking   -> {
                        SdkLogger.instance.warning("The network queue is stopped")
                        pendingReports.clear()
                        false
                    }
                }
                // A stopped network queue ends this run without the finished callback
                if (!success) { Dispatcher.instance.post(NetworkStoppedCallback(this)) ; return }
            }
        }
        // Posted only when the loop reaches its end without a stopped queue.
        Dispatcher.instance.post(SendFinishedCallback(this))
    }
}

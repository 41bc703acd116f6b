/*
 * Turns SDK calls into events. Every component comes from ServicesFactory, and most recording
 * methods use sessionState.remainingMillis as the event timestamp, dropping the event when it is
 * null. Events go to eventSender; many paths then call flushAnalytics and eventFlusher.clearAll to
 * push a player card and clear pending dispatch. startSdk runs the start-up sequence: per-user
 * currency snapshots, an init event, the session start, referrer and sync work. User changes in
 * setUserId, replaceUserId and removeInactiveUsers keep users, events, resources and sync state in
 * step across these components.
 */
package app.tracking

import android.content.Context
import analytics.ServicesFactory
import account.StoreType
import app.analytics.ActionResult
import app.analytics.ProgressionEventData
import app.analytics.ResourceOrigin
import app.analytics.UtmParameter
import app.analytics.fromValue
import app.event.SessionLengthEvent
import app.event.SessionSnapshotEvent
import app.logging.DevToDevLogger as SdkLogger
import app.model.User
import app.payment.PaymentType
import app.payment.RealCurrencyPaymentEvent
import app.payment.SubscriptionEvent
import app.payment.VirtualPurchaseEvent
import app.wallet.CurrencyRecord
import app.wallet.FlowType
import app.wallet.SessionSummary
import app.wallet.TransactionRecord
import attribution.data.IdentifierResult
import analytics2.PeopleParameter
import analytics2.PlayerCard
import events.ErrorEvent
import app.install.InstallStore
import app.tutorial.TutorialStepEvent
import validation.AdImpressionData
import validation.ArgumentValidator
import validation.PaymentData
import app.common.AdImpressionEvent
import app.common.CurrentBalanceEvent
import app.common.ReferrerEvent
import events.Event
import app.common.InitEvent
import app.common.LevelUpEvent
import events.ParamMap
import app.progression.ProgressionEvent
import app.progression.ProgressionLocation
import app.progression.ProgressionResult
import app.api.TrackerInterface

internal class EventTracker(
    val servicesFactory: ServicesFactory,
    context: Context
) : EventSink, TrackerInterface {

    /**
     * Each component is created once, in this order; the properties are public because
     * ConfigListener reads settings, userManager, configManager and activityTracker directly.
     */
    val settings = servicesFactory.createAppContext()
    val userManager = servicesFactory.createProfileState()
    val sessionState = servicesFactory.createSessionTimer()
    val syncManager = servicesFactory.createProgressCallbacks()
    val balanceTracker = servicesFactory.createCurrencyAccrual()
    val eventSender = servicesFactory.createEventTracking()
    val eventFlusher = servicesFactory.createEventDispatcher()
    val resourceTracker = servicesFactory.createResourceStore()
    val activityTracker = servicesFactory.createLifecycleCallbacks()
    val analyticsBuffer = servicesFactory.createSyncController()
    val configManager = servicesFactory.createFilter()
    /**
     * Built from the application context rather than the passed one; startSession starts it and
     * stopSession stops it.
     */
    var referrerStore = InstallStore(context.applicationContext)

    /**
     * Becomes true at the end of startSdk and is checked only to log a repeated start.
     */
    var started = false
    /**
     * Set only through setTimeUpdateCallback, which also hands the same callback to syncManager.
     */
    var timeUpdateCallback: ((Long) -> Unit)? = null
        private set

    /**
     * Order matters here: snapshots of earlier sessions go out before the init event and the new
     * session, and flushAnalytics(true) sends a player card even when the buffer is not enabled.
     */
    fun startSdk() {
        if (started) {
            SdkLogger.error("The SDK is already running!")
        }

        // Returns before setting started, so a later call can run the whole sequence again.
        if (sessionState.isInBackground) {
            SdkLogger.error("Activity cannot be launched before the SDK starts!")
            return
        }

        // Snapshots go out in SessionOrderComparator order. The first timestamp is passed as the
        // currentTime argument, so it replaces the summary's timestamp.
        val sortedUsers = userManager.users.sortedWith(SessionOrderComparator())
        for (user in sortedUsers) {
            // Users without a session id get no snapshot; the session id is passed as the
            // timestamp argument and the user's level as the level.
            val sessionId = user.sessionId
            if (sessionId != null) {
                // No stored first timestamp means no snapshot; sendCurrencySnapshot clears that
                // user's resources after sending.
                val firstTimestamp = balanceTracker.findFirstTimestamp(user)
                if (firstTimestamp != null) {
                    sendCurrencySnapshot(sessionId, user.level, firstTimestamp, user)
                }
            }
        }

        // The init event is tracked before startSession, so it precedes any session snapshot from
        // the same start.
        sendInitEvent()
        startSession()

        // The referrer callback is registered only when "rf" is not excluded and settings are not
        // yet marked as referral sent.
        if (!ArgumentValidator.isEventExcluded("rf", null)) {
            if (!settings.isReferralSent) {
                settings.requestInstallReferrer(EncryptedSourceTask(this))
            }
        }

        // Passing true flushes even when analyticsBuffer is not enabled, and getAllValues receives
        // the startup flag.
        flushAnalytics(true)
        eventFlusher.clearAll()
        settings.close()
        syncManager.stop()

        // The sync manager is stopped first, so it restarts from a clean state only for
        // unidentified or logged-in users.
        if (!userManager.isIdentified || userManager.isLoggedIn) {
            syncManager.start()
        }
        started = true
    }

    /**
     * Opens a session: the referrer store always starts, and the rest needs isInBackground false
     * and tracking enabled.
     */
    override fun startSession() {
        // Runs even when the app is in the background or tracking is disabled.
        referrerStore.start()

        if (!sessionState.isInBackground) {
            if (settings.isEnabled()) {
                SdkLogger.debug("Start activity")

                // Only an active session with a known remainingMillis sends a snapshot; that value
                // fills both timestamp arguments, and dispatch is cleared right after.
                if (sessionState.isActive) {
                    val remaining = sessionState.remainingMillis
                    if (remaining != null) {
                        val timestamp = remaining.toLong()
                        val snapshot = SessionSnapshotEvent(timestamp, timestamp, userManager.userCount, progressionPath)
                        eventSender.track(snapshot)
                        eventFlusher.clearAll()
                    }
                }
                // Resumed whenever tracking is enabled, whether or not a snapshot was sent.
                activityTracker.resume()
            } else {
                SdkLogger.info("SDK not active!\n\t Tracking status is Disable!")
            }
        }
    }

    /**
     * Acts only when isInBackground is true, the reverse of startSession. Pending balances and the
     * player card go out before the length event.
     */
    override fun stopSession() {
        if (sessionState.isInBackground) {
            SdkLogger.debug("Stop activity")
            flushPendingBalances()
            flushAnalytics(false)

            val timestamp = sessionState.remainingMillis
            val duration = sessionState.durationMillis

            // Both values are needed for any length event, and only a positive duration sends one.
            // Example: duration 0 only logs; 1500 sends an event with duration 1500.
            if (timestamp != null && duration != null) {
                if (duration > 0) {
                    val event = SessionLengthEvent(timestamp, userManager.userCount, duration, progressionPath)
                    eventSender.track(event)
                } else {
                    SdkLogger.debug("The user engagement event was not generated, session length is zero")
                }
            }

            // Dispatch is cleared and both trackers stopped even when no length event was built.
            eventFlusher.clearAll()
            activityTracker.stop()
            referrerStore.stop()
        }
    }

    /**
     * Renames a stored user after three guards, each warning and returning: source not found,
     * target equal to the device id, source equal to target. The not-found check runs first, so an
     * unknown id equal to toUserId gets the not-found warning.
     */
    override fun replaceUserId(fromUserId: String, toUserId: String) {
        val allUsers = userManager.users
        val sourceUser = allUsers.find { it.userId == fromUserId }

        if (sourceUser == null) {
            SdkLogger.warning("The userId: [$fromUserId] not found!\n\tReplace not possible!")
            return
        }

        val deviceId = settings.account.deviceIdentifier
        if (toUserId == deviceId) {
            SdkLogger.warning("The toUserId matches the device ID [$deviceId]!\n\tReplace not possible!")
            return
        }

        if (fromUserId == toUserId) {
            SdkLogger.warning("The fromUserId is equal to the toUserId [$toUserId]!\n\tReplace not possible!")
            return
        }

        // Read before any change, so the location check below can tell whether the selected name
        // moved.
        val originalSelectedUser = userManager.selectedName
        val existingDestUser = allUsers.find { it.userId == toUserId }

        // A user that already holds the target id is dropped before the rename
        if (existingDestUser != null) {
            // When the doomed target is the selected user, selection switches to fromUserId before
            // the target user and its data are removed.
            if (originalSelectedUser == toUserId) {
                userManager.setName(fromUserId)
            }
            removeInactiveUsers(listOf(existingDestUser))
        }

        userManager.assignUser(sourceUser, toUserId)

        // Reads as (!isIdentified && isEnabled()) || isLoggedIn, because && binds tighter than ||.
        if (!userManager.isIdentified && settings.isEnabled() || userManager.isLoggedIn) {
            syncManager.start()
        }

        // The location is cleared only when the rename changed the selected name.
        if (!userManager.isEmpty && settings.isLoaded && originalSelectedUser != userManager.selectedName) {
            userManager.clearLocation(true)
        }

        // Every successful rename ends with an init event and a flush.
        sendInitEvent()
        flush()

        SdkLogger.info("User: [$fromUserId] renamed to [$toUserId]")
    }

    /**
     * Changes the selected user name. Returns silently when no name is selected; warns and returns
     * when the name is unchanged, equals the device id, or is empty while userManager is already
     * isEmpty.
     */
    override fun setUserId(newUserId: String) {
        val originalUserId = userManager.selectedName

        if (originalUserId == null) {
            return
        }

        if (originalUserId == newUserId) {
            SdkLogger.warning("The current userId is equal to the new userId [$newUserId]!")
            return
        }

        if (newUserId == settings.account.deviceIdentifier) {
            SdkLogger.warning("The userId matches the deviceId [$newUserId]!\n\tSetting up a userId is not possible")
            return
        }

        if (userManager.isEmpty && newUserId == "") {
            SdkLogger.warning("The current user is already a default user")
            return
        }

        if (!userManager.isEmpty && settings.isLoaded) {
            userManager.setActive(false)
        }

        // With a non-empty user and loaded settings, the switch closes the old session (pending
        // balances, stopSession) and opens a new one under the new name with a cleared location
        // and a fresh init event; otherwise only the name changes.
        if (!userManager.isEmpty && settings.isLoaded) {
            flushPendingBalances()
            stopSession()
            userManager.setName(newUserId)
            userManager.clearLocation(true)
            sendInitEvent()
            startSession()
            eventFlusher.clearAll()
        } else {
            userManager.setName(newUserId)
        }

        // Logs the name read back after the change, so a missing selected name prints as empty.
        SdkLogger.info("The userId [$originalUserId] changed to [${userManager.selectedName ?: ""}]!")

        if (userManager.isEmpty) {
            SdkLogger.debug("Default user activated!")
        }

        // Same sync condition as in replaceUserId: (!isIdentified && isEnabled()) || isLoggedIn.
        if (!userManager.isIdentified && settings.isEnabled() || userManager.isLoggedIn) {
            syncManager.start()
        }
    }

    /**
     * A null timestamp returns before any check. Otherwise the event is skipped with a warning
     * when userManager reports isVisible, and after sending setActive(true) is called.
     */
    override fun recordCurrentBalance(balances: ParamMap) {
        val timestamp = sessionState.remainingMillis ?: return

        if (userManager.isVisible) {
            SdkLogger.warning("The CurrentBalance event is already sent, in this game session")
            return
        }

        val event = CurrentBalanceEvent(timestamp, balances, userManager.userCount)
        eventSender.track(event)
        userManager.setActive(true)
    }

    override fun payment(paymentData: PaymentData, paymentType: PaymentType) {
        val timestamp = sessionState.remainingMillis
        // An order id already stored in settings counts as used; saveOrderId below stores it after the
        // first send.
        val isNewPayment = timestamp != null && !settings.isOrderIdUsed(paymentData.orderId)

        if (isNewPayment) {
            // Both payment types carry the same fields and progression path; only the event class
            // differs.
            val event: Event = when (paymentType) {
                PaymentType.RealCurrencyPayment -> RealCurrencyPaymentEvent(
                    timestamp,
                    userManager.userCount,
                    paymentData.price,
                    paymentData.orderId,
                    paymentData.productId,
                    paymentData.currencyCode,
                    progressionPath
                )
                PaymentType.SubscriptionPayment -> SubscriptionEvent(
                    timestamp,
                    userManager.userCount,
                    paymentData.price,
                    paymentData.orderId,
                    paymentData.productId,
                    paymentData.currencyCode,
                    progressionPath
                )
            }
            eventSender.track(event)
            // Saved right after tracking, so a repeat with the same order id takes the else
            // branch.
            settings.saveOrderId(paymentData.orderId)
            // A new payment is flushed at once: player card first, then dispatch cleared.
            flushAnalytics(false)
            eventFlusher.clearAll()
        } else {
            // A repeated real-payment id is logged as already used, a repeated subscription id as
            // a renewal.
            val logMessage = when (paymentType) {
                PaymentType.RealCurrencyPayment -> StringBuilder("Real payment with orderId [")
                    .append(paymentData.orderId)
                    .append("] is already used")
                    .toString()
                PaymentType.SubscriptionPayment -> StringBuilder("Subscription payment with orderId [")
                    .append(paymentData.orderId)
                    .append("] is renewal")
                    .toString()
            }
            SdkLogger.debug(logMessage)
        }
    }

    /**
     * Tutorial steps are stored per userManager; the step number is passed through as given.
     */
    override fun tutorial(step: Int) {
        val timestamp = sessionState.remainingMillis

        // Sent only for a step not used yet; the step is then stored, so
        // repeating it logs a warning.
        if (timestamp != null && !userManager.isTutorialStepUsed(step)) {
            val event = TutorialStepEvent(userManager.userCount, timestamp, step, progressionPath)
            eventSender.track(event)
            userManager.saveTutorialStep(step)
        } else {
            SdkLogger.warning("Tutorial step [$step] is already used")
        }
    }

    override fun referrer(utmData: Map<UtmParameter, String>) {
        // Once settings report the referral sent, later referrers are only logged.
        if (settings.isReferralSent) {
            SdkLogger.info("The referrer has been sent")
        } else {
            val timestamp = sessionState.remainingMillis
            if (timestamp != null) {
                // Missing UTM keys give null fields; the second ReferrerEvent argument is always
                // null.
                val source = utmData[UtmParameter.Source]
                val term = utmData[UtmParameter.Term]
                val campaign = utmData[UtmParameter.Campaign]
                val content = utmData[UtmParameter.Content]
                val medium = utmData[UtmParameter.Medium]

                val encryptedPayload = ReferrerEvent(
                    timestamp,
                    source,
                    null,
                    campaign,
                    content,
                    medium,
                    term
                )
                // Flushed at once, then marked sent. Without a timestamp nothing is sent or
                // marked, so a later call can try again.
                eventSender.track(encryptedPayload)
                flushAnalytics(false)
                eventFlusher.clearAll()
                settings.setSourceSent(true)
            }
        }
    }

    /**
     * Custom events are built as ErrorEvent with userManager.userCount and the progression path; a
     * null timestamp drops the event.
     */
    override fun customEvent(eventName: String, parameters: Map<String, Any>) {
        val timestamp = sessionState.remainingMillis
        if (timestamp != null) {
            val event = ErrorEvent(userManager.userCount, timestamp, eventName, parameters, progressionPath)
            eventSender.track(event)
        }
    }

    /**
     * Stores an accrual twice and sends no event directly: a CurrencyRecord in resourceTracker,
     * typed by the FlowType with the same value as accrualType, and a TransactionRecord in
     * balanceTracker stamped with wall-clock time.
     */
    override fun addCurrencyAccrual(currencyName: String, currencyAmount: Long, source: String, accrualType: ResourceOrigin) {
        // first throws NoSuchElementException when no FlowType value matches accrualType.value.
        val flowType = FlowType.values().first { it.value == accrualType.value }
        resourceTracker.insert(CurrencyRecord(-1, -1, flowType, currencyName, currencyAmount))

        val resourceOrigin = fromValue(accrualType.value)
        val currentTime = System.currentTimeMillis()
        balanceTracker.saveResource(TransactionRecord(-1, -1, resourceOrigin, currencyName, currencyAmount, source, currentTime))
    }

    /**
     * Each resource in the purchase is stored as a Spent record before the event is sent; with a
     * null timestamp nothing is stored or sent.
     */
    override fun virtualCurrencyPayment(purchaseId: String, purchaseType: String, currencyCost: Long, resources: ParamMap) {
        val timestamp = sessionState.remainingMillis

        if (timestamp != null) {
            val userCount = userManager.userCount

            for ((name, value) in resources.values.entries) {
                resourceTracker.insert(CurrencyRecord(-1, -1, FlowType.Spent, name, value))
            }

            val event = VirtualPurchaseEvent(
                userCount,
                timestamp,
                currencyCost,
                resources,
                purchaseType,
                purchaseId,
                progressionPath
            )
            eventSender.track(event)
        }
    }

    /**
     * Pending balances are sent first, while userManager.userCount still holds the old value. The
     * whole step is skipped when the timestamp is null.
     */
    override fun levelUp(level: Int, balances: ParamMap) {
        val timestamp = sessionState.remainingMillis

        if (timestamp != null) {
            flushPendingBalances()

            val numberOfCurrencies = settings.numberOfCurrencies
            val previousLevel = userManager.userCount
            val event = LevelUpEvent(level, timestamp, balances, null, null, null, progressionPath)

            // Totals are attached only for a step of exactly one. Example: userCount 4 and level 5
            // attaches spent, earned and bought; level 7 sends the event without them.
            if (level == previousLevel + 1) {
                event.spent = resourceTracker.getSpentBalance(numberOfCurrencies)
                event.earned = resourceTracker.getEarnedBalance(numberOfCurrencies)
                event.bought = resourceTracker.getBoughtBalance(numberOfCurrencies)
            }

            // The new level is stored before tracking, and afterwards the stored resources in both
            // trackers are cleared, so the next level starts from empty totals.
            userManager.setResourceAggregation(true)
            userManager.setIndex(level)
            eventSender.track(event)
            flushAnalytics(false)
            eventFlusher.clearAll()
            resourceTracker.clearAll()
            balanceTracker.clearCurrentUserResources()
        }
    }

    /**
     * A different level sends pending balances, clears dispatch and stored resources and turns
     * aggregation off; the level is stored even when unchanged. The user name is read only for the
     * log.
     */
    override fun setCurrentLevel(level: Int) {
        val previousUserId = userManager.selectedName

        if (level != userManager.userCount) {
            flushPendingBalances()
            eventFlusher.clearAll()
            resourceTracker.clearAll()
            userManager.setResourceAggregation(false)
        }

        userManager.setIndex(level)
        SdkLogger.info(StringBuilder().append("Set level [").append(level).append("] for user [").append(previousUserId ?: "").append(']').toString())
    }

    override fun parametersLimit() = settings.eventParamsCount

    /**
     * A null timestamp drops the impression; otherwise the event carries the current progression
     * path.
     */
    override fun recordAdImpression(adImpression: AdImpressionData) {
        val timestamp = sessionState.remainingMillis
        if (timestamp != null) {
            val event = AdImpressionEvent(
                timestamp,
                adImpression.networkName,
                adImpression.revenue,
                adImpression.adUnitId,
                adImpression.adPlacement,
                progressionPath
            )
            eventSender.track(event)
        }
    }

    /**
     * Completes the progression stored by startProgressionEvent. It must exist and have the same
     * name, else a warning is logged and the stored location is kept.
     */
    override fun finishProgressionEvent(eventName: String, parameters: ActionResult) {
        val currentEvent = userManager.getLocation()
        if (currentEvent == null) {
            SdkLogger.warning("Progression event can't be finished!\n\tDoesn't have any started progression events")
            return
        }

        if (currentEvent.name != eventName) {
            SdkLogger.warning("Progression event can't be finished!\n\tStarted progression event name is [${currentEvent.name}]\n\tCurrent event name is [$eventName]")
            return
        }

        val timestamp = sessionState.remainingMillis
        if (timestamp != null) {
            var duration = parameters.duration
            val currentTime = System.currentTimeMillis()

            // A non-positive duration is replaced by the time since start in whole seconds,
            // rounded up. Example: started 2,300 ms ago gives ceil(2.3) = 3.
            if (duration <= 0) {
                duration = Math.ceil((currentTime - currentEvent.startTime).toDouble() / 1000).toInt()
            }

            // A duration of 0 (start and finish in the same millisecond) is sent as null. Earned
            // and spent here come from the stored location, while the call's own maps are wrapped
            // separately below.
            val progressionResult = ProgressionResult(
                parameters.successfulCompletion,
                if (duration == 0) null else duration,
                currentEvent.earned,
                currentEvent.spent
            )

            val event = ProgressionEvent(
                timestamp,
                userManager.userCount,
                eventName,
                progressionResult,
                ParamMap(parameters.spent),
                ParamMap(parameters.earned)
            )
            eventSender.track(event)
            flushAnalytics(false)
            eventFlusher.clearAll()
            // Cleared only after tracking; with a null timestamp the location stays and a later
            // finish can retry.
            userManager.clearLocation(false)
            SdkLogger.info("The ProgressionEvent: [$eventName] is finished")
        }
    }

    /**
     * Stores a new location with no check for one already stored; the progression path of later
     * events reads its name.
     */
    override fun startProgressionEvent(eventName: String, parameters: ProgressionEventData) {
        val location = ProgressionLocation(
            eventName,
            parameters.spent,
            parameters.earned
        )
        userManager.setLocation(location)
    }

    /**
     * The same pair of calls used after most sends: a player card when allowed, then dispatch
     * cleared.
     */
    fun flush() {
        flushAnalytics(false)
        eventFlusher.clearAll()
    }

    fun setTimeUpdateCallback(callback: (Long) -> Unit) {
        timeUpdateCallback = callback
        syncManager.setOnCompleted(callback)
    }

    /**
     * Sends a snapshot only when a timestamp exists and balanceTracker holds resources for the
     * current user; a null currentTime keeps this timestamp in the summary.
     */
    fun flushPendingBalances() {
        val timestamp = sessionState.remainingMillis

        if (timestamp != null && balanceTracker.hasCurrentUserResources()) {
            sendCurrencySnapshot(timestamp, userManager.userCount, null, null)
        }
    }

    /**
     * Skipped entirely when "di" is excluded.
     */
    fun sendInitEvent() {
        if (ArgumentValidator.isEventExcluded("di", null)) {
            return
        }

        val settingsObj = settings.settings
        val preferences = settings.preferences
        val identifierResult = settings.cache
        val deviceIdentifiers = settings.account

        // Ad tracking counts as limited unless the cached identifier is an advertising id, which
        // then supplies its own flag and token.
        var adTrackingLimited = true
        var advertisingId: String? = null
        if (identifierResult is IdentifierResult.AdvertisingId) {
            adTrackingLimited = identifierResult.isLimitAdTrackingEnabled
            advertisingId = identifierResult.token
        }

        val initEvent = InitEvent(
            settingsObj.deviceVersionKey,
            settingsObj.osKey,
            preferences.screenDPI,
            preferences.screenResolution,
            preferences.screenInches,
            settingsObj.manufacturer,
            settingsObj.model,
            settingsObj.timezoneOffset,
            if (settingsObj.isRooted) 1 else 0,
            adTrackingLimited,
            settingsObj.userAgent,
            null,
            advertisingId,
            deviceIdentifiers.uuid,
            null
        )

        // androidId and odin are attached only when the repository is not StoreType.Other.
        if (settings.repository != StoreType.Other) {
            initEvent.androidId = settingsObj.androidId
            initEvent.odin = settingsObj.odin
        }

        eventSender.track(initEvent)
    }

    /**
     * A one-element list with the stored location's name, or null when no location is stored.
     */
    val progressionPath: List<String>?
        get() {
            val location = userManager.getLocation()
            return if (location != null) {
                listOf(location.name)
            } else {
                null
            }
        }

    /**
     * An empty list returns before logging or deleting. Null user ids show as empty strings in the
     * log.
     */
    fun removeInactiveUsers(inactiveUsers: List<User>) {
        if (inactiveUsers.isEmpty()) {
            return
        }

        val sb = StringBuilder("Remove inactive users ")
        val userIds = inactiveUsers.map { it.userId ?: "" }
        SdkLogger.debug(sb.append(userIds).toString())

        // The users are deleted first, then their data in each of the five other components.
        userManager.deleteUsers(inactiveUsers)
        eventSender.clearUserEvents(inactiveUsers)
        balanceTracker.clearUsersResources(inactiveUsers)
        resourceTracker.deleteForUsers(inactiveUsers)
        eventFlusher.deleteForUsers(inactiveUsers)
        analyticsBuffer.deleteForUsers(inactiveUsers)
    }

    fun flushAnalytics(isStartup: Boolean) {
        // Does nothing unless settings report tracking enabled.
        if (!settings.isEnabled()) {
            return
        }

        // A startup flush runs even when analyticsBuffer is not enabled; a null timestamp ends the
        // flush.
        val shouldFlush = analyticsBuffer.isEnabled() || isStartup
        if (shouldFlush) {
            val timestamp = sessionState.remainingMillis
            if (timestamp != null) {
                val userCount = userManager.userCount
                var values: Map<String, PeopleParameter>? = null

                // When the buffer is not running, its values are taken and reloaded, and an empty
                // result ends the flush with no card; when it is running, the card goes out with
                // null values.
                if (!analyticsBuffer.isRunning()) {
                    values = analyticsBuffer.getAllValues(isStartup)
                    analyticsBuffer.reload()
                    if (values.isEmpty()) {
                        return
                    }
                }

                val playerCard = PlayerCard(userCount.toLong(), timestamp, values, progressionPath)
                eventSender.track(playerCard)
                // stop, start and commit run in this order after every card sent.
                analyticsBuffer.stop()
                analyticsBuffer.start()
                analyticsBuffer.commit()
            }
        }
    }

    /**
     * Builds a SessionSummary from earned and bought totals for numberOfCurrencies. With a target
     * user, totals, send and clearing apply to that user through trackForUser; otherwise to the
     * current user.
     */
    fun sendCurrencySnapshot(timestamp: Long, level: Int, currentTime: Long?, targetUser: User?) {
        val numberOfCurrencies = settings.numberOfCurrencies

        if (targetUser != null) {
            var earned = balanceTracker.fetchEarned(numberOfCurrencies, targetUser)
            var bought = balanceTracker.fetchBought(numberOfCurrencies, targetUser)
            var summary = SessionSummary(level, bought, earned, timestamp)

            // A non-null currentTime overrides the timestamp argument. Example: startSdk passes a
            // session id and a first timestamp, and the summary keeps the first timestamp.
            currentTime?.let { summary.timestamp = it }

            eventSender.trackForUser(summary, targetUser)
            balanceTracker.clearUserResources(targetUser)
        } else {
            var earned = balanceTracker.fetchEarned(numberOfCurrencies, null)
            val bought = balanceTracker.fetchBought(numberOfCurrencies, null)
            var summary = SessionSummary(level, bought, earned, timestamp)

            currentTime?.let { summary.timestamp = it }

            eventSender.track(summary)
            balanceTracker.clearCurrentUserResources()
        }
    }
}

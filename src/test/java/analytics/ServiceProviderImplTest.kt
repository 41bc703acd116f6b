/*
 * Robolectric tests of ServiceProviderImpl's repositories over the app database. roundTrip saves a
 * row through one provider, then loads, updates and deletes it with fresh providers as well, so
 * each step is checked against the database and not only against a repository's own view. Other
 * tests cover deleting by user, migration, applying stored params, selecting null columns and
 * EXCEPT_ONE deletion.
 */
package analytics

import analytics.backend.UserProperties
import analytics.storage.ColumnValue
import analytics.storage.ComparisonOperator
import analytics.storage.DatabaseHelper
import analytics2.PeopleCard
import app.analytics.ResourceOrigin
import app.dalromex.DalroMexProject
import app.dalromex.Experiment
import app.dalromex.ExperimentAssignment
import app.dalromex.ExperimentMarker
import app.migration.SdkDataMigrator
import app.model.CustomUuidEntity
import app.model.DeviceIdentifiers
import app.model.Entity
import app.model.Project
import app.model.SdkTools
import app.model.User
import app.model.UserEvent
import app.payment.PaymentMark
import app.payment.RestoreMark
import app.reports.ReportInfo
import app.reports.ReportRecord
import app.storage.EventParam
import app.storage.EventRepository
import app.storage.SqlStorage
import app.tutorial.TutorStepEntity
import app.wallet.CurrencyRecord
import app.wallet.FlowType
import app.wallet.TransactionRecord
import config.ConfigEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServiceProviderImplTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A fresh provider has empty caches, so its loads read the database. */
    private fun provider() = ServiceProviderImpl(app)

    @Suppress("UNCHECKED_CAST")
    private fun <T : Entity> roundTrip(repo: (ServiceProviderImpl) -> EventRepository, row: T, change: T.() -> Unit) {
        repo(provider()).save(row)
        // save sets the id on the passed row.
        assertTrue(row.id > 0)
        val byId = listOf(EventParam("_id", ColumnValue.LongValue(row.id)))
        val reading = repo(provider())
        // single() fails if the table holds anything but this row.
        val loaded = reading.load(row.getColumns()).single() as T
        assertEquals(row.id, loaded.id)
        assertEquals(row.params, loaded.params)

        loaded.change()
        // update returns the count of changed rows; 1 means the _id filter hit just this row.
        assertEquals(1, reading.update(byId, loaded))
        val reloaded = repo(provider()).load(row.getColumns()).single()
        assertEquals(loaded.params, reloaded.params)
        // The change must show in the stored params, read through a fresh provider.
        assertNotEquals(row.params, reloaded.params)

        // JEST_ONE with the _id filter removes the loaded row.
        reading.deleteBatch(listOf(loaded), byId, ComparisonOperator.JEST_ONE)
        assertTrue(reading.load(row.getColumns()).isEmpty())
        // The line above checks the repository that deleted; this one checks the database through
        // a fresh provider.
        assertTrue(repo(provider()).load(row.getColumns()).isEmpty())
    }

    @Test
    fun everyTableSavesLoadsUpdatesAndDeletes() {
        // Each call gives a new row and a change to one or two of its fields.
        roundTrip({ it.projects }, Project(applicationKey = "key")) { trackingAvailable = false; activeUserId = 4 }
        roundTrip({ it.users }, User(projectId = 1, userId = "u")) { level = 3; sessionId = 7 }
        roundTrip({ it.deviceIdentifiers }, DeviceIdentifiers(projectId = 1, deviceIdentifier = "d", uuid = "x")) { devtodevId = 42 }
        roundTrip({ it.sdkUuid }, CustomUuidEntity(uuid = "a")) { uuid = "b" }
        roundTrip({ it.paymentMarks }, PaymentMark(-1, 1, "order")) { orderId = "other" }
        roundTrip({ it.tutorialMarks }, TutorStepEntity(-1, 1, 2)) { step = 3 }
        roundTrip({ it.events }, UserEvent(userId = 1, code = "ce", eventJson = "{}")) { eventJson = "{\"a\":1}" }
        roundTrip({ it.levelResources }, CurrencyRecord(-1, 1, FlowType.Spent, "gold", 5)) { amount = 6 }
        roundTrip({ it.currencyAccrualResources }, TransactionRecord(-1, 1, ResourceOrigin.Bought, "gold", 5, "shop", 100)) { amount = 6 }
        roundTrip({ it.peopleCards }, PeopleCard(userId = 1, changedKeys = mutableListOf("age"))) { updated = true }
        val info = ReportInfo("key", "1.0", "1", "2.0", 20, "bundle", "native", "store", listOf("{\"code\":\"ce\"}"))
        // A report gets a uuid before save; the change draws a new one.
        roundTrip({ it.reports }, ReportRecord(1, listOf(info)).also { it.uuid = it.generateUuid() }) { uuid = generateUuid() }
        roundTrip({ it.sdkTools }, SdkTools(metadata = "{}")) { metadata = "{\"sdkVersion\":\"2\"}" }
        roundTrip({ it.subscriptions }, RestoreMark(-1, 1, false)) { alreadySendRestoreEvent = true }
        roundTrip({ it.abTestProject }, DalroMexProject(projectId = 1, version = 2, userProperties = UserProperties("RU"))) { version = 3 }
        roundTrip({ it.abTestExperiments }, Experiment(projectId = 1, experimentId = 9)) { isTesting = true }
        roundTrip({ it.abTestExperimentsState }, ExperimentAssignment(-1, 1, 9, true, ExperimentMarker(9, "A"))) { runAbility = false }
    }

    @Test
    fun deleteRowsRemovesOnlyTheGivenUsersRows() {
        val repo = provider().currencyAccrualResources
        listOf(1L, 2L).forEach { repo.save(TransactionRecord(-1, it, ResourceOrigin.Earned, "gold", 5, "quest", 100)) }
        // Deleting by userId 1 removes one row, leaving user 2's row in the repository and in the
        // database.
        assertEquals(1, repo.deleteRows("currencyAccrualResources", "userId", listOf(1L)))
        val columns = TransactionRecord.SCHEMA.columns()
        assertEquals(listOf(2L), repo.load(columns).map { (it as TransactionRecord).userId })
        assertEquals(listOf(2L), provider().currencyAccrualResources.load(columns).map { (it as TransactionRecord).userId })
    }

    @Test
    fun migrationRefreshesTheCachedUuidAndMarksTheCardUpdated() {
        // Old preferences: device id new, level 2 and a user card with a gender.
        app.getSharedPreferences("MyPrefsFile", 0).edit()
            .putString("key", "{\"deviceId\":\"new\",\"level\":2,\"userCard\":{\"gender\":2}}").commit()
        val storage = provider()
        // A uuid already saved, which the migration must replace.
        storage.sdkUuid.save(CustomUuidEntity(uuid = "old"))
        val project = Project(applicationKey = "key").also { storage.projects.save(it) }
        SdkDataMigrator("key", storage, app).migrate(project)
        assertEquals("new", (storage.sdkUuid.load(CustomUuidEntity.tableScheme()).single() as CustomUuidEntity).uuid)
        // Read through a fresh provider, so the flag is stored, not only cached.
        assertTrue((provider().peopleCards.load(PeopleCard.columns.columns).single() as PeopleCard).updated)
    }

    @Test
    fun appliedParamsReachEveryField() {
        val card = PeopleCard(userId = 1)
        // changedKeys arrive as a JSON array string and become a list.
        card.applyParams(listOf(EventParam("changedKeys", ColumnValue.StringValue("[\"age\"]"))))
        assertEquals(listOf("age"), card.changedKeys)
        val project = Project(applicationKey = "key")
        val config = ConfigEntry.createDefault().apply { sessionTimeout = 5 }
        // The configuration comes as its JSON text and is parsed back; a session timeout of 5
        // survives the trip.
        project.applyParams(listOf(EventParam("configuration", ColumnValue.StringValue(config.toJson()))))
        assertEquals(5L, project.configuration.sessionTimeout)
    }

    @Test
    fun aNullParameterSelectsTheRowsWhoseColumnIsNull() {
        val users = provider().users
        users.save(User(projectId = 1, userId = "none"))
        // Only this user has a session id.
        users.save(User(projectId = 1, userId = "seven").also { it.sessionId = 7 })
        // LongOrNullValue(null) selects rows whose sessionId is null, so only none matches.
        val rows = SqlStorage(DatabaseHelper(app))
            .query("users", User.columns(), listOf(EventParam("sessionId", ColumnValue.LongOrNullValue(null))))
        assertEquals(listOf("none"), rows.map { (it["userId"] as ColumnValue.StringOrNullValue).value })
    }

    @Test
    fun exceptOneKeepsEveryGivenRow() {
        val marks = provider().paymentMarks
        // Three marks saved, a, b and c.
        val rows = listOf("a", "b", "c").map { PaymentMark(-1, 1, it).also { mark -> marks.save(mark) } }
        val keep = rows.take(2)
        // EXCEPT_ONE with the ids of a and b deletes every other row, here c.
        marks.deleteBatch(keep, keep.map { EventParam("_id", ColumnValue.LongValue(it.id)) }, ComparisonOperator.EXCEPT_ONE)
        assertEquals(listOf("a", "b"), marks.load(PaymentMark.columns()).map { (it as PaymentMark).orderId })
        // Same result through a fresh provider.
        assertEquals(listOf("a", "b"), provider().paymentMarks.load(PaymentMark.columns()).map { (it as PaymentMark).orderId })
    }
}

/*
 * Robolectric tests of UserManagerImpl over real storage. start builds a fresh manager each time,
 * so a second start plays a restart that reads what the first one saved. The tests cover the
 * default user, renaming and switching users, saving server ids, migrating old preferences once
 * and reporting the install referrer.
 */
package account

import analytics.ServiceProviderImpl
import android.content.Context
import app.migration.SdkDataMigrator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserManagerImplTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // Built as AnalyticsSdk.initialize builds it, for an age-restricted app.
    private fun start(appKey: String = "key", userId: String? = null): UserManagerImpl {
        // A new provider per start, so the managers share only the database.
        val repos = ServiceProviderImpl(context)
        return UserManagerImpl(
            DeviceManager(repos.dataProvider, repos.deviceIdentifiers, repos.sdkUuid, repos.sdkTools, true),
            AccountRepository(appKey, repos.projects, repos.users),
            userId,
            SdkDataMigrator(appKey, repos, context)
        )
    }

    @After
    fun clearReferrer() {
        System.clearProperty("installReferrer")
    }

    @Test
    fun secondStartFindsTheProjectDeviceIdAndDefaultUser() {
        val first = start()
        val deviceId = first.getDeviceIdentifiers().deviceIdentifier
        // The default user takes the device identifier as its user id.
        assertEquals(deviceId, first.getCurrentUser().userId)
        assertTrue(first.getCurrentUser().newUser)

        val second = start()
        assertEquals(first.getCurrentProject().rowId, second.getCurrentProject().rowId)
        assertEquals(deviceId, second.getDeviceIdentifiers().deviceIdentifier)
        assertEquals(first.getCurrentUser().rowId, second.getCurrentUser().rowId)
        // The second start reuses the saved rows instead of adding a user.
        assertEquals(1, second.getAllUsers().size)
    }

    @Test
    fun aNewUserIdRenamesTheDefaultUserThenSwitchesUsers() {
        val manager = start()
        val defaultUser = manager.getCurrentUser().rowId
        manager.setUserId("alice")
        // The first id renames the default user in place, keeping its row.
        assertEquals(defaultUser, manager.getCurrentUser().rowId)
        manager.setUserId("bob")
        // A further new id makes a new user row.
        assertNotEquals(defaultUser, manager.getCurrentUser().rowId)
        manager.setUserId("alice")

        val again = start()
        assertEquals("alice", again.getCurrentUser().userId)
        // The last id set is current after a restart, and both users are listed, alice first.
        assertEquals(listOf("alice", "bob"), again.getAllUsers().map { it.userId })
    }

    @Test
    fun serverIdsAreSavedOnTheProjectsDeviceRow() {
        // A project without device ids first, so that project and device row ids differ.
        ServiceProviderImpl(context).let { AccountRepository("other", it.projects, it.users).getOrCreateProject() }
        // Saved through one manager and read back through a new one; 42 is the first of the three
        // ids passed.
        start().saveIdentifierIds(42, 43, 44)
        assertEquals(42L, start().getDeviceIdentifiers().devtodevId)
    }

    @Test
    fun olderVersionsPreferencesAreMigratedOnce() {
        val prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        // Old-format preferences under the app key hold the device id, level, user id and tracking
        // flag.
        prefs.edit().putString("key", """{"deviceId":"old-device","level":7,"userId":"legacy","trackingAvailable":false}""").commit()
        val first = start()
        assertEquals("old-device", first.getDeviceIdentifiers().deviceIdentifier)
        assertEquals("legacy", first.getCurrentUser().userId)
        assertEquals(7, first.getCurrentUser().level)
        assertFalse(first.getCurrentProject().trackingAvailable)

        prefs.edit().putString("key", """{"level":1,"userId":"other"}""").commit()
        // New preference contents after the first migration are ignored on the next start.
        assertEquals(listOf("legacy"), start().getAllUsers().map { it.userId })
    }

    @Test
    fun installReferrerReportsItsUtmContentOnlyWhenTheServiceAnswers() {
        val manager = start()
        val reported = mutableListOf<String>()
        // The property plays the referrer service's answer; only utm_content is reported, still
        // percent-encoded.
        System.setProperty("installReferrer", "utm_source=store&utm_content=abc%3D&utm_medium=cpc")
        manager.requestInstallReferrer { reported.add(it) }
        System.clearProperty("installReferrer")
        // With no answer the callback is not called.
        manager.requestInstallReferrer { reported.add(it) }
        assertEquals(listOf("utm_content=abc%3D"), reported)
    }
}

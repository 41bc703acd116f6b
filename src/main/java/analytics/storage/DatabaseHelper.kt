/*
 * Opens the SDK's SQLite database and keeps its schema in shape. Every creation statement uses IF
 * NOT EXISTS, and the two repair steps first check the current state. Because of that, onCreate
 * can run again on an existing database without failing or losing rows. onUpgrade depends on this:
 * it reruns the same sequence. The sequence creates all tables, adds the timestamp column to
 * deviceIdentifiers when it is missing, ensures the A/B test tables exist, and rebuilds users
 * without indexes if any are found.
 */
package analytics.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.logging.DevToDevLogger as SdkLogger

/**
 * Schema version 5. Opening an older file makes SQLiteOpenHelper call onUpgrade. Opening a newer
 * one calls onDowngrade.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(
    context, "devtodev.db", null,
    5
) {
    /**
     * Exposes the contract singleton to callers holding the helper.
     */
    val contract = DatabaseContract

    override fun onCreate(db: SQLiteDatabase) {
        SdkLogger.debug("It's a clean launch of the SDK")
        SdkLogger.debug("[Database Module] Successfully opened connection to database at ${db.path}")

        // Runs in list order, so projects and users exist before the tables whose foreign keys
        // reference them.
        listOf(
            "CREATE TABLE IF NOT EXISTS projects (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\napplicationKey TEXT NOT NULL UNIQUE,\nactiveUserId INTEGER,\ntrackingAvailable INTEGER,\napplicationBundle TEXT,\napplicationVersion TEXT,\napplicationBuildVersion TEXT,\nconfiguration TEXT DEFAULT '{}' NOT NULL,\nisReferralSent TEXT,\nsavedTime INTEGER,\ncategoriesVersion INTEGER,\nisMigrated INTEGER DEFAULT 0 NOT NULL\n);",
            "CREATE TABLE IF NOT EXISTS users (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nprojectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\nlevel INTEGER DEFAULT 1 NOT NULL,\nsessionId INTEGER,\nuserId TEXT,\npreviousUserId TEXT,\nlastForegroundTime INTEGER,\nlastBackgroundTime INTEGER,\nisDefaultUser INTEGER,\nisResourceAggregationEnable INTEGER \n);",
            "CREATE TABLE IF NOT EXISTS events (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nuserId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id),\ncode TEXT,\neventJson TEXT\n);",
            "CREATE TABLE IF NOT EXISTS reports (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nuserId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id),\npackagesJson TEXT,\nuuid TEXT DEFAULT '{}' NOT NULL\n);",
            "CREATE TABLE IF NOT EXISTS levelResource (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nuserId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id),\ntype INTEGER NOT NULL,\nname TEXT,\namount INTEGER NOT NULL\n);",
            "CREATE TABLE IF NOT EXISTS currencyAccrualResources (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nuserId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),\ntype INTEGER NOT NULL,\nname TEXT,\namount INTEGER NOT NULL,\nsource TEXT,\ntimestamp INTEGER NOT NULL\n);",
            "CREATE TABLE IF NOT EXISTS deviceIdentifiers (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nprojectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\ndeviceIdentifier TEXT,\npreviousDeviceIdentifier TEXT,\ndevtodevId INTEGER,\ncrossPlatformDevtodevId INTEGER,\nuuid TEXT\n);",
            "CREATE TABLE IF NOT EXISTS devToDevUuid (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nuuid TEXT\n);",
            "CREATE TABLE IF NOT EXISTS paymentMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nprojectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),\norderId TEXT\n);",
            "CREATE TABLE IF NOT EXISTS tutorialMarkEntry (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nuserId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),\nstep INTEGER\n);",
            "CREATE TABLE IF NOT EXISTS peopleCards (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nuserId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),\njson TEXT DEFAULT '[]',\nupdated INTEGER DEFAULT 0 NOT NULL,\ncleared INTEGER DEFAULT 0 NOT NULL,\nchangedKeys TEXT\n);",
            "CREATE TABLE IF NOT EXISTS messagingCategory (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nidentifier TEXT,\nbuttons TEXT);",
            "CREATE TABLE IF NOT EXISTS sdkTools (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nmetadata TEXT DEFAULT '[]');",
            "CREATE TABLE IF NOT EXISTS subscriptions (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nprojectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\nalreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL \n);",
            "CREATE TABLE IF NOT EXISTS abTestProject (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nprojectId INTEGER NOT NULL CONSTRAINT dalroMex_id_fk REFERENCES projects (_id),\nversion INTEGER NOT NULL,\nuserProperties TEXT\n);",
            "CREATE TABLE IF NOT EXISTS abTestExperiments (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nprojectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\nexperimentId INTEGER,\ncreationDate INTEGER, \nupdateDate INTEGER, \ncompletionDate INTEGER, \nisTesting INTEGER DEFAULT 0 NOT NULL, \nparameters TEXT, \nconditions TEXT \n);",
            "CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nuserId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\nexperimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\nrunAbility TEXT, \ninvolvement TEXT \n);"
        ).forEach {
            db.execSQL(it)
        }

        //region Device identifiers columns update
        var deviceIdentifiersCursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        // SELECT * gives the full column list even when the table has no rows. The cursor is
        // closed before the ALTER below.
        val diColumnNames = deviceIdentifiersCursor.columnNames
        deviceIdentifiersCursor.close()

        // On a first run the column is missing, so one ALTER is queued. On a rerun through
        // onUpgrade it is already there and the list is empty. This matters because SQLite rejects
        // adding a column that already exists.
        val updateScripts = if (!diColumnNames.contains("devtodevIdTimestamp")) {
            listOf("ALTER TABLE deviceIdentifiers ADD COLUMN devtodevIdTimestamp INTEGER")
        } else {
            emptyList()
        }
        for (sql in updateScripts) {
            db.execSQL(sql)
        }
        //endregion

        //region AB Tests table creation
        for (sql in listOf("CREATE TABLE IF NOT EXISTS abTestProject (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nprojectId INTEGER NOT NULL CONSTRAINT dalroMex_id_fk REFERENCES projects (_id),\nversion INTEGER NOT NULL,\nuserProperties TEXT\n);",
                "CREATE TABLE IF NOT EXISTS abTestExperiments (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nprojectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\nexperimentId INTEGER,\ncreationDate INTEGER, \nupdateDate INTEGER, \ncompletionDate INTEGER, \nisTesting INTEGER DEFAULT 0 NOT NULL, \nparameters TEXT, \nconditions TEXT \n);",
                "CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \nuserId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\nexperimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\nrunAbility TEXT, \ninvolvement TEXT \n);")) {
            // IF NOT EXISTS leaves existing A/B test tables and their rows untouched when this
            // runs again.
            db.execSQL(sql)
        }
        //endregion

        //region Recreate users table when it has indexes
        val namesUserTable = db.rawQuery("PRAGMA INDEX_LIST('users')", null)
        val name = if (namesUserTable.moveToFirst()) {
            var tempName = ""
            do {
                // Each pass overwrites tempName, so it ends as the last index's name. Only whether
                // it is empty matters below.
                tempName = namesUserTable.getString(namesUserTable.getColumnIndex("name"))
            } while (namesUserTable.moveToNext())
            tempName
        } else {
            ""
        }
        namesUserTable.close()

        // A non-empty name means users has at least one index. The table is rebuilt from a
        // definition that declares none, so the indexes are gone afterwards.
        if (name.isNotEmpty()) {
            val userTableTemp = "usersTemp"

            db.execSQL("CREATE TABLE IF NOT EXISTS $userTableTemp (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\nprojectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\nlevel INTEGER DEFAULT 1 NOT NULL,\nsessionId INTEGER,\nuserId TEXT,\npreviousUserId TEXT,\nlastForegroundTime INTEGER,\nlastBackgroundTime INTEGER,\nisDefaultUser INTEGER,\nisResourceAggregationEnable INTEGER \n);")
            // SELECT * copies by position, so users must have the same ten columns, in the same
            // order, as usersTemp.
            db.execSQL("INSERT INTO $userTableTemp SELECT * FROM users")
            db.execSQL("DROP TABLE IF EXISTS users")
            // The old table is dropped before the rename so the name users is free for usersTemp.
            db.execSQL("ALTER TABLE $userTableTemp RENAME TO users")
        }
        //endregion
    }

    /**
     * Upgrades reuse onCreate because every step checks existing state. The version numbers are
     * ignored.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * Overriding with an empty body replaces SQLiteOpenHelper's default, which throws on
     * downgrade. An older schema version therefore opens the file as it is.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

}

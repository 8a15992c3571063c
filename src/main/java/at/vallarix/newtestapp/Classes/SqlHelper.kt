/*
 * Hands out one cached SQLite helper per database name and creates the schema when a database file
 * is new. getInstance uses a UserThread's name as the key, or Session.user otherwise, and makes
 * and stores a helper on a miss. setInstanceNull empties the cache, so the next getInstance call
 * builds new helpers, for example after Session.user has changed. All cache access happens inside
 * the two synchronized companion methods.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

/**
 * The user's name is the database name, so each user gets a separate SQLite file: Session.user,
 * or the name of the UserThread that asks for the helper. It is read once, when the helper is built.
 */
class SqlHelper (ctx : Context, name : String = Session.user) : ManagedSQLiteOpenHelper(ctx, name, null, SqlHelper.version) {
    companion object {
        private var instance: SqlHelper? = null
        /**
         * This is read once, when a helper is built, so changing it later has no effect on helpers
         * already in the cache.
         */
        var version : Int = 1
        /**
         * It maps a database name to its helper. Because HashMap is not thread-safe, it is only
         * touched inside the synchronized methods.
         */
        private var instanceList = HashMap<String,SqlHelper>()

        // One helper per user; a UserThread uses its thread name as the user
        @Synchronized fun getInstance(ctx: Context) : SqlHelper {
            // Example: on a UserThread named t1 the key is t1, whatever Session.user holds, and on
            // any other thread the key is Session.user.
            var threadName = Session.user
            if (Thread.currentThread() is UserThread) {
                threadName = Thread.currentThread().name
            }
            if (instanceList.isNotEmpty() && instanceList.containsKey(threadName)) {
                // The non-null assertion holds because the key was just found and only non-null
                // helpers are stored.
                return instanceList[threadName]!!
            }
            else {
                // The application context is stored so that a cached helper does not keep an
                // Activity alive.
                val helper = SqlHelper(ctx.applicationContext, threadName)
                instanceList.put(threadName, helper)
                return helper
            }
        }


        @Synchronized
        fun setInstanceNull() {
            instance = null
            instanceList.clear()
        }
    }

    /**
     * This runs only when the database file does not exist yet. Every table is created with
     * ifNotExists set to true.
     */
    override fun onCreate(db: SQLiteDatabase) {
        println ("ON CREATE..........................................................")
        // In SQLite an INTEGER PRIMARY KEY aliases the rowid and is assigned when it is left null.
        // No other table declares a key, so the schema does not reject duplicate RefIDs.
        db.createTable("USER",     true,
                "ID" to    INTEGER + PRIMARY_KEY,
                "UID" to   TEXT,
                "USER" to  TEXT,
                "HASH" to  TEXT,
                "TOKEN" to  TEXT,
                "COMPANYNAME" to   TEXT,
                "IMAGE" to TEXT,
                "STAYLOGGED" to INTEGER
        )
        db.createTable("ERRORLOG", true,
                "ts" to TEXT,
                "type" to TEXT,
                "context" to TEXT,
                "text" to TEXT
        )
        db.createTable("SETTINGS", true,
                "Key" to TEXT,
                "Value" to TEXT
        )
        db.createTable("BASEOBJECT", true,
                "ID" to INTEGER,
                "RefID" to INTEGER,
                "UID" to TEXT,
                "Label" to TEXT,
                "Sync" to INTEGER
        )
        db.createTable("CUBEUSER", true,
                "RefID" to INTEGER,
                "Name" to TEXT
        )
        db.createTable("PROJECT", true,
                "RefID" to INTEGER,
                "CODE" to TEXT,
                "ParentObjectLabel" to TEXT
        )
        db.createTable("ADDRESS", true,
            "RefID" to INTEGER,
            "CityLabel" to TEXT,
            "ZipCode" to TEXT,
            "Street" to TEXT
        )
        db.createTable("CONNECTION", true,
            "RefID" to INTEGER,
            "SourceRefID" to INTEGER,
            "TargetRefID" to INTEGER
        )
        db.createTable("ENUMERATION", true,
            "RefID" to INTEGER,
            "Namespace" to TEXT,
            "Value" to TEXT
        )
        db.createTable("ConstructionDiary", true,
                "RefID" to INTEGER,
                "ProjectID" to INTEGER,
                "ProjectRefID" to INTEGER,
                "Configuration" to TEXT
        )
        db.createTable("ConstructionDiaryReport", true,
                "RefID" to INTEGER,
                "ProjectID" to INTEGER,
                "ProjectRefID" to INTEGER,
                "ConstructionDiaryID" to INTEGER,
                "ConstructionDiaryRefID" to INTEGER,
                "ReportDate" to TEXT,
                "StartTime" to INTEGER,
                "EndTime" to INTEGER,
                "Temperature" to INTEGER,
                "Weather" to INTEGER,
                "AdditionalVisitors" to TEXT,
                "Visitors" to TEXT,
                "SpecialIncidents" to TEXT
        )
        db.createTable("ConstructionDiaryReportActivity", true,
                "RefID" to INTEGER,
                "ConstructionDiaryReportRefID" to INTEGER,
                "AddressID" to INTEGER,
                "Description" to TEXT,
                "Equipment" to TEXT
        )
        db.createTable("ConstructionDiaryReportWorkers", true,
                "RefID" to INTEGER,
                "ConstructionDiaryReportActivityRefID" to INTEGER,
                "QualificationRefID" to INTEGER,
                "NumberOfWorkers" to INTEGER
        )
        // These columns match the keys in MediaPackage.values, and rows are updated and deleted by
        // RefID.
        db.createTable("MediaPackage", true,
                "RefID" to INTEGER,
                "ParentRefID" to INTEGER,
                "Description" to TEXT
        )
        // MediaItemCollection.save sets MediaPackageRefID on each item before the item saves
        // itself into this table.
        db.createTable("MediaItem", true,
                "RefID" to INTEGER,
                "MediaPackageID" to INTEGER,
                "MediaPackageRefID" to INTEGER,
                "File" to TEXT,
                "Thumb" to TEXT,
                "MimeType" to TEXT
        )
    }


    /**
     * SQLite calls this only when version is higher than the version stored in the file, and its
     * empty body leaves the schema as it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}

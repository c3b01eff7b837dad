/*
 * Keeps schema version 3 of a local SQLite store: the app_settings key-value table, four
 * time-stamped record tables and domain_rules. Reads go through settings() and value(), which
 * parse and validate stored strings. Writes go through set(), which rejects unknown keys and bad
 * values before it upserts. Pruning and wiping work over the same four record tables. cleanUp
 * applies the retention cutoff, while clearHistory and reset empty the tables outright.
 */
package com.valleno.mobileguardian.data.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.valleno.mobileguardian.core.configuration.GuardianSettings
import com.valleno.mobileguardian.core.configuration.RetentionPolicy

class GuardianDatabase(context: Context, name: String = "guardian.db") :
    SQLiteOpenHelper(context, name, null, 3) {
    /**
     * Each read builds a new ReviewStore bound to this helper.
     */
    val reviews: ReviewStore get() = ReviewStore(this)

    override fun onConfigure(db: SQLiteDatabase) {
        // SQLite leaves foreign keys off by default, so they are switched on for every connection
        // before create or upgrade runs.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        createSettings(db)
        db.execSQL("CREATE TABLE local_events (id INTEGER PRIMARY KEY, created_at INTEGER NOT NULL, kind TEXT NOT NULL, summary TEXT NOT NULL)")
        db.execSQL("CREATE INDEX local_events_time ON local_events(created_at)")
        createReviewTables(db)
    }
    
    private fun createSettings(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS app_settings (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)")
    }

    /**
     * Upgrades are cumulative: version 1 gets local_events and then the review tables, and version
     * 2 gets only the review tables. The SQL must stay identical to onCreate so that fresh and
     * upgraded schemas match.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE local_events (id INTEGER PRIMARY KEY, created_at INTEGER NOT NULL, kind TEXT NOT NULL, summary TEXT NOT NULL)")
            db.execSQL("CREATE INDEX local_events_time ON local_events(created_at)")
        }
        if (oldVersion < 3) createReviewTables(db)
    }

    private fun createReviewTables(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE domain_rules(domain TEXT PRIMARY KEY NOT NULL,payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE findings(finding_id TEXT PRIMARY KEY NOT NULL,created_at INTEGER NOT NULL,scope TEXT NOT NULL,status TEXT NOT NULL,notified INTEGER NOT NULL DEFAULT 0,payload TEXT NOT NULL)")
        db.execSQL("CREATE INDEX findings_time ON findings(created_at)")
        db.execSQL("CREATE TABLE observations(id INTEGER PRIMARY KEY,created_at INTEGER NOT NULL,payload TEXT NOT NULL)")
        db.execSQL("CREATE INDEX observations_time ON observations(created_at)")
        db.execSQL("CREATE TABLE live_connections(connection_id TEXT PRIMARY KEY NOT NULL,created_at INTEGER NOT NULL,payload TEXT NOT NULL)")
        db.execSQL("CREATE INDEX live_connections_time ON live_connections(created_at)")
    }

    fun settings(): GuardianSettings {
        val values = mutableMapOf<String, String?>()
        // Every stored row goes into a map, and keys that are absent fall back to the defaults
        // below.
        readableDatabase.query("app_settings", arrayOf("key", "value"), null, null, null, null, null)
            .use { while (it.moveToNext()) values[it.getString(0)] = it.getString(1) }
        // Booleans count as true only on the exact string "true". recordHistory is the exception
        // and stays true unless it is stored as "false". Numbers outside the allowed sets revert,
        // so a retention of "45" becomes 30 and an alert_interval of "5" becomes 15.
        return GuardianSettings(
            onboarded = values["onboarded"] == "true",
            theme = RetentionPolicy.theme(values["theme"] ?: "system"),
            retentionDays = RetentionPolicy.validate(values["retention"]?.toIntOrNull() ?: 30),
            recordHistory = values["history"] != "false",
            alertsEnabled = values["alerts"] == "true",
            alertIntervalMinutes = values["alert_interval"]?.toIntOrNull()?.takeIf { it in listOf(1,15,60) } ?: 15,
            alertThreshold = values["alert_threshold"]?.toIntOrNull()?.takeIf { it in listOf(1,3,5) } ?: 1,
            autoUpdateChecks = values["auto_updates"] == "true",
            recoveryVerified = values["recovery_confirmed"] == "true" && values["recovery_tile_present"] == "true"
        )
    }

    fun set(key: String, value: String) {
        // require throws IllegalArgumentException before anything is written.
        require(key != "navigation_details" || value in listOf("basic", "detailed"))
        // This key needs only a parsable Long, and it is stored without the key whitelist below.
        if (key == "activity_history_imported_until") {
            require(value.toLongOrNull() != null)
            writableDatabase.insertWithOnConflict("app_settings", null, ContentValues().apply {
                put("key", key); put("value", value)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            return
        }
        if (key == "activity_history_mode") require(value in listOf("automatic", "manual"))
        if (key == "activity_history_shortcut") require(value in listOf("shake", "key", "screen", "none"))
        // These three keys pass only after the value checks above.
        if (key in listOf("activity_history_mode", "activity_history_shortcut", "navigation_details")) {
            writableDatabase.insertWithOnConflict("app_settings", null, ContentValues().apply {
                put("key", key); put("value", value)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            return
        }
        // Any other key must be in this list, otherwise the call throws. Values for these keys are
        // stored unchecked.
        require(key in listOf("activity_history_start","onboarded", "theme", "retention", "history",
            "alerts", "alert_interval", "alert_threshold", "last_alert", "auto_updates", "last_update_check",
            "available_update", "update_notified", "recovery_confirmed", "recovery_tile_present", "protection_policy"))
        writableDatabase.insertWithOnConflict("app_settings", null, ContentValues().apply {
            put("key", key); put("value", value)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        // Turning history off also resets the start marker to "0" and the mode to "manual". This
        // happens through recursive set calls, each one a separate write.
        if (key == "history" && value == "false") {
            set("activity_history_start", "0"); set("activity_history_mode", "manual")
        }
    }

    fun cleanUp(now: Long, days: Int): Int {
        // Example: now = 1,000,000,000,000 with days = 7 gives 1,000,000,000,000 - 604,800,000.
        val cutoff = RetentionPolicy.cutoff(now, days).toString()
        // The result is the total of rows deleted across the tables. Rows stamped exactly at the
        // cutoff are kept.
        return listOf("local_events","findings","observations","live_connections")
            .sumOf { writableDatabase.delete(it, "created_at < ?", arrayOf(cutoff)) }
    }

    /**
     * Returns 0 when the row is missing or its value is not numeric.
     */
    fun lastAlert(): Long = readableDatabase.rawQuery(
        "SELECT value FROM app_settings WHERE key='last_alert'", null).use {
        if (it.moveToFirst()) it.getString(0).toLongOrNull() ?: 0 else 0 }

    fun value(key: String): String? = readableDatabase.rawQuery(
        "SELECT value FROM app_settings WHERE key=?", arrayOf(key)).use {
        if (it.moveToFirst()) it.getString(0) else null }

    fun clearHistory() {
        set("activity_history_start", "0"); set("activity_history_mode", "manual")
        listOf("local_events", "findings", "observations", "live_connections").forEach { writableDatabase.delete(it, null, null) }
    }

    /**
     * All the steps share writableDatabase, so the writes from clearHistory join this transaction
     * and roll back together if a step throws. The markers clearHistory writes are then removed by
     * the app_settings delete.
     */
    fun reset() = writableDatabase.run {
        beginTransaction()
        try {
            clearHistory()
            delete("domain_rules", null, null)
            delete("app_settings", null, null)
            setTransactionSuccessful()
        } finally { endTransaction() }
    }

    /**
     * Adds up the row counts of the four record tables. domain_rules and app_settings are left
     * out.
     */
    fun eventCount(): Long = listOf("local_events", "findings", "observations", "live_connections").sumOf {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $it", null).use { c -> c.moveToFirst(); c.getLong(0) }
    }
}

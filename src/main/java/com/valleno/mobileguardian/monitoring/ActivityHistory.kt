package com.valleno.mobileguardian.monitoring

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import com.valleno.mobileguardian.data.database.GuardianDatabase

/**
 * App openings are kept in local_events (kind "app_opened", summary = package name), so history
 * retention, clearing, reset and the 10,000-row trim apply to them. Call off the main thread.
 */
class ActivityHistory(private val context: Context, private val database: GuardianDatabase) {
    data class Entry(val time: Long, val app: String)

    // 0 means no recording session.
    fun started(): Long = database.value("activity_history_start")?.toLongOrNull() ?: 0L

    fun start(now: Long = System.currentTimeMillis()) {
        // Openings from before the session are not imported.
        database.set("activity_history_imported_until", now.toString())
        database.set("activity_history_mode", "automatic")
        database.set("activity_history_start", now.toString())
    }

    fun stop() {
        // Openings up to the stop are brought in before the session ends.
        onGuardianOpen()
        database.set("activity_history_start", "0")
        database.set("activity_history_mode", "manual")
    }

    /**
     * Imports the openings Android reported since the last import. Without usage access nothing
     * is read and the import point stays, so the gap is filled once access is granted.
     */
    fun onGuardianOpen() {
        val start = started()
        if (start == 0L || !UsageReview(context).hasAccess()) return
        val from = maxOf(start, database.value("activity_history_imported_until")?.toLongOrNull() ?: 0L)
        val now = System.currentTimeMillis()
        if (now <= from) return
        val events = context.getSystemService(UsageStatsManager::class.java).queryEvents(from, now)
        val event = UsageEvents.Event()
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            var previous: String? = null
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                // Further resumes inside the same app are not new openings.
                if (event.eventType != UsageEvents.Event.ACTIVITY_RESUMED || event.packageName == previous) continue
                previous = event.packageName
                database.reviews.event("app_opened", event.packageName, event.timeStamp)
            }
            database.set("activity_history_imported_until", now.toString())
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // Newest first.
    fun entries(limit: Int = 1_000): List<Entry> = database.readableDatabase.rawQuery(
        "SELECT created_at,summary FROM local_events WHERE kind=? ORDER BY created_at DESC,id DESC LIMIT ?",
        arrayOf("app_opened", limit.toString())
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(Entry(cursor.getLong(0), cursor.getString(1))) } }
}

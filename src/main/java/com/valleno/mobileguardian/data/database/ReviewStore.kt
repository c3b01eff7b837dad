/*
 * Persists the app's monitoring history in SQLite through GuardianDatabase and reads it back as
 * display strings or model objects: live connection metadata, domain rules, findings with a review
 * state, local events, and DNS or imported-PCAP observations. Most rows keep a JSON payload string
 * that is built on write and parsed again on read. Every write path except replaceRules, review
 * and the notification updates returns early when the helper's settings have recordHistory off.
 * Bulk writes run in one transaction, and their tables are cut back to the newest 10,000 rows by
 * trim. Findings keep status and notified in their own columns, so alerting and review can change
 * without touching the payload.
 */
package com.valleno.mobileguardian.data.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.valleno.mobileguardian.monitoring.LiveConnection
import com.valleno.mobileguardian.network.CaptureReview
import com.valleno.mobileguardian.network.DomainRule
import com.valleno.mobileguardian.network.Finding
import com.valleno.mobileguardian.network.PacketObservation
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class ReviewStore(private val helper: GuardianDatabase) {
    /**
     * A getter, so every use reads helper.writableDatabase again instead of holding its own
     * reference.
     */
    private val database get() = helper.writableDatabase

    fun saveLiveConnections(connections: List<LiveConnection>, observedAt: Long) {
        if (!helper.settings().recordHistory) return
        database.beginTransaction()
        try {
            // Only the tail of the list is stored: 2,500 connections drop the first 500.
            // CONFLICT_REPLACE means an insert that breaks a table constraint replaces the
            // clashing row instead of aborting the transaction.
            connections.takeLast(2000).forEach { connection ->
                val payload = JSONObject()
                    .put("first", connection.first)
                    .put("last", connection.last)
                    .put("local", connection.local)
                    .put("local_port", connection.localPort)
                    .put("remote", connection.remote)
                    .put("remote_port", connection.remotePort)
                    .put("protocol", connection.protocol)
                    .put("app", connection.app)
                    .put("sent", connection.sent)
                    .put("received", connection.received)
                    .put("packets", connection.packets)
                database.insertWithOnConflict("live_connections", null, ContentValues().apply {
                    put("connection_id", connection.id)
                    put("created_at", observedAt)
                    put("payload", payload.toString())
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // Trimming runs inside the same transaction as the inserts, so a commit never leaves
            // more than 10,000 rows from this path. Every row here shares observedAt, so ties are
            // broken by rowid.
            trim("live_connections", "created_at", 10_000)
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
    }

    /**
     * Returns the newest 100 rows as text. A payload missing any key makes getLong or getString
     * throw JSONException, which ends the whole read.
     */
    fun liveConnections(): List<String> =
        database.rawQuery("SELECT payload FROM live_connections ORDER BY created_at DESC LIMIT 100", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val value = JSONObject(cursor.getString(0))
                    add("Local VPN metadata · ${Date(value.getLong("first"))} to ${Date(value.getLong("last"))}\n${value.getString("local")}:${value.getInt("local_port")} ↔ ${value.getString("remote")}:${value.getInt("remote_port")} ${value.getString("protocol")}\n${value.getString("app")}\nSent ${value.getLong("sent")} IP bytes; received ${value.getLong("received")} IP bytes; ${value.getLong("packets")} packets. This is not proof of delivered application data or a leak.")
                }
            }
        }

    /**
     * Rows are sorted by the domain column, and every payload key must be present or getString
     * throws.
     */
    fun rules(): List<DomainRule> = database.rawQuery("SELECT payload FROM domain_rules ORDER BY domain", null).use { cursor ->
        buildList { while (cursor.moveToNext()) { val item = JSONObject(cursor.getString(0)); add(DomainRule(item.getString("domain"), item.getString("category"), item.getString("source"), item.getString("confidence"), item.getString("updated"), item.getString("version"), item.getString("license"), item.getString("notes"))) } }
    }

    fun replaceRules(rules: List<DomainRule>) {
        // More than 10,000 rules throws IllegalArgumentException before the table is touched.
        require(rules.size <= 10_000)
        database.beginTransaction()
        try {
            // Everything is deleted and then reinserted inside one transaction. If an insert
            // throws, endTransaction runs without setTransactionSuccessful, so the previous rule
            // set survives.
            database.delete("domain_rules", null, null)
            rules.forEach { rule ->
                val payload = JSONObject().put("domain", rule.domain).put("category", rule.category).put("source", rule.source).put("confidence", rule.confidence).put("updated", rule.updated).put("version", rule.version).put("license", rule.license).put("notes", rule.notes)
                check(database.insertOrThrow("domain_rules", null, ContentValues().apply {
                    put("domain", rule.domain); put("payload", payload.toString())
                }) != -1L)
            }
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
    }

    fun saveFindings(findings: List<Finding>, resolveAudit: Boolean = false) {
        if (!helper.settings().recordHistory) return
        database.beginTransaction()
        try {
            // Only the first 1,000 findings of a batch are processed.
            findings.take(1_000).forEach { finding ->
                val payload = findingJson(finding)
                val existing = database.rawQuery("SELECT payload,status FROM findings WHERE finding_id=?", arrayOf(finding.id)).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else null }
                // True only when a stored row exists, is not resolved, and its stored evidence
                // equals the incoming evidence. A missing row gives null comparisons and therefore
                // false.
                val sameObservation = existing?.second != "resolved" && existing?.first?.let { JSONObject(it).getString("evidence") == finding.evidence } == true
                // Example: a stored row that is dismissed with the same evidence stays dismissed.
                // If the evidence changed, or the row was resolved, the status becomes "new".
                val preservedReview = if (sameObservation && existing?.second in setOf("reviewed","dismissed")) existing?.second else "new"
                // A first sighting always gets status "new" and notified 0, because
                // sameObservation is false when there is no row.
                if (existing == null) {
                    database.insertOrThrow("findings", null, ContentValues().apply {
                        put("finding_id", finding.id); put("created_at", finding.time); put("scope", finding.scope)
                        put("status", preservedReview); put("notified", 0); put("payload", payload.toString())
                    })
                } else {
                    // A reappearing observation is new information.  Preserve
                    // review state only while the persisted observation is
                    // unchanged; otherwise reset it and allow a new alert.
                    database.update("findings", ContentValues().apply {
                        put("status", preservedReview)
                        // Changed evidence clears notified, so pendingCount counts the finding
                        // again and another alert can fire.
                        if (!sameObservation) { put("created_at", finding.time); put("notified", 0); put("payload", payload.toString()) }
                    }, "finding_id=?", arrayOf(finding.id))
                }
            }
            // Audit findings that are missing from this batch are treated as gone. With no audit
            // ids at all, every audit row is marked resolved.
            if (resolveAudit) {
                val ids = findings.filter { it.scope == "audit" }.map { it.id }
                if (ids.isEmpty()) database.execSQL("UPDATE findings SET status='resolved' WHERE scope='audit'")
                else database.execSQL("UPDATE findings SET status='resolved' WHERE scope='audit' AND finding_id NOT IN (${ids.joinToString(",") { "?" }})", ids.toTypedArray())
            }
            // Resolved rows are not deleted here. Only the 10,000-row cap removes old findings.
            trim("findings", "created_at", 10_000)
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
    }

    /**
     * The limit is clamped, so 0 becomes 1 and 5,000 becomes 1,000. Status comes from the column,
     * not the payload.
     */
    fun findings(limit: Int = 100): List<Finding> = database.rawQuery(
        "SELECT payload,status FROM findings ORDER BY created_at DESC LIMIT ?",
        arrayOf(limit.coerceIn(1, 1_000).toString())
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                val value = JSONObject(cursor.getString(0))
                add(Finding(value.getString("id"), value.getString("category"), value.getString("severity"), value.getString("evidence"), value.getString("explanation"), value.getString("confidence"), value.getString("action"), value.getLong("time"), cursor.getString(1), value.getString("scope")))
            }
        }
    }

    fun review(id: String, status: String) {
        // Only the two manual states are allowed. "new" and "resolved" are set by saveFindings.
        require(status in setOf("reviewed","dismissed"))
        database.update("findings", ContentValues().apply { put("status", status) }, "finding_id=?", arrayOf(id))
    }
    /**
     * Counts new findings that have not been alerted yet. markNotified then flags those same rows
     * after an alert.
     */
    fun pendingCount(): Int = database.rawQuery("SELECT COUNT(*) FROM findings WHERE status='new' AND notified=0", null).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }
    fun markNotified() { database.execSQL("UPDATE findings SET notified=1 WHERE status='new' AND notified=0") }
    /**
     * Every finding still marked new becomes dismissed, whether or not it was notified.
     */
    fun dismissCurrent() { database.execSQL("UPDATE findings SET status='dismissed' WHERE status='new'") }

    /**
     * There is no transaction of its own. When saveCapture calls this, the insert and trim join
     * that caller's transaction.
     */
    fun event(kind: String, summary: String, time: Long = System.currentTimeMillis()) {
        if (!helper.settings().recordHistory) return
        // Rejects kinds over 80 characters and summaries over 4,096 characters with
        // IllegalArgumentException.
        require(kind.length <= 80 && summary.length <= 4_096)
        database.insertOrThrow("local_events", null, ContentValues().apply {
            put("created_at", time); put("kind", kind); put("summary", summary)
        })
        trim("local_events", "created_at", 10_000)
    }

    /**
     * The limit is clamped to 1 through 100. Events with the same created_at fall back to id
     * order, newest first.
     */
    fun history(limit: Int = 100): List<String> = database.rawQuery(
        "SELECT created_at,kind,summary FROM local_events ORDER BY created_at DESC,id DESC LIMIT ?",
        arrayOf(limit.coerceIn(1, 100).toString())
    ).use { cursor ->
        buildList { while (cursor.moveToNext()) add("${Date(cursor.getLong(0))}\n${cursor.getString(1)}\n${cursor.getString(2)}") }
    }

    fun saveCapture(capture: CaptureReview, importedAt: Long) {
        if (!helper.settings().recordHistory) return
        database.beginTransaction()
        try {
            // Every packet in the capture is stored with no per-call cap, unlike saveLiveDns. All
            // rows share importedAt, so trim keeps the later rowids when there are too many.
            capture.packets.forEach { packet ->
                val payload = JSONObject().put("mode", "Imported PCAP").put("captured_at", packet.time).put("source", packet.source).put("destination", packet.destination).put("destination_port", packet.port).put("protocol", packet.protocol).put("ip_bytes", packet.bytes)
                    .put("questions", JSONArray(packet.dns.flatMap { it.questions }.map { "${it.name} (type ${it.type})" }))
                    .put("answers", JSONArray(packet.dns.flatMap { it.answers }.map { "${it.name}: ${it.value} (type ${it.type}, TTL ${it.ttl})" }))
                database.insertOrThrow("observations", null, ContentValues().apply {
                    put("created_at", importedAt); put("payload", payload.toString())
                })
            }
            trim("observations", "created_at", 10_000)
            // Logging inside the transaction means the event row commits or rolls back together
            // with the observations.
            event("capture_import", "Imported PCAP: ${capture.frames} frames, ${capture.packets.size} supported IP packets, ${capture.skipped} skipped. This is imported evidence, not live capture.", importedAt)
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
    }

    fun saveLiveDns(packets: List<PacketObservation>, observedAt: Long) {
        if (!helper.settings().recordHistory) return
        database.beginTransaction()
        try {
            // Only the last 1,000 packets are stored. The payload shape matches saveCapture, so
            // observations() can read both kinds.
            packets.takeLast(1_000).forEach { packet ->
                val payload = JSONObject().put("mode", "Local VPN DNS").put("captured_at", packet.time).put("source", packet.source).put("destination", packet.destination).put("destination_port", packet.port).put("protocol", packet.protocol).put("ip_bytes", packet.bytes)
                    .put("questions", JSONArray(packet.dns.flatMap { it.questions }.map { "${it.name} (type ${it.type})" }))
                    .put("answers", JSONArray(packet.dns.flatMap { it.answers }.map { "${it.name}: ${it.value} (type ${it.type}, TTL ${it.ttl})" }))
                database.insertOrThrow("observations", null, ContentValues().apply { put("created_at", observedAt); put("payload", payload.toString()) })
            }
            trim("observations", "created_at", 10_000)
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
    }

    /**
     * optString falls back to "Imported PCAP" for payloads that have no mode key.
     */
    fun observations(): List<String> = database.rawQuery("SELECT payload FROM observations ORDER BY created_at DESC,id DESC LIMIT 100", null).use { cursor ->
        buildList { while (cursor.moveToNext()) { val value = JSONObject(cursor.getString(0)); add("${value.optString("mode","Imported PCAP")} · ${Date(value.getLong("captured_at"))}\n${value.getString("source")} → ${value.getString("destination")}:${value.getInt("destination_port")} ${value.getString("protocol")} · ${value.getInt("ip_bytes")} IP bytes\nQuestions: ${value.getJSONArray("questions")}\nAnswers: ${value.getJSONArray("answers")}") } }
    }

    private fun trim(table: String, column: String, limit: Int) {
        // Table and column names are put straight into the SQL text below, so only these fixed
        // names are accepted.
        require(table in setOf("local_events","findings","observations","live_connections") && column == "created_at")
        // Keeps the newest limit rows by column, with rowid breaking ties. For example, 10,003
        // rows lose their 3 oldest.
        database.execSQL("DELETE FROM $table WHERE rowid NOT IN (SELECT rowid FROM $table ORDER BY $column DESC,rowid DESC LIMIT $limit)")
    }
    /**
     * These keys must match the ones findings() and saveFindings read back, including "evidence".
     */
    private fun findingJson(finding: Finding) = JSONObject().put("id", finding.id).put("category", finding.category).put("severity", finding.severity).put("evidence", finding.evidence).put("explanation", finding.explanation).put("confidence", finding.confidence).put("action", finding.action).put("time", finding.time).put("scope", finding.scope)
}

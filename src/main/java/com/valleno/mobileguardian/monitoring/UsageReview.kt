/*
 * Reads Android network usage statistics for Wi-Fi and mobile over the last 1, 7 or 30 days,
 * giving device totals and per-UID byte counts. query checks usage access through hasAccess first.
 * For each transport it then takes a device summary, sums summary buckets by UID, labels each UID
 * with its package names and sorts the rows by received plus sent bytes. A failure on one
 * transport gives an entry with null totals and a note rather than failing the whole snapshot.
 */
package com.valleno.mobileguardian.monitoring

import android.app.AppOpsManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Process

class UsageReview(private val context: Context) {
    fun hasAccess(): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return false
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED
    }
    fun query(days: Int): UsageSnapshot {
        // Any other day count throws IllegalArgumentException.
        require(days in listOf(1, 7, 30))
        if (!hasAccess()) error("Usage access is required. Grant it in Android Settings and retry.")
        // For 7 days, start is 604,800,000 ms before end; the Long literal keeps the
        // multiplication in Long.
        val end = System.currentTimeMillis(); val start = end - days * 86_400_000L
        val manager = context.getSystemService(NetworkStatsManager::class.java) ?: error("Android usage statistics are unavailable")
        val transports = listOf("Wi-Fi" to ConnectivityManager.TYPE_WIFI, "Mobile" to ConnectivityManager.TYPE_MOBILE).map { (name, type) ->
            try {
                val total = manager.querySummaryForDevice(type, null, start, end)
                val rows = mutableMapOf<Int, Pair<Long, Long>>()
                manager.querySummary(type, null, start, end).use { stats ->
                    val bucket = NetworkStats.Bucket()
                    while (stats.hasNextBucket()) {
                        stats.getNextBucket(bucket)
                        val old = rows[bucket.uid] ?: (0L to 0L)
                        // One UID can appear in several buckets, so bytes accumulate; an addExact
                        // overflow throws ArithmeticException, which the RuntimeException handler
                        // below reports as unavailable.
                        rows[bucket.uid] = Math.addExact(old.first, bucket.rxBytes) to Math.addExact(old.second, bucket.txBytes)
                    }
                }
                TransportUsage(
                    name, total.rxBytes, total.txBytes,
                    rows.map { (uid, bytes) ->
                        val packageName = context.packageManager.getPackagesForUid(uid)?.joinToString(", ") ?: "UID $uid (app identity unavailable)"
                        UsageRow(uid, packageName, bytes.first, bytes.second)
                    }.sortedByDescending { it.received + it.sent },
                    "Android-reported aggregate usage; updates can be delayed and UID identity can be shared or unavailable."
                )
            } catch (e: SecurityException) {
                // This handler comes before the RuntimeException one because SecurityException is
                // a subclass of RuntimeException.
                TransportUsage(name, null, null, emptyList(), "Restricted by Android or usage access was revoked. No zero-usage result is inferred.")
            } catch (e: RuntimeException) {
                TransportUsage(name, null, null, emptyList(), "Unavailable on this device. No zero-usage result is inferred.")
            }
        }
        return UsageSnapshot(start, end, transports)
    }
}

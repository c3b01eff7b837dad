// Stands in for Android's network statistics service ("netstats"), which the Robolectric host does
// not publish, so NetworkStatsManager is unavailable there. Traffic recorded here (transport, uid,
// time, bytes) is what NetworkStatsManager then reports to UsageReview: the device total and the
// per-uid summaries of the recorded traffic inside the asked time range.
// Registered only by the tests, never by the app's code.
package com.valleno.mobileguardian.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkStats
import android.net.NetworkTemplate
import android.os.SystemClock
import org.robolectric.shadows.ShadowServiceManager

object NetworkStatsStandIn {
    private class Usage(val match: Int, val uid: Int, val time: Long, val received: Long, val sent: Long)

    private val recorded = mutableListOf<Usage>()

    /** Publishes the service; call before the app first asks for NetworkStatsManager. */
    fun register() {
        synchronized(recorded) { recorded.clear() }
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService::class.java, Service)
    }

    /** transport is ConnectivityManager.TYPE_WIFI or TYPE_MOBILE; time is epoch milliseconds. */
    fun record(transport: Int, uid: Int, time: Long, received: Long, sent: Long) {
        val match = if (transport == ConnectivityManager.TYPE_WIFI) NetworkTemplate.MATCH_WIFI else NetworkTemplate.MATCH_MOBILE
        synchronized(recorded) { recorded += Usage(match, uid, time, received, sent) }
    }

    // One entry per uid, or one device-wide entry; a transport without traffic reports zero bytes.
    private fun summary(template: NetworkTemplate, start: Long, end: Long, perUid: Boolean): NetworkStats {
        val inRange = synchronized(recorded) { recorded.filter { it.match == template.matchRule && it.time in start..end } }
        val groups = if (perUid) inRange.groupBy { it.uid } else mapOf(NetworkStats.UID_ALL to inRange)
        val stats = NetworkStats(SystemClock.elapsedRealtime(), groups.size)
        groups.forEach { (uid, usage) ->
            stats.insertEntry(
                NetworkStats.IFACE_ALL, uid, NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
                usage.sumOf { it.received }, 0, usage.sumOf { it.sent }, 0, 0
            )
        }
        return stats
    }

    private object Service : INetworkStatsService.Default() {
        override fun openSessionForUsageStats(flags: Int, callingPackage: String?): INetworkStatsSession =
            object : INetworkStatsSession.Default() {
                override fun getDeviceSummaryForNetwork(template: NetworkTemplate, start: Long, end: Long) =
                    summary(template, start, end, false)

                override fun getSummaryForAllUid(template: NetworkTemplate, start: Long, end: Long, includeTags: Boolean) =
                    summary(template, start, end, true)
            }
    }
}

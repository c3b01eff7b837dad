/*
 * Exercises the monitoring features through MainActivity's start menu and the services and stores
 * behind it. Counter monitoring is driven by setting ShadowTrafficStats totals and advancing the
 * main looper, then read back from app.counterSnapshot and the saved review history. A monitor
 * claim held by one monitor must keep another from starting. Usage totals are fed from recorded
 * buckets with usage-stats access granted, and the dialog text is compared with Formatter output.
 * Alert tests check that a finding batch raises one notification and pin the AlertPolicy gate on
 * setting, permission, threshold and interval.
 */
package com.valleno.mobileguardian

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Process
import android.text.format.Formatter
import com.valleno.mobileguardian.host.NetworkStatsStandIn
import com.valleno.mobileguardian.monitoring.CounterMonitorService
import com.valleno.mobileguardian.monitoring.LocalAlerts
import com.valleno.mobileguardian.monitoring.VpnSnapshot
import com.valleno.mobileguardian.network.AlertPolicy
import com.valleno.mobileguardian.network.Finding
import com.valleno.mobileguardian.ui.navigation.Destination
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats

@RunWith(RobolectricTestRunner::class)
class MonitoringCountersTest {
    @Before
    fun owner() {
        agreedWithoutLock()
        app.ownerUnlocked = true
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun countersFromStartMenuCountHostTrafficAndSaveSummary() {
        val activity = open(Destination.START)
        // Item 0 of the start-options list starts limited counter monitoring, and confirming
        // queues the service start that the next lines pick up.
        startMenu(activity, 0)
        confirm()
        ShadowTrafficStats.setTotalRxBytes(1_000); ShadowTrafficStats.setTotalTxBytes(500)
        // Builds the service from the intent the activity actually sent, so its action and extras
        // match a real launch; the totals set just before become its baseline.
        val service = Robolectric.buildService(CounterMonitorService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        ShadowTrafficStats.setTotalRxBytes(5_000); ShadowTrafficStats.setTotalTxBytes(800)
        // Worked numbers: going from 1,000 received and 500 sent to 5,000 and 800 adds 4,000
        // received and 300 sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A counter that drops (e.g. after a network reset) is a new baseline, not traffic.
        ShadowTrafficStats.setTotalRxBytes(100)
        // Received falls from 5,000 to 100, which adds no bytes and counts one reset, giving
        // 4000/300/1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        with(app.counterSnapshot) {
            assertTrue(running)
            assertEquals("4000/300/1", "$received/$sent/$resets")
        }

        startMenu(activity, 0) // now "Stop limited monitoring"
        assertEquals(CounterMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Robolectric only records the stop request, so the controller is destroyed here to run
        // the service's teardown before the snapshot and history are checked.
        service.destroy()
        settle()
        assertFalse(app.counterSnapshot.running)
        assertTrue(app.database.reviews.history().single().contains("received 4000 bytes, sent 300 bytes, 1 counter resets"))
        // The claim was released, so another monitor may start.
        assertTrue(app.claimMonitor("test"))
    }

    @Test
    fun countersAreRefusedWhileVpnCaptureRuns() {
        // What GuardianVpnService holds while capture runs.
        assertTrue(app.claimMonitor("vpn"))
        // Both the held claim and a running VPN snapshot are set, so the screen and the service
        // each have grounds to refuse.
        app.vpnSnapshot = VpnSnapshot(running = true, started = 1)
        val activity = open(Destination.START)
        startMenu(activity, 0)
        confirm()
        // The screen refuses on its own: it queues no service start and shows the reason instead.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(activity.texts().any { it.startsWith("Stop VPN capture before starting") })

        // A start that reaches the service anyway is refused by the claim, and saves nothing.
        Robolectric.buildService(CounterMonitorService::class.java, Intent().setAction("start"))
            .create().startCommand(0, 1).destroy()
        settle()
        assertFalse(app.counterSnapshot.running)
        // The refusal inside the service leaves a stopped snapshot whose note gives the reason,
        // and no summary reaches history.
        assertTrue(app.counterSnapshot.note.startsWith("Not started"))
        assertTrue(app.database.reviews.history().isEmpty())
    }

    @Test
    fun usageTotalsFromStartMenu() {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // The buckets recorded below are what the app's usage query returns in this test, and all
        // three belong to UID 10999.
        NetworkStatsStandIn.register()
        val now = System.currentTimeMillis()
        NetworkStatsStandIn.record(ConnectivityManager.TYPE_WIFI, 10_999, now - 3_600_000, 4_000, 1_000)
        NetworkStatsStandIn.record(ConnectivityManager.TYPE_WIFI, 10_999, now - 60_000, 1_000, 0)
        // Two days old: outside the default 24-hour range.
        NetworkStatsStandIn.record(ConnectivityManager.TYPE_MOBILE, 10_999, now - 2 * 86_400_000L, 9_000, 9_000)
        val activity = open(Destination.START)
        startMenu(activity, 1)
        settle()
        val results = shadowOf(dialog()).message.toString()
        fun size(bytes: Long) = Formatter.formatFileSize(app, bytes)
        assertTrue(results, results.contains("Wi-Fi: Android-reported aggregate usage"))
        // Worked numbers: the two Wi-Fi buckets add to 4,000 + 1,000 = 5,000 received and 1,000 +
        // 0 = 1,000 sent, shown for the network and again for UID 10999, which no installed
        // package can name.
        assertTrue(results, results.contains("Received ${size(5_000)}; sent ${size(1_000)}\nUID 10999 (app identity unavailable): received ${size(5_000)}"))
        // Zero both ways is what the two-day-old mobile bucket should leave once it falls outside
        // the range.
        assertTrue(results, results.contains("Received ${size(0)}; sent ${size(0)}"))
    }

    @Test
    fun deviceChecksFindingRaisesOneAlertThatOpensAlerts() {
        // Alerts are turned on through the stored setting, and notification permission comes from
        // the setup.
        app.database.set("alerts", "true")
        val activity = open(Destination.AUDIT)
        click(activity, "Run device checks")
        settle()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        assertTrue(notifications[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("new finding"))
        // Tapping the notification opens MainActivity through the same destination extra that
        // open() uses, here set to the alerts screen.
        assertEquals("ALERTS", shadowOf(notifications[0].contentIntent).savedIntent.getStringExtra("destination"))
        // Findings covered by the alert are no longer pending.
        assertEquals(0, app.database.reviews.pendingCount())

        // Within the interval a new finding waits; it stays pending for a later alert.
        app.database.reviews.saveFindings(listOf(Finding("later", "c", "low", "e", "x", "low", "a", System.currentTimeMillis())))
        // Calling delivery right after the first alert puts it inside the minimum interval.
        LocalAlerts.deliver(app, app.database)
        assertEquals(1, app.database.reviews.pendingCount())
    }

    @Test
    fun alertPolicyRules() {
        val now = 100_000_000L
        val interval = 15 * 60_000L
        // Never alerted before, or the interval has fully passed: allowed.
        assertTrue(AlertPolicy.allowed(true, true, 1, 1, now, 0, interval))
        // Exactly one interval since the last alert is enough, and 3 pending meets a threshold of
        // 3.
        assertTrue(AlertPolicy.allowed(true, true, 3, 3, now, now - interval, interval))
        // Alerts off, no permission, below the threshold, or inside the interval: refused.
        assertFalse(AlertPolicy.allowed(false, true, 5, 1, now, 0, interval))
        assertFalse(AlertPolicy.allowed(true, false, 5, 1, now, 0, interval))
        assertFalse(AlertPolicy.allowed(true, true, 2, 3, now, 0, interval))
        // One millisecond short of the interval is refused, so the boundary counts as passed only
        // once the full interval has elapsed.
        assertFalse(AlertPolicy.allowed(true, true, 5, 1, now, now - interval + 1, interval))
    }

    /**
     * Opens MainActivity on the given destination, passed by enum name, and lets pending work
     * settle before returning it.
     */
    private fun open(destination: Destination): Activity = Robolectric.buildActivity(
        MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("destination", destination.name)
    ).setup().get().also { settle() }

    /**
     * Opens the start-options list and taps the row at the given index: these tests use 0 for
     * counter monitoring and 1 for usage totals.
     */
    private fun startMenu(activity: Activity, item: Int) {
        click(activity, "Other start options")
        shadowOf(dialog()).clickOnItem(item)
        idle()
    }
}

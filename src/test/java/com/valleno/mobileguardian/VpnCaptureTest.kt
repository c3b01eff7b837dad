/*
 * Runs the local VPN capture through Robolectric: starting from the start page with consent and
 * sending DNS packets into the shadowed tunnel. The tests check counters, live DNS lines,
 * findings, notifications, the stop reason saved in capture_status, and the monitor claim. Service
 * start intents are taken from the shadow application and fed to GuardianVpnService by hand, and
 * waitFor polls the main looper while the capture works on other threads. Each test ends by
 * claiming the monitor, which succeeds only if the capture let go of it.
 */
package com.valleno.mobileguardian

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Button
import com.valleno.mobileguardian.host.ShadowVpnServiceBuilder
import com.valleno.mobileguardian.monitoring.GuardianVpnService
import com.valleno.mobileguardian.network.DomainProtectionPolicy
import com.valleno.mobileguardian.network.DomainRule
import com.valleno.mobileguardian.network.ProtectionStorage
import com.valleno.mobileguardian.ui.navigation.Destination
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class VpnCaptureTest {
    @Before
    fun owner() {
        agreedWithoutLock()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Cleared so the null check in the refusal test shows that no tunnel was built during that
        // test.
        ShadowVpnServiceBuilder.tunnel = null
    }

    @Test
    fun captureFromStartPageRecordsBlocksAndStops() {
        app.database.set("alerts", "true")
        // blocked.example is blocked locally, while tracker.example, below, is only a list rule;
        // one query should be dropped and the other should become a finding.
        app.database.set("protection_policy", ProtectionStorage.encode(DomainProtectionPolicy(true, setOf("blocked.example"))))
        app.database.reviews.replaceRules(listOf(DomainRule("tracker.example", "analytics", "test list", "high", "2024-01-01", "1", "CC0", "")))
        val (activity, service) = startFromStartPage()
        val tunnel = ShadowVpnServiceBuilder.tunnel!!
        tunnel.send(dnsQuery("www.tracker.example"))
        tunnel.send(dnsQuery("ads.blocked.example"))
        // dnsQuestions counts both queries, and the blocked count covers only the policy match.
        waitFor { app.vpnSnapshot.dnsQuestions == 2L }
        assertEquals(1L, app.vpnSnapshot.blockedDnsQueries)
        assertTrue(app.liveDns.any { "ads.blocked.example" in it && "Dropped" in it })
        // While the capture runs, the list match is held in memory with scope live_dns.
        assertEquals("live_dns", app.ephemeralFindings.single().scope)

        click(activity, "Monitor")
        assertTrue(activity.texts().any { "2 visible DNS questions" in it })
        click(activity, "Results")
        assertTrue(shadowOf(dialog()).message.contains("Local-rule DNS queries blocked: 1"))

        dialog().dismiss()
        // Stop asks for confirmation. The resulting service intent is then delivered by hand with
        // start id 2, since the shadow application only records started services.
        click(activity, "Stop")
        confirm()
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        waitFor { !app.vpnSnapshot.running }
        // Drains io so the stop's writes are done before they are read.
        app.io.submit {}.get()
        assertEquals("Stopped by request.", app.getSharedPreferences("capture_status", 0).getString("last_stop", null))
        // After the stop, the single stored finding is the tracker.example match.
        assertTrue(app.database.reviews.findings().single().evidence.startsWith("Local VPN DNS question: www.tracker.example"))
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { "1 new finding" in it.extras?.getCharSequence(Notification.EXTRA_TITLE).toString() })
        assertTrue(app.claimMonitor("test"))
    }

    @Test
    fun refusedWhileCountersRunAndEndedByAnUnsupportedPacket() {
        val start = Intent(app, GuardianVpnService::class.java).setAction("start")
        // Holding the monitor under "counters" makes the VPN start refuse.
        assertTrue(app.claimMonitor("counters"))
        Robolectric.buildService(GuardianVpnService::class.java, start).create().startCommand(0, 1)
        assertTrue(app.vpnSnapshot.note.startsWith("Not started: another monitoring session"))
        assertEquals(null, ShadowVpnServiceBuilder.tunnel)
        app.releaseMonitor("counters")

        Robolectric.buildService(GuardianVpnService::class.java, start).create().startCommand(0, 1)
        waitFor { app.vpnSnapshot.running }
        // An ICMP echo: TCP and UDP are the only forwarded protocols.
        ShadowVpnServiceBuilder.tunnel!!.send(ipv4(1, ByteArray(8)))
        // The capture ends on its own after the ICMP packet.
        waitFor { !app.vpnSnapshot.running }
        assertTrue(app.vpnSnapshot.note.contains("unsupported packet"))
        // The note shown in the snapshot is the same text stored as last_stop.
        assertEquals(app.vpnSnapshot.note, app.getSharedPreferences("capture_status", 0).getString("last_stop", null))
        assertTrue(app.claimMonitor("test"))
    }

    @Test
    fun networkChangeEndsTheCaptureAndTheMonitorPageSaysSo() {
        val (activity, _) = startFromStartPage()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The capture registers exactly one default-network callback.
        val defaultNetwork = connectivity.networkCallbacks.single()
        // Three shadow networks; the middle one gets VPN transport and stands for the capture's
        // own tunnel.
        val (wifi, tunnel, mobile) = (1..3).map { ShadowNetwork.newInstance(it) }
        connectivity.setNetworkCapabilities(tunnel, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        // The network the capture started on, reported again, and the capture's own tunnel are no change.
        listOf(wifi, tunnel, wifi).forEach(defaultNetwork::onAvailable)
        idle()
        assertTrue(app.vpnSnapshot.running)
        // Android's default network moves from Wi-Fi to mobile data.
        defaultNetwork.onAvailable(mobile)
        // The capture ends and stops following the network.
        waitFor { !app.vpnSnapshot.running && connectivity.networkCallbacks.isEmpty() }
        val reason = "Stopped: the network changed. Direct routing resumed."
        assertEquals(reason, app.getSharedPreferences("capture_status", 0).getString("last_stop", null))
        click(activity, "Monitor")
        click(activity, "Results")
        assertTrue(shadowOf(dialog()).message.contains("Status details: $reason"))
        assertTrue(app.claimMonitor("test"))
    }

    private fun startFromStartPage(): Pair<Activity, ServiceController<GuardianVpnService>> {
        // A non-null prepare result makes the app launch the consent intent before starting the
        // service.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val activity = Robolectric.buildActivity(
            MainActivity::class.java, Intent().putExtra("destination", Destination.START.name)
        ).setup().get()
        // Waits until the start page has rendered its button.
        waitFor { activity.views<Button>().any { it.text.toString() == "Start VPN capture" } }
        click(activity, "Start VPN capture")
        // Accepts the in-app confirmation that comes before the consent screen.
        confirm()
        // Android's consent screen answers the request the app made.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, null)
        // Starts the service with the intent the app sent after consent.
        val service = Robolectric.buildService(GuardianVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        waitFor { app.vpnSnapshot.running }
        return activity to service
    }

    private fun dnsQuery(name: String): ByteArray {
        val query = ByteArrayOutputStream().apply {
            // Header: id 0x1234, flags 0x0100 (recursion desired), one question, no other records.
            write(byteArrayOf(0x12, 0x34, 0x01, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            name.split('.').forEach { write(it.length); write(it.toByteArray()) }
            // The zero terminator, then type A 0x0001 and class IN 0x0001.
            write(byteArrayOf(0, 0, 1, 0, 1))
        }.toByteArray()
        // UDP from port 40000 to 53, with length 8 + query and a zero checksum; ByteBuffer writes
        // big-endian by default.
        return ipv4(17, ByteBuffer.allocate(8 + query.size).putShort(40_000.toShort()).putShort(53)
            .putShort((8 + query.size).toShort()).putShort(0).put(query).array())
    }

    private fun ipv4(protocol: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(20 + payload.size).put(0x45).put(0).putShort((20 + payload.size).toShort())
            .putInt(0).put(64).put(protocol.toByte()).putShort(0)
            .put(byteArrayOf(10, 111, 0, 1)).put(byteArrayOf(192.toByte(), 0, 2, 53)).put(payload).array()
}

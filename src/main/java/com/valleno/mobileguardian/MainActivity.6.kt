package com.valleno.mobileguardian

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.format.Formatter
import com.valleno.mobileguardian.core.configuration.GuardianSettings
import com.valleno.mobileguardian.monitoring.CounterMonitorService
import com.valleno.mobileguardian.monitoring.LocalAlerts
import com.valleno.mobileguardian.network.DomainRule
import com.valleno.mobileguardian.network.Finding
import com.valleno.mobileguardian.ui.navigation.Destination
import java.util.Date

@SuppressLint("SetTextI18n")
class MainActivity : OwnerProtectedActivity() {

    private var settings = GuardianSettings()
    private var destination = Destination.DASHBOARD
    private var appFilter = ""
    private var appPage = 0
    private var inventory: List<AppReview>? = null
    private var deviceChecks: List<DeviceCheck>? = null
    private var storedFindings: List<Finding> = emptyList()
    private var domainRules: List<DomainRule> = emptyList()
    private var operationError: String? = null

    private fun limitations() {
        dialog().setTitle("Technical limitations").setMessage(
            "Local VPN metadata capture forwards supported TCP/UDP IPv4/IPv6 traffic through protected direct sockets, without a remote server. It does not decrypt HTTPS or encrypted DNS, read messages, prove spying, provide anonymity or block leaks. Unsupported IP framing/protocols, capacity limits, failures and network changes stop it and restore direct routing. Monitoring then has a gap. Android can exclude system/profile traffic and restrict app attribution.\n\nLimited mode reports aggregate byte counters only; Android usage totals can be delayed. Imported-PCAP records are not live detections. Local domain lists are user-supplied and not independently verified. Unknown is not malicious.\n\nNo account or telemetry SDK. Optional update checks explicitly contact update-server.example, whose server may log the request. No capture, inventory or finding records are sent. Physical-device and release validation remain necessary."
        ).setPositiveButton("OK", null).show()
    }

    private fun permissionGuide() {
        dialog().setTitle("Permission guide").setMessage(
            "Notification permission is requested only after you start a visible session or enable finding alerts. You can deny it; no session starts silently. Android usage access is optional for aggregate usage totals and opens Settings only when you tap its control. It does not reveal packet destinations.\n\nApp visibility remains limited. Capture imports use Android's file picker; a provider you select may be cloud-backed. No permission is needed to read your chosen local list or capture beyond that file grant.\n\nVPN consent is separate and is requested when you start local VPN capture. One VPN per profile can conflict with another. This guide requests no permissions itself."
        ).setPositiveButton("OK", null).show()
    }

    /**
     * The size is formatted for the device locale in human-readable units.
     */
    private fun bytes(value: Long) = Formatter.formatFileSize(this, value)

    private fun counterText(): String {
        val counter = getGuardian().counterSnapshot
        val vpn = getGuardian().vpnSnapshot
        val vpnHeader = if (vpn.running || vpn.preparing) "Current session" else "Last session in memory"
        val vpnState = when {
            vpn.preparing -> "Preparing"
            vpn.running -> "Running"
            else -> "Stopped"
        }
        // A start time of 0 or less means no VPN session has been recorded.
        val vpnTimes = if (vpn.started <= 0L) "No session measurements available.\n" else
            "Start requested: ${Date(vpn.started)}\nObserved IP bytes: sent ${bytes(vpn.sent)}, received ${bytes(vpn.received)}\nRetained flows: ${vpn.connections} (bounded; not a lifetime connection count)\nVisible DNS questions: ${vpn.dnsQuestions}\nMetadata packets dropped: ${vpn.droppedMetadata} (drops mean incomplete observations)\n"
        val header = if (counter.running) "Current session" else "Last session in memory"
        val status = if (counter.running) "Running" else "Stopped"
        // Duration is in milliseconds and the division truncates, so 90500 shows as 90s.
        val times = if (counter.started <= 0L) "No session measurements available.\n" else
            "Started: ${Date(counter.started)}\nLast sampled duration: ${counter.duration / 1000}s (not verified continuous coverage)\nReceived ${bytes(counter.received)}; sent ${bytes(counter.sent)}\nCounter resets: ${counter.resets}${if (counter.resets > 0) "; measurement gaps occurred" else "; zero resets does not prove uninterrupted sampling"}\n"
        return "$vpnHeader · LOCAL VPN capture\nStatus: $vpnState\n${vpnTimes}Local-rule DNS queries blocked: ${vpn.blockedDnsQueries} (plaintext UDP DNS only; not all malicious traffic)\nStatus details: ${vpn.note}\nCounts are observations, not proof of delivery or complete traffic coverage.\n\n" +
            "$header · LIMITED aggregate counters\nStatus: $status\n$times" +
            "Status details: ${counter.note}\nThese summaries reset when the app process ends or data is cleared. Saved history is separate."
    }

    private fun startLimitedMonitoring() {
        // VPN capture and counter mode are mutually exclusive. Counter mode is refused while
        // capture runs.
        if (getGuardian().vpnSnapshot.running) {
            operationError = "Stop VPN capture before starting the separate aggregate counter mode."
            render(); return
        }
        // On API 33+ the notification permission is requested at runtime. The method returns here,
        // and onRequestPermissionsResult calls it again with code 803 after a grant.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS), 803)
            return
        }
        // The runtime permission can be granted while notifications are still disabled in
        // Settings, so the service is not started without visible notifications.
        if (!LocalAlerts.permitted(this)) {
            operationError = "Enable notifications in Android Settings to keep monitoring visible."
            render(); return
        }
        // Android can refuse a foreground-service start, for example when the app is not in the
        // foreground. The exception is caught and shown as an error instead.
        try {
            startForegroundService(Intent(this, CounterMonitorService::class.java)
                .setAction("start"))
        } catch (_: RuntimeException) {
            operationError = "Android blocked the monitoring service. Keep this screen open and try again."
        }
        render()
    }

    private fun stopLimitedMonitoring() {
        // The flag is set before stopService, so it is already true when the service shuts down.
        getGuardian().monitorStopRequested = true
        stopService(Intent(this, CounterMonitorService::class.java))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Handled before the notification-code filter below: a grant continues VPN preparation,
        // and a denial stops here without starting capture.
        if (requestCode == 820) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) prepareVpnCapture()
            else {
                operationError = "Local-network permission was denied. VPN capture was not started. Android 17 requires this permission to forward connections to devices on your network. You can allow it in Android Settings and retry."
                render()
            }
            return
        }
        // Only the notification request codes get past here. Any other code, including a cancelled
        // request's, is ignored.
        if (requestCode !in listOf(803, 804, 805)) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // This resumes the action that needed the permission: 803 restarts counter monitoring,
            // 805 continues VPN preparation and 804 turns finding alerts on.
            when (requestCode) {
                803 -> startLimitedMonitoring()
                805 -> prepareVpnCapture()
                else -> update("alerts", "true")
            }
        } else {
            operationError = "Notification permission was denied. No monitoring session or finding notifications were enabled. You can change this in Android Settings."
            render()
        }
    }

    /**
     * Ephemeral findings are appended after the stored ones, and associateBy keeps the last value
     * for a duplicate id, so an in-memory entry replaces the stored one. The result is ordered
     * newest detection first.
     */
    private fun currentFindings(): List<Finding> {
        val saved = storedFindings.associateBy { it.id }
        // In-memory findings take the saved review status when their evidence is unchanged
        // and replace saved entries with the same id.
        return storedFindings.plus(getGuardian().ephemeralFindings.map { ephemeral ->
            val stored = saved[ephemeral.id]
            // A saved status is reused only when the evidence is identical. If the evidence
            // changed, the ephemeral finding keeps its own status.
            val state = stored?.takeIf { it.evidence == ephemeral.evidence }
            state?.let { ephemeral.copy(status = it.status) } ?: ephemeral
        })
            .associateBy { it.id }
            .values
            .sortedByDescending { it.detected }
    }

    private fun reviewFinding(finding: Finding, status: String) {
        val guardian = getGuardian()
        // The in-memory list is updated at once, so a finding that exists only in memory also
        // shows the new status. The database write follows through perform.
        guardian.ephemeralFindings = guardian.ephemeralFindings.map {
            if (it.id == finding.id) it.copy(status = status) else it
        }
        perform({ it.reviews.review(finding.id, status) }) {
            LocalAlerts.cancel(this)
            refreshReviewState()
        }
    }

    private fun notificationControls() {
        text("FINDING NOTIFICATIONS", 13, true)
        button("Finding alerts: ${if (settings.alertsEnabled) "on" else "off"}") {
            if (settings.alertsEnabled) {
                LocalAlerts.cancel(this)
                update("alerts", "false")
            } else if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS), 804)
            } else update("alerts", "true")
        }
        text((if (LocalAlerts.permitted(this))
            "Notification permission available."
        else "Notification permission required for delivery.") +
            " Alerts group new, unreviewed findings and do not fire for ordinary network requests. Recording history must be on for notifications; history off keeps new findings only in memory.", 14)
        button("Alert interval: ${settings.alertIntervalMinutes} minutes") {
            dialog().setTitle("Minimum interval between alerts").setItems(
                arrayOf("1 minute", "15 minutes", "60 minutes")) { _, which ->
                update("alert_interval", listOf(1, 15, 60)[which].toString()) }.show()
        }
        button("Notify after: ${settings.alertThreshold} new finding${
            if (settings.alertThreshold == 1) "" else "s"}") {
            // If the stored threshold is not 1, 3 or 5, indexOf returns -1 and no choice is
            // preselected.
            val values = listOf(1, 3, 5)
            dialog().setTitle("When to notify you").setSingleChoiceItems(arrayOf(
                "After 1 new finding", "After 3 new findings",
                "After 5 new findings"
            ), values.indexOf(settings.alertThreshold)) { choice, which ->
                choice.dismiss()
                update("alert_threshold", values[which].toString())
            }.setNegativeButton("Cancel", null).show()
        }
        button("Android notification settings") {
            startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
        }
    }

    private fun classificationControls() {
        card("Local classification rules", "${domainRules.size} user-imported domain rules. No list is bundled or downloaded. Matching uses exact domains or label-boundary subdomains; more specific rules win. List confidence is supplied by its author, not independently verified. Unknown stays unknown.")
        button("Import domain list (TSV)") { chooseImport(801) }
        if (domainRules.isNotEmpty()) button("Remove imported classification rules") {
            dialog().setTitle("Remove classification rules?").setMessage(
                "This removes the local list. Existing findings keep the evidence/provenance recorded when detected."
            ).setNegativeButton("Cancel", null).setPositiveButton("Remove") { _, _ ->
                perform({ db ->
                    db.reviews.replaceRules(emptyList())
                    // The revision counter is bumped only after the rules are cleared, inside the
                    // same perform block.
                    getGuardian().ruleRevision++
                }) { refreshReviewState() }
            }.show()
        }
        // Tabs are shown as spaces only in this display text; the header itself is tab-separated.
        text("TSV header: ${"domain\tcategory\tsource\tconfidence\tupdated\tversion\tlicense\tnotes"
            .replace('\t', ' ')}\nCategories: advertising, analytics, cross_site_tracking, social_media, crash_reporting, essential_infrastructure, unknown. Confidence: low/medium/high. Updated: YYYY-MM-DD. Maximum 1 MiB / 10,000 unique domains. No quotes or embedded tabs in fields.", 13)
    }

    /**
     * A missing document picker sets an error message instead of throwing
     * ActivityNotFoundException.
     */
    private fun chooseImport(code: Int) {
        try {
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"),
                code,
            )
        } catch (_: ActivityNotFoundException) {
            operationError = "No Android document picker is available. Choose a local file using a device with a supported document provider."
            render()
        }
    }

    @Deprecated("SDK Activity result handling")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The history owner handles its own request codes first. When it consumes a result,
        // nothing below runs.
        if (getHistoryOwner().result(requestCode, resultCode)) return
        // Code 806 is the VPN consent result. Only resultCode matters here, and any value other
        // than RESULT_OK is treated as a denial.
        if (requestCode == 806) {
            if (resultCode == RESULT_OK) beginVpnCapture() else {
                operationError = "VPN consent was denied. No traffic was intercepted."
                render()
            }
            return
        }
        // Code 807 needs a document URI. A cancelled pick or a missing URI falls through to the
        // checks below, which then return.
        if (requestCode == 807 && resultCode == RESULT_OK && data?.data != null) {
            val uri = data.data!!
            perform("Save component source", { saveComponentSource(this, uri, it) },
                { afterSourceSaved(this, it) })
            return
        }
        // Code 801 imports a domain list and 802 imports a PCAP capture. A cancel, an unknown code
        // or missing data is ignored silently.
        if (resultCode != RESULT_OK || requestCode !in listOf(801, 802) || data == null)
            return
        val uri = data.data ?: return
        if (requestCode == 801) perform(
            "Domain list validation", { validateDomainList(this, uri, it) },
            { rules -> applyDomainList(this, rules) })
        else perform(
            "PCAP validation", { validatePcapCapture(this, uri, it) },
            { capture -> applyPcapCapture(this, capture) })
    }
}

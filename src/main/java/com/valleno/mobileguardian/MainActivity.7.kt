package com.valleno.mobileguardian

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import com.valleno.mobileguardian.core.configuration.GuardianSettings
import com.valleno.mobileguardian.data.database.GuardianDatabase
import com.valleno.mobileguardian.monitoring.GuardianVpnService
import com.valleno.mobileguardian.monitoring.LocalAlerts
import com.valleno.mobileguardian.monitoring.LocalNetworkPermission
import com.valleno.mobileguardian.network.CaptureReview
import com.valleno.mobileguardian.network.DnsMessage
import com.valleno.mobileguardian.network.DomainLists
import com.valleno.mobileguardian.network.DomainRule
import com.valleno.mobileguardian.network.EvidenceRules
import com.valleno.mobileguardian.network.Finding
import com.valleno.mobileguardian.network.PcapReader
import com.valleno.mobileguardian.network.readBytesBounded
import com.valleno.mobileguardian.ui.navigation.Destination
import java.util.Date

class MainActivity : OwnerProtectedActivity() {
    private var settings = GuardianSettings()
    private var destination = Destination.DASHBOARD
    private var operationError: String? = null

    private var stopCaptureDialog: AlertDialog? = null

    /**
     * Marked volatile so that every thread reading it sees the latest written value.
     */
    @Volatile
    private var resumed = false

    /**
     * This returns the byte count from copyTo. It throws when the resolver cannot open the chosen
     * destination.
     */
    private fun exportSource(
        activity: MainActivity,
        uri: Uri,
        database: GuardianDatabase,
    ): Long = activity.assets.open("notices/forwarding-source.zip").use { source ->
        activity.contentResolver.openOutputStream(uri)?.use { output ->
            source.copyTo(output)
        } ?: error("Selected destination could not be opened")
    }

    private fun showSourceSaved(activity: MainActivity, bytes: Long) {
        activity.dialog()
            .setTitle("Source saved")
            .setMessage("The forwarding component source, licenses and rebuild instructions were saved to the destination you selected.")
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Input is capped at 1024 * 1024 = 1,048,576 bytes before parsing.
     */
    private fun readRules(
        activity: MainActivity,
        uri: Uri,
        database: GuardianDatabase,
    ): List<DomainRule> = activity.contentResolver.openInputStream(uri)?.use { stream ->
        DomainLists.parse(stream.readBytesBounded(1024 * 1024))
    } ?: error("File could not be opened")

    private fun confirmRulesImport(activity: MainActivity, rules: List<DomainRule>) {
        activity.dialog()
            .setTitle("Replace local classification rules?")
            .setMessage(
                "${rules.size} validated rules. Sources: ${
                    rules.map { it.source }.distinct().take(5).joinToString()
                }. Confirm that you approve the source and its license. Existing rules will be replaced atomically. No remote downloads occur.",
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Import") { _, _ ->
                activity.perform({ database ->
                    database.reviews.replaceRules(rules)
                    // This runs only after replaceRules returns. If the replacement throws, the
                    // revision does not change.
                    activity.guardian.ruleRevision++
                }, { activity.refreshReviewState() })
            }.show()
    }

    private fun readCapture(
        activity: MainActivity,
        uri: Uri,
        database: GuardianDatabase,
    ): CaptureReview = activity.contentResolver.openInputStream(uri)?.use(PcapReader::read)
        ?: error("File could not be opened")

    private fun confirmCapture(activity: MainActivity, capture: CaptureReview) {
        activity.dialog()
            .setTitle("Review imported capture?")
            .setMessage(
                "${capture.frames} frames; ${capture.packets.size} supported packets; " +
                    "${capture.skipped} unsupported/truncated frames skipped. This is an imported file, not live capture or proof of activity on this phone. " +
                    (if (activity.settings.recordHistory) {
                        "Only metadata will be saved locally."
                    } else {
                        "Metadata/findings will remain only in process memory."
                    }) +
                    " Raw payloads are not saved. Classification uses your current local list.",
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Review") { _, _ ->
                activity.applyCapture(capture)
            }.show()
    }

    private fun applyCapture(capture: CaptureReview) {
        perform("Capture review", { database ->
            val rules = database.reviews.rules().associateBy { it.domain }
            // One timestamp is shared by the findings, the saved capture and the retention
            // cleanup, so all three agree on "now".
            val now = System.currentTimeMillis()
            // Findings are deduplicated by id and capped at 1,000, so a capture that repeats the
            // same queries adds each finding only once.
            val findings = capture.packets.flatMap { packet ->
                packet.dns.filterNot(DnsMessage::response).flatMap(DnsMessage::questions).mapNotNull { question ->
                    rules.matchRule(question.name)?.let {
                        EvidenceRules.domain(question.name, it, packet.time, now)
                    }
                }
            }.distinctBy(Finding::id).take(1_000)
            // Earlier imported-capture findings are replaced, and findings from other scopes are
            // kept. The combined list keeps its newest 1,000 entries.
            guardian.ephemeralFindings = (guardian.ephemeralFindings
                .filterNot { it.scope == "imported_capture" } + findings).takeLast(1_000)
            // Only the last 100 packets become observation text. Each one lists its endpoints,
            // size, questions and answers.
            guardian.ephemeralObservations = capture.packets.takeLast(100).map { p ->
                "Imported PCAP · ${Date(p.time)}\n${p.source} → ${p.destination}:${p.port} ${p.protocol} · ${p.bytes} IP bytes\nQuestions: ${p.dns.flatMap { it.questions }.joinToString { "${it.name} (type ${it.type})" }}\nAnswers: ${p.dns.flatMap { it.answers }.joinToString { "${it.name}: ${it.value}" }}"
            }
            database.reviews.saveCapture(capture, now)
            database.reviews.saveFindings(findings)
            // Cleanup runs after the new capture and findings are saved. It uses the retention
            // days currently stored in the database.
            database.cleanUp(now, database.settings().retentionDays)
            LocalAlerts.deliver(applicationContext, database)
        }, { refreshReviewState() })
    }

    // Looks up the name and then each parent domain until a rule matches.
    private fun Map<String, com.valleno.mobileguardian.network.DomainRule>.matchRule(
        name: String,
    ) = runCatching { com.valleno.mobileguardian.network.DomainLists.canonical(name) }.getOrNull()
        ?.let match@{ domain ->
            var current: String? = domain.takeIf { '.' in it }
            // The walk stops once no dot is left, so a bare top-level label is never looked up.
            // For "a.b.example.com" it checks "a.b.example.com", then "b.example.com", then
            // "example.com", but never "com". A name that canonical rejects yields null.
            while (current != null) {
                this[current]?.let { return@match it }
                current = current.substringAfter('.').takeIf { '.' in it }
            }
            null
        }

    private fun prepareVpnCapture() {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Returns right after asking, so the later checks run only when preparation is called
            // again.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 805)
            return
        }
        if (!LocalAlerts.permitted(this)) {
            operationError = "Enable notifications to keep VPN capture visible."
            render()
            return
        }
        // VPN capture is refused while limited monitoring is running.
        if (guardian.counterSnapshot.running) {
            operationError = "Stop limited monitoring first."
            render()
            return
        }
        // This only shows an explanation, and the function returns whether or not the user
        // continues. The permission request is sent from the Continue button.
        if (LocalNetworkPermission.missing(this)) {
            dialog()
                .setTitle("Allow local-network forwarding?")
                .setMessage(
                    "Android 17 requires local-network permission so Guardian's VPN can forward your apps' connections " +
                        "to devices and services on your Wi-Fi or other local network. This does not read contacts or messages. " +
                        "Android will ask permission next; declining leaves VPN capture off and normal internet routing unchanged.",
                )
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue") { _, _ ->
                    requestPermissions(
                        arrayOf("android.permission.ACCESS_LOCAL_NETWORK"),
                        820,
                    )
                }.show()
            return
        }
        // prepare returns null when VPN consent is already granted. Otherwise its intent asks the
        // user, with request code 806.
        val permission = VpnService.prepare(this)
        if (permission != null) {
            startActivityForResult(permission, 806)
        } else {
            beginVpnCapture()
        }
    }

    private fun beginVpnCapture() {
        // startForegroundService can throw a RuntimeException, for example when the app is not
        // allowed to start a foreground service. The error is recorded instead of crashing.
        try {
            startForegroundService(
                Intent(this, GuardianVpnService::class.java).setAction("start"),
            )
        } catch (error: RuntimeException) {
            operationError = "Android blocked VPN startup. Keep the app visible and retry."
        }
        // Renders on both paths so that any startup error becomes visible.
        render()
    }

    private fun stopVpnCapture() {
        // The stop flag is set before the stop intent is sent.
        guardian.monitorStopRequested = true
        startService(
            Intent(this, GuardianVpnService::class.java).setAction("stop"),
        )
    }

    private fun confirmStopVpnCapture() {
        // A dialog that is already open is dismissed first, so at most one stop dialog is tracked.
        stopCaptureDialog?.dismiss()
        stopCaptureDialog = dialog()
            .setTitle("Stop VPN capture?")
            .setMessage(
                "Capture will stop and direct internet routing will resume without Guardian's VPN monitoring. App activity recording is separate and will keep its current state.",
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Stop") { _, _ ->
                if (resumed && guardian.ownerUnlocked) {
                    stopVpnCapture()
                    render()
                }
            }.show()
    }

}

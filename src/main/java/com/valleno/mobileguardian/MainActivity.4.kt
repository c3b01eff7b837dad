package com.valleno.mobileguardian

import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.Switch
import com.valleno.mobileguardian.core.configuration.GuardianSettings
import com.valleno.mobileguardian.monitoring.LocalAlerts
import com.valleno.mobileguardian.monitoring.UsageReview
import com.valleno.mobileguardian.network.DomainRule
import com.valleno.mobileguardian.network.EvidenceRules
import com.valleno.mobileguardian.network.ReviewPresentation
import com.valleno.mobileguardian.ui.navigation.Destination
import com.valleno.mobileguardian.ui.theme.GuardianPalette
import com.valleno.mobileguardian.ui.theme.GuardianUi
import com.valleno.mobileguardian.updates.AvailableUpdate
import java.time.LocalDate
import java.util.Date
import java.util.Locale

class MainActivity : OwnerProtectedActivity() {
    private var settings = GuardianSettings()
    private var palette = GuardianPalette.dark

    private var domainRules: List<DomainRule> = emptyList()
    private var storedObservations: List<String> = emptyList()
    private var storedHistory: List<String> = emptyList()
    private var savedConnections: List<String> = emptyList()
    private var deviceChecks: List<DeviceCheck>? = null
    private var availableUpdate: AvailableUpdate? = null
    private var usageDays = 1
    private var updateStatus =
        "Not checked. Update checks contact vendor.example only on request or when the optional automatic check is enabled."

    private lateinit var body: LinearLayout

    private fun destinations() {
        card(
            "Local VPN connection history",
            "Current in-memory and saved VPN metadata are distinct from imported captures below. " +
                "Outgoing packet attempts and replies are not proof of a leak. App attribution is " +
                "Android-reported on API 29+ where available; unknown remains unknown."
        )

        button("Refresh saved connections") {
            refreshReviewState()
        }

        if (savedConnections.isEmpty()) {
            text("No saved VPN connection metadata. History may be off or capture has not run.")
        }

        savedConnections.forEach { observation ->
            card("Saved local VPN connection", observation)
        }

        // Live DNS entries are capped at 100 cards, separately from the 100-item cap on recorded
        // observations below.
        getGuardian().liveDns.take(100).forEach { observation ->
            card("Live-session DNS metadata", observation)
        }

        card(
            "Imported capture metadata",
            "Separately, you may review a classic PCAP file you choose. Its origin is not " +
                "verified; it may be from another device. Supported: Ethernet/raw IP, IPv4/IPv6, " +
                "unfragmented UDP DNS and complete TCP DNS messages within one segment. " +
                "Encrypted DNS, fragmented IP, split TCP DNS and PCAPNG are not decoded. " +
                "Payloads are not retained."
        )

        button("Import PCAP for local review") {
            chooseImport(802)
        }

        classificationControls()

        // Live-session observations come first, so after distinct() a duplicate keeps its
        // in-memory position and the saved copy is dropped; at most 100 are kept.
        val recent = (getGuardian().ephemeralObservations + storedObservations)
            .distinct()
            .take(100)

        if (recent.isEmpty()) {
            text(
                "No recorded DNS or imported capture metadata to show. This says nothing about " +
                    "the device's current traffic."
            )
        }

        recent.forEach {
            card("Recorded observation", it)
        }

        // Exactly 100 is also reached when there were exactly 100 records with nothing cut off,
        // hence "at most".
        if (recent.size == 100) {
            text("Showing at most 100 recent recorded observations.")
        }
    }

    private fun audit() {
        card(
            "Available: supported device checks",
            "A local snapshot of public Android settings, not a malware scan or security score. Review findings are saved only if history is enabled. Settings can change after a check; run again after returning from Android Settings."
        )

        button("Run device checks") {
            perform(
                "Device checks",
                { database ->
                    val checks = DeviceReview(applicationContext).checks()

                    // Checks are found by exact title, so renaming a title in DeviceReview
                    // silently turns the value into null here.
                    val security =
                        checks.firstOrNull { it.title == "Secure screen lock" }?.observation
                    val debugging =
                        checks.firstOrNull { it.title == "USB debugging" }?.observation
                    // Only the first line of the observation is used as the date; when the check
                    // is absent this yields "", which LocalDate.parse rejects, so persist becomes
                    // false.
                    val patchLevel =
                        checks.firstOrNull { it.title == "Android security patch" }
                            ?.observation
                            ?.substringBefore('\n')
                            .orEmpty()

                    // Only these two exact strings count as known; any other wording, or a missing
                    // check, becomes null, which also stops the findings from being persisted.
                    val locked = when (security) {
                        "Configured" -> true
                        "Not configured" -> false
                        else -> null
                    }
                    // Prefix match on the reported text; anything not starting with "Reported on"
                    // or "Reported off" is treated as unknown (null), never as off.
                    val developerReported = when {
                        debugging == null -> null
                        debugging.startsWith("Reported on") -> true
                        debugging.startsWith("Reported off") -> false
                        else -> null
                    }

                    val findings = EvidenceRules.device(
                        locked = locked,
                        developerReported = developerReported,
                        patchDate = patchLevel,
                        at = System.currentTimeMillis()
                    )

                    val guardian = getGuardian()

                    // Only earlier findings with scope "audit" are replaced, so running the checks
                    // again does not stack duplicates, while findings from other scopes stay as
                    // they are.
                    guardian.ephemeralFindings =
                        guardian.ephemeralFindings
                            .filter { it.scope != "audit" } + findings

                    // Findings are persisted only when lock, debugging and patch date were all recognized.
                    val persist =
                        locked != null &&
                            developerReported != null &&
                            runCatching { LocalDate.parse(patchLevel) }.isSuccess

                    // The in-memory copy above is updated whether or not persist is true.
                    database.reviews.saveFindings(findings, persist)

                    database.reviews.event(
                        "device_audit",
                        "Supported device checks run by the user; " +
                            "${findings.size} configuration finding(s). No malware verdict."
                    )

                    // Runs after the findings and the audit event have been written.
                    LocalAlerts.deliver(applicationContext, database)

                    // The checks list is the result handed to the completion callback, which
                    // stores it and refreshes the page.
                    checks
                }
            ) { checks ->
                deviceChecks = checks
                refreshReviewState()
            }
        }

        // deviceChecks starts as null for each new instance of this activity and is set only by
        // the completion callback below.
        if (deviceChecks == null) {
            text("Device checks not run in this activity.")
        }

        deviceChecks?.forEach { check ->
            card(check.title, check.observation)

            button("Review ${check.title} in Settings") {
                openSettings(check.settingsAction)
            }
        }
    }

    private fun alerts() {
        card(
            "Evidence-based review findings",
            "Device configuration observations and matches against user-imported domain lists. " +
                "Imported capture matches are not live detections. Findings do not establish " +
                "spying or compromise. Unknown destinations are never classified as malicious."
        )

        button("Refresh findings") {
            refreshReviewState()
        }

        notificationControls()

        val findings = currentFindings()

        if (findings.isEmpty()) {
            text("No review findings available. No clean bill of health is implied.")
        }

        findings.take(100).forEach { finding ->
            val severity = finding.severity.uppercase(Locale.ROOT)

            card(
                "$severity · ${finding.category}",
                "Status: ${finding.status}\n" +
                    "Source: ${ReviewPresentation.source(finding.scope)}\n" +
                    "${ReviewPresentation.timeLabel(finding.scope)}: ${Date(finding.time)}\n" +
                    "What was observed: ${finding.evidence}\n" +
                    "Why review it: ${finding.explanation}\n" +
                    "Source confidence: ${finding.confidence}\n" +
                    "Limits: ${ReviewPresentation.limitation(finding.scope)}\n" +
                    "Suggested next step: ${finding.action}\n" +
                    "ID: ${finding.id}"
            )

            // Only the first 20 characters of the ID appear in the label, but the whole finding is
            // passed on, so two labels that look alike still act on different findings.
            button("Mark reviewed: ${finding.id.take(20)}") {
                reviewFinding(finding, "reviewed")
            }

            button("Dismiss: ${finding.id.take(20)}") {
                reviewFinding(finding, "dismissed")
            }
        }
    }

    private fun history() {
        card(
            "Local review history",
            "Retention: ${settings.retentionDays} days. " +
                "Recording new history: ${if (settings.recordHistory) "on" else "off"}. " +
                "Limited counter sessions are separate from imported capture metadata. " +
                "No raw payloads are stored. OS termination may leave a session without a stop record. " +
                "Each history table keeps at most 10,000 recent records."
        )

        button("Refresh history") {
            refreshReviewState()
        }

        if (storedHistory.isEmpty()) {
            text("No local history records to show.")
        }

        storedHistory.take(100).forEach { item ->
            card("Recorded event", item)
        }

        button("Clear local history") {
            confirmClear(false)
        }

        card(
            "Reports",
            "CSV export through Android's file picker belongs to the reporting phase. No report has been created or uploaded."
        )
    }

    private fun settingsPage() {
        text("MONITORING SETUP", size = 20, bold = true)
        text("Set up here once. Start and stop sessions on Start. Monitor shows current information; Alerts holds findings to review, and Activity history shows recorded phone activity.", size = 14)
        button("Usage access: " + if (UsageReview(this).hasAccess()) "ready" else "needed for activity recording") { openSettings(Settings.ACTION_USAGE_ACCESS_SETTINGS, packageName) }
        button("Notifications: " + if (LocalAlerts.permitted(this)) "allowed" else "permission needed") {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; 0 is
            // PackageManager.PERMISSION_GRANTED. Older versions, or a permission already granted,
            // go to the app's notification settings instead.
            if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 804)
            } else openSettings(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        }
        button("Owner lock & password") { startActivity(Intent(this, OwnerAccessActivity::class.java).putExtra("manage_owner_lock", true)) }
        // prepare returns null when VPN consent is already granted; otherwise the consent prompt
        // is left to the Start page.
        button("VPN consent: " + if (VpnService.prepare(this) == null) "available" else "approve when starting capture") { navigate(Destination.START) }
        button("Usage range: last ${if (usageDays == 1) "24 hours" else "$usageDays days"}") {
            dialog().setTitle("Usage range").setItems(arrayOf("Last 24 hours","Last 7 days","Last 30 days")) { d,i ->
                usageDays = intArrayOf(1,7,30)[i]
                d.dismiss()
            }.show()
        }
        text("Records app openings only. Tap labels and website addresses are not collected. Background behavior depends on Android and battery settings.", size = 14)
        button("Review Android background / battery settings") { reviewBatterySettings(this) }
        recoverySetupControls()
        disclosureCard("Local processing only", "History ${if (settings.recordHistory) "enabled" else "off"} · ${settings.retentionDays}-day retention.", "History: ${if (settings.recordHistory) "enabled" else "off for new records"}\nRetention: ${settings.retentionDays} days\n${domainRules.size} imported classification rules. No remote list downloads or telemetry.")
        text("APPEARANCE", size = 13, bold = true)
        button("Theme: " + settings.theme.replaceFirstChar { it.uppercase() }) { chooseTheme(this) }
        text("LOCAL PRIVACY", size = 13, bold = true)
        // isChecked is set before the listener is attached, so setting the stored value does not
        // fire onHistoryToggled; swapping these two steps would re-save the preference each time
        // the page is built.
        Switch(this).apply {
            setText(R.string.history_preference); GuardianUi.toggle(this, palette); isChecked = settings.recordHistory
            setOnCheckedChangeListener { _, checked -> onHistoryToggled(checked) }
        }.also { body.addView(it) }
        text("This preference does not start monitoring. Turning it off leaves existing records until you clear them or retention removes them.", size = 14)
        button("Retention: ${settings.retentionDays} days") { chooseRetention() }
        button("Local storage information") { showStorageInfo() }
        button("Clear local history") { confirmClear(false) }
        button("Delete all local app data") { confirmClear(true) }
        notificationControls()
        text("ABOUT", size = 13, bold = true)
        button("Terms and Conditions") { showTerms(this) }
        button("Guardian privacy information") { showPrivacyInfo() }
        button("Request server / account data deletion") { requestDataDeletion() }
        button("Kotlin runtime license · Apache 2.0") { showKotlinLicense() }
        card("Mobile Guardian ${packageManager.getPackageInfo(packageName, 0).versionName}", "Android 8.0+ (API 26)\nLocal device reviews, limited counters, capture review, domain lists and evidence-based findings. Full VPN forwarding remains subject to its validation gate.")
        button("Permission guide") { showPermissionGuide() }
        text("APP UPDATES", size = 13, bold = true)
        card("Updates from vendor.example", "$updateStatus\nChecking sends an HTTPS request for this app's public release metadata. The website may log the request and network address. No browsing, capture, inventory, findings, account or installed version is sent. Downloads open your browser; Android requires installation approval and verifies update signatures.")
        button("Check for updates") { checkForUpdates() }
        availableUpdate?.let { update ->
            button("Download update ${update.version}") { downloadUpdate(update) }
        }
        button("Automatic checks while app is open: ${if (settings.autoUpdateChecks) "on" else "off"}") { toggleAutoUpdateChecks() }
        button("Open-source notices") { showOpenSourceNotices() }
        button("Save forwarding component source") { saveForwardingSource() }
        button("Monitoring & privacy limitations") { showLimitations() }
        button("Read onboarding again") { readOnboarding() }
    }

}

package com.valleno.mobileguardian

import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.widget.EditText
import android.widget.LinearLayout
import com.valleno.mobileguardian.core.configuration.GuardianSettings
import com.valleno.mobileguardian.monitoring.UsageReview
import com.valleno.mobileguardian.monitoring.UsageSnapshot
import com.valleno.mobileguardian.ui.navigation.Destination
import com.valleno.mobileguardian.ui.theme.ActivityRecordingStatusView
import com.valleno.mobileguardian.ui.theme.GuardianPalette
import kotlin.jvm.Volatile

class MainActivity : OwnerProtectedActivity() {
    private lateinit var body: LinearLayout
    private var settings = GuardianSettings()
    private var usage: UsageSnapshot? = null
    private var inventory: List<AppReview>? = null
    private var destination = Destination.DASHBOARD
    private var busy = false; private var ready = false
    @Volatile
    private var resumed = false
    private var palette = GuardianPalette.dark
    private var appFilter = ""
    private var appPage = 0
    private var usageDays = 1
    private var updateSetupDialog: AlertDialog? = null
    private var updateSetupOffered = false
    private var autoUpdateAttempted = false

    private fun offerInitialSetup() {
        // Every condition must hold: the activity is resumed and alive, nothing is busy, the owner
        // is unlocked, the policy is accepted, the dashboard is showing and no setup dialog is
        // open. Otherwise nothing is shown.
        if (!resumed || busy || !ready || !settings.onboarded ||
            destination != Destination.DASHBOARD || !getGuardian().ownerUnlocked ||
            !PolicyAgreement.accepted(this) || isFinishing || isDestroyed ||
            updateSetupDialog != null
        ) return
        val preferences = getSharedPreferences("update_check_onboarding", MODE_PRIVATE)
        // Once automatic checks are on, or the question has been answered, the update prompt is
        // done. Setup moves straight on to the recovery tile offer, so that offer always comes
        // after the update question.
        if (settings.autoUpdateChecks || preferences.getBoolean("answered", false)) {
            // Records an answer when checks are already enabled, so turning them off later does
            // not bring the prompt back.
            if (settings.autoUpdateChecks) preferences.edit().putBoolean("answered", true).apply()
            RecoveryTileSetup.offerOnce(this)
            return
        }
        // Stops a repeat offer in this activity instance when the dialog was dismissed without a
        // choice, since "answered" stays false then.
        if (updateSetupOffered) return
        updateSetupOffered = true
        val dialog = dialog()
            .setTitle("Enable automatic update checks?")
            .setMessage(
                "Guardian can check updates.example when you open the app and at most every 15 minutes while the main app is open. " +
                    "A newer matching release can show an update popup. The website may log the request and your network address. " +
                    "No activity history or device identifiers are sent. Downloads and installation still need your approval. You can change this in Settings."
            )
            .setNegativeButton("Not now") { _, _ ->
                preferences.edit().putBoolean("answered", true).apply()
            }
            .setPositiveButton("Enable") { _, _ ->
                preferences.edit().putBoolean("answered", true).apply()
                // Cleared before the setting changes, so the attempt flag starts fresh for the
                // newly enabled checks.
                autoUpdateAttempted = false
                update("auto_updates", "true")
            }
            .create()
        // Clearing the reference reopens the guard above. After an answer, the posted re-entry
        // takes the answered branch and moves on to the recovery tile offer.
        dialog.setOnDismissListener {
            updateSetupDialog = null
            if (preferences.getBoolean("answered", false)) body.post { offerInitialSetup() }
        }
        dialog.show()
        // Set after show(); the dismiss listener is the only place that clears it.
        updateSetupDialog = dialog
    }

    // Dashboard overview
    private fun dashboard() {
        // Posted so the check runs after this dashboard render has built its views, not in the
        // middle of it.
        body.post { offerInitialSetup() }
        button("Add recovery tile") { RecoveryTileSetup.add(this) }

        text("Your phone activity", 20, true)
        body.addView(ActivityRecordingStatusView(this, palette))
        button("Activity history") { startActivity(Intent(this, ActivityHistoryActivity::class.java)) }
        text("Use Start to begin recording app openings. Saved history shows Android-reported activity and may have gaps.")

        text("Protection & review", 20, true)
        button("Check suspicious messages & protection tools") {
            startActivity(Intent(this, ProtectionActivity::class.java))
        }
        recoveryControls(false)
        button("Review visible apps") { navigate(Destination.APPS) }
        button("Review device settings") { navigate(Destination.AUDIT) }

        text("Activity & findings", 20, true)
        val newFindingCount = currentFindings().count { it.status == "new" }
        button("Review findings ($newFindingCount new)") { navigate(Destination.ALERTS) }
        text("No findings does not prove the device is secure.", 14)
        button("Open recovery help") { startActivity(Intent(this, RecoveryActivity::class.java)) }
        button("Privacy & settings") { navigate(Destination.SETTINGS) }

        text("Optional network tools · experimental", 20, true)
        val vpnSnapshot = getGuardian().vpnSnapshot
        val counterSnapshot = getGuardian().counterSnapshot
        // Preparing is checked before running, so a VPN reporting both shows "starting".
        val monitoring = when {
            vpnSnapshot.preparing -> "starting"
            vpnSnapshot.running -> "running"
            else -> "stopped"
        }
        val counters = if (counterSnapshot.running) "running" else "stopped"
        card("Network monitoring", "VPN: $monitoring · Aggregate counters: $counters.")
        button("View Monitor") { navigate(Destination.LIVE) }
    }

    // Experimental Monitor view
    private fun live() {
        val vpnSnapshot = getGuardian().vpnSnapshot
        card("Network capture", when {
            vpnSnapshot.preparing -> "Starting"
            vpnSnapshot.running -> "Running"
            else -> "Stopped"
        })
        card(
            "Observed activity",
            "Sent ${bytes(vpnSnapshot.sent)} · received ${bytes(vpnSnapshot.received)}\n" +
                "${vpnSnapshot.connections} retained connections · ${vpnSnapshot.dnsQuestions} visible DNS questions\n" +
                "${vpnSnapshot.droppedMetadata} metadata drops. Observations do not prove delivery or complete coverage."
        )
        // A running service whose capture is not healthy is reported as needing attention, not as
        // running.
        val activityRecording = when {
            !getGuardian().activityHistoryServiceRunning -> "Stopped"
            getGuardian().activityHistoryCaptureHealthy -> "Running"
            else -> "Starting or needs attention"
        }
        card("Activity recording", activityRecording)
        val newFindingCount = currentFindings().count { it.status == "new" }
        card("Findings to review", "$newFindingCount unreviewed findings. An empty list does not establish safety.")
        button("Results") { monitoringResults() }
    }

    // Start page for optional monitoring tools controls
    private fun startPage() {
        text("App activity recording", 20, true)
        body.addView(ActivityRecordingStatusView(this, palette))
        val controlsLabel = if (getGuardian().activityHistoryServiceRunning) "Recording controls" else "Start activity recording"
        button(controlsLabel) {
            // Asks the recording screen to start on open only when the service is not already
            // running.
            startActivity(Intent(this, ActivityRecordingActivity::class.java).putExtra("start_on_open", !getGuardian().activityHistoryServiceRunning))
        }

        text("Optional network tools · experimental", 20, true)
        text("Not required for activity history, app reviews, message checks or subscription guidance.")

        text(getString(R.string.vpn_capture_title), 20, true)
        monitoringStatus()
        button("Other start options") {
            // Read once when the menu opens. The first item's label and action both use this
            // value, even if the counter state changes while the menu is open.
            val counterRunning = getGuardian().counterSnapshot.running
            dialog().setTitle("Other start options")
                .setItems(arrayOf(if (counterRunning) "Stop limited monitoring" else "Start limited monitoring", "Collect Android usage totals")) { _, selected ->
                    if (selected == 1) perform("Usage statistics", { UsageReview(applicationContext).query(usageDays) }) { result -> usage = result; render(); monitoringResults() }
                    else if (counterRunning) { stopLimitedMonitoring(); render() }
                    else dialog().setTitle("Start aggregate counter monitoring?").setMessage(
                        "A visible foreground notification will remain while running, including when another app is open. Only aggregate byte changes are measured. This is not full connection monitoring. " +
                            if (settings.recordHistory) "Session summaries may be saved locally." else "New session summaries will not be saved."
                    ).setNegativeButton("Cancel", null).setPositiveButton("Start") { _, _ -> startLimitedMonitoring() }.show()
                }.setNegativeButton("Close", null).show()
        }
    }

    // App inspection
    private fun apps() {
        recoveryControls()
        card(
            "Available: visible-app inventory",
            "User-requested, local snapshot. Android may hide packages. Launcher apps and automatically visible packages can appear; this is not a complete installed-app list. No broad installed-app permission is requested. Results are not saved to history and are discarded on activity recreation."
        )
        button("Refresh visible apps") {
            // A new inventory starts again at the first page.
            perform("App inventory", { DeviceReview(applicationContext).inventory() }) { apps -> inventory = apps; appPage = 0; render() }
        }
        val apps = inventory
        if (apps == null) {
            text("Inventory not collected. Tap Refresh visible apps.")
        } else {
            val searchField = EditText(this).apply {
                setHint("Filter by app or package")
                setText(appFilter)
                setTextColor(palette.text); setHintTextColor(palette.muted)
                setSingleLine(); contentDescription = "Filter by app or package"
            }
            body.addView(searchField)
            button("Apply app filter") { appFilter = searchField.text.toString().trim(); appPage = 0; render() }
            // An empty filter matches every app, because contains("") is always true.
            val matchingApps = apps.filter { it.label.contains(appFilter, ignoreCase = true) || it.packageName.contains(appFilter, ignoreCase = true) }
            // Pages hold 20 apps each
            appPage = appPage.coerceIn(0, ((matchingApps.size - 1).coerceAtLeast(0)) / 20)
            text("${apps.size} visible packages; ${matchingApps.size} match. Page ${appPage + 1}.")
            // Page 2 of 45 matches drops 40 and shows the remaining 5.
            matchingApps.drop(appPage * 20).take(20).forEach { reviewedApp ->
                card(
                    reviewedApp.label,
                    "${reviewedApp.packageName}\nVersion: ${reviewedApp.version}\n${if (reviewedApp.system) "System app" else "User app"}\nInstalling package: ${reviewedApp.installer}"
                )
                button("Permissions: ${reviewedApp.label}") {
                    dialog().setTitle(reviewedApp.label).setMessage(
                        "Requested permissions reported by Android; granted does not mean recently used. Sensitive permissions alone do not prove malicious behavior.\n\n" +
                            reviewedApp.permissions.joinToString("\n").ifBlank { "No requested permissions reported." }
                    ).setPositiveButton("OK", null).show()
                }
                button("App settings: ${reviewedApp.label}") { openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, reviewedApp.packageName) }
                // System apps and this app itself get no uninstall help.
                if (!reviewedApp.system && reviewedApp.packageName != packageName) {
                    button("Uninstall help: ${reviewedApp.label}") {
                        showRecovery(RecoveryShortcut("Remove ${reviewedApp.label}", "Android's settings for ${reviewedApp.label} (${reviewedApp.packageName}) opens next. Check the app identity, tap Uninstall and review Android's confirmation. If it is your Home app, restore your original launcher first. If removal is blocked, use Fix unwanted apps for administrator guidance.\n\nUninstalling does not cancel a subscription. Guardian does not remove apps automatically.", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:${reviewedApp.packageName}"))
                    }
                }
            }
            if (matchingApps.isEmpty()) text("No visible apps match this filter.")
            if (appPage > 0) button("Previous apps") { appPage--; render() }
            // Shown only when apps remain past this page. With 45 matches on page 2, 3 * 20 = 60
            // is not below 45, so no Next button appears.
            if ((appPage + 1) * 20 < matchingApps.size) button("Next apps") { appPage++; render() }
        }
        classificationControls()
    }

}

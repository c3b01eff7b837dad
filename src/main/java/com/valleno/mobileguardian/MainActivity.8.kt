package com.valleno.mobileguardian

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.valleno.mobileguardian.core.configuration.GuardianSettings
import com.valleno.mobileguardian.monitoring.UsageSnapshot
import com.valleno.mobileguardian.ui.navigation.Destination
import com.valleno.mobileguardian.ui.theme.GuardianPalette
import com.valleno.mobileguardian.ui.theme.GuardianUi
import com.valleno.mobileguardian.ui.theme.RunningStatusView
import com.valleno.mobileguardian.updates.AvailableUpdate
import com.valleno.mobileguardian.updates.UpdateChecker
import com.valleno.mobileguardian.updates.UpdateVersions
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : OwnerProtectedActivity() {
    private lateinit var body: LinearLayout
    private var settings = GuardianSettings()
    private var palette = GuardianPalette.dark
    private var usage: UsageSnapshot? = null
    private var busy = false
    private var ready = false
    @Volatile private var resumed = false
    private var pendingUpdateRender = false
    private var updateCheckInFlight = false
    private var nextAutoUpdatePoll = 0L
    private var monitorResultsDialog: AlertDialog? = null
    private var activityIndicator: RunningStatusView? = null
    private var updateIndicator: RunningStatusView? = null
    private var availableUpdate: AvailableUpdate? = null
    private var announcedUpdateVersion: String? = null
    private var operationError: String? = null
    private var updateStatus = "Not checked. Update checks contact updates.example only on request or when the optional automatic check is enabled."
    private val updateIo: ExecutorService = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "update-io") }

    private fun monitoringStatus() {
        val vpn = guardian.vpnSnapshot
        val counters = guardian.counterSnapshot
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GuardianUi.panel(this@MainActivity, palette)
            setPadding(dp(12), dp(12), dp(12), dp(4))
        }
        body.addView(
            panel,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(8) }
        )
        // Order matters: preparing wins over running, and the combined message needs both flags
        // checked before either alone.
        val status = when {
            vpn.preparing -> "Preparing local VPN capture…"
            vpn.running && counters.running -> "VPN capture and aggregate counters are running"
            vpn.running -> "Local VPN capture is running"
            counters.running -> "Aggregate counters are running"
            else -> null
        }
        if (status != null) {
            val indicator = RunningStatusView(this, palette, status)
            activityIndicator = indicator
            panel.addView(
                indicator,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = dp(8) }
            )
        }
        if (vpn.running) {
            text("Capture information", 16, true, panel)
            text("Received ${bytes(vpn.received)} · Sent ${bytes(vpn.sent)}\n${vpn.connections} retained connections · ${vpn.dnsQuestions} visible DNS queries\n${vpn.blockedDnsQueries} DNS queries blocked by your rules · ${vpn.droppedMetadata} metadata packets dropped", 14, parent = panel)
        }
        // Start is offered only when capture is neither running nor preparing, so consent cannot
        // be requested twice.
        if (!vpn.running && !vpn.preparing) {
            button(getString(R.string.vpn_start), panel) {
                dialog().setTitle("Start VPN capture?")
                    .setMessage("Android will request VPN consent. This app forwards traffic locally and records connection/DNS metadata where visible. It does not inspect encrypted contents or provide a remote privacy tunnel. Stop any other VPN first. If forwarding fails, it stops and restores direct internet routing, which is then unmonitored. ${if (settings.recordHistory) "History is enabled." else "History is off; new metadata remains in memory."}")
                    .setNegativeButton("Cancel", null).setPositiveButton("Continue") { _, _ -> prepareVpnCapture() }.show()
            }
        } else if (resources.configuration.screenWidthDp >= 600) {
            button(getString(R.string.vpn_stop), panel) { confirmStopVpnCapture() }
        }
        if (!vpn.running && !vpn.preparing) {
            text(vpn.note, 14, parent = panel)
        }
    }

    private fun monitoringResults() {
        // This local body is the dialog text and hides the layout field of the same name inside
        // this method.
        val body = buildString {
            append("Snapshot: ${Date()}\n\n")
            append(counterText())
            append("\n\nRecent connections (up to 20)\n")
            // The last 20 entries are taken, then reversed so the final entry is listed first.
            val connections = guardian.liveConnections.takeLast(20).reversed()
            if (connections.isEmpty()) append("No connection observations available.")
            connections.forEach { append("\n\n${it.protocol} · ${it.remote}:${it.remotePort}\n${it.app}\nSent ${bytes(it.sent)}; received ${bytes(it.received)}; ${it.packets} IP packets. Last observed ${Date(it.last)}.") }
            usage?.let { snapshot ->
                append("\n\nAndroid usage: ${Date(snapshot.start)} to ${Date(snapshot.end)}\n")
                snapshot.transports.forEach { transport ->
                    append("\n${transport.transport}: ${transport.status}\n")
                    append("Received ${transport.received?.let(::bytes) ?: "unavailable"}; sent ${transport.sent?.let(::bytes) ?: "unavailable"}\n")
                    transport.apps.take(20).forEach { app ->
                        append("${app.label}: received ${bytes(app.received)}, sent ${bytes(app.sent)}\n")
                    }
                }
            }
            append("\n\nObservations are incomplete and do not prove delivery, identity or safety. This snapshot does not refresh automatically. Saved history is separate.")
        }
        // Any earlier results dialog is dismissed so repeated requests do not stack dialogs.
        monitorResultsDialog?.dismiss()
        monitorResultsDialog = dialog()
            .setTitle("Monitoring results").setMessage(body)
            .setPositiveButton("View Monitor") { _, _ -> navigate(Destination.LIVE) }
            .setNeutralButton("Network history") { _, _ -> navigate(Destination.HISTORY) }
            .setNegativeButton("Close", null).show()
    }

    /**
     * Rendering is postponed while busy and marked pending, so the latest update state is shown
     * once the operation ends.
     */
    private fun renderPreservingScroll() {
        if (!resumed || !ready || !::body.isInitialized) return
        if (busy) { pendingUpdateRender = true; return }
        pendingUpdateRender = false
        val scroll = body.parent as? ScrollView
        val y = scroll?.scrollY ?: 0
        // The scroll view is looked up again after render, and the restore is posted so it runs
        // after the new content has been laid out; scrolling at once could be clamped to the old
        // height.
        render()
        (body.parent as? ScrollView)?.let { view -> view.post { view.scrollTo(0, y) } }
    }

    private fun announceAvailableUpdate() {
        // Each version is announced at most once per activity instance, and never before
        // onboarding or while another operation runs.
        val update = availableUpdate ?: return
        if (!resumed || !ready || busy || !settings.onboarded ||
            isFinishing || isDestroyed || announcedUpdateVersion == update.version) return
        announcedUpdateVersion = update.version
        dialog()
            .setTitle("New release available: ${update.version}")
            .setMessage(
                "A newer version of Mobile Guardian is available.\n\n${update.description}\n\n" +
                    "Download opens your browser. Android will verify the signing key and ask you to approve installation."
            )
            .setNegativeButton("Later", null)
            .setPositiveButton("Download update") { _, _ -> openUpdate(update) }
            .show()
    }

    private fun checkUpdates(manual: Boolean) {
        // Automatic checks run only while resumed and enabled, and no check of either kind starts
        // while another is still in flight.
        if ((!manual && (!resumed || !settings.autoUpdateChecks)) || updateCheckInFlight) return
        updateCheckInFlight = true
        // The next automatic poll is pushed a minute ahead as soon as a check starts, whatever its
        // outcome.
        nextAutoUpdatePoll = SystemClock.elapsedRealtime() + 60_000L
        // The history epoch is captured on the UI thread before the worker starts, so a change
        // made while the check runs is detected afterwards.
        val epoch = guardian.historyEpoch.get()
        updateIo.execute {
            try {
                // The activity may have paused between scheduling and execution; an automatic
                // check then gives up, but a manual one still runs.
                if (!manual && !resumed) return@execute
                val database = guardian.database
                val now = System.currentTimeMillis()
                // A missing or unparsable stored timestamp counts as 0, which makes an automatic
                // check due.
                val lastCheck = database.value("last_update_check")?.toLongOrNull() ?: 0L
                if (!manual && !UpdateVersions.automaticCheckDue(now, lastCheck)) return@execute
                // The timestamp is written before contacting the server, so a failed or thrown
                // check still counts toward the automatic interval.
                database.set("last_update_check", now.toString())
                runOnUiThread { renderPreservingScroll() }
                // runCatching keeps network failures inside the result; the outer catch handles
                // errors from the database and from scheduling.
                val result = runCatching { UpdateChecker.check(applicationContext) }
                // Discard the result if the history epoch changed during the check.
                if (guardian.historyEpoch.get() != epoch) return@execute
                result.onSuccess { update ->
                    database.set("available_update", UpdateVersions.encode(update))
                }
                // Fields are written only on the UI thread; the worker passes values back through
                // runOnUiThread.
                runOnUiThread {
                    if (isDestroyed || isFinishing) return@runOnUiThread
                    result.fold(
                        onSuccess = { update ->
                            availableUpdate = update
                            if (manual && resumed && update != null) {
                                // Do not show the same update again immediately after the user inspected it.
                                announcedUpdateVersion = update.version
                            }
                            updateStatus = if (update == null) {
                                "Last checked ${Date(now)}: no newer matching release was advertised."
                            } else {
                                "Version ${update.version} is available."
                            }
                            if (manual && resumed) dialog()
                                .setTitle(if (update == null) "Update check complete" else "Update available: ${update.version}")
                                .setMessage(if (update == null) updateStatus else "${update.description}\n\nThe download opens your browser. Android will verify the signing key and ask you to install.")
                                .setNegativeButton("Close", null).apply {
                                    if (update != null) setPositiveButton("Download") { _, _ -> openUpdate(update) }
                                }.show()
                            renderPreservingScroll()
                            if (!manual) announceAvailableUpdate()
                        },
                        onFailure = {
                            updateStatus = "Update check failed: ${it.message?.take(200)}. This does not mean the app is up to date."
                            if (manual) {
                                operationError = updateStatus
                                renderPreservingScroll()
                            }
                        }
                    )
                }
            } catch (_: Exception) {
                runOnUiThread {
                    if (!isDestroyed) {
                        updateStatus = "Update check could not finish. Retry when the website and local storage are available."
                        if (manual) {
                            operationError = updateStatus
                            renderPreservingScroll()
                        }
                    }
                }
            } finally {
                // finally also runs for the early returns above, so the in-flight flag is always
                // cleared, and on the UI thread, where it is set.
                runOnUiThread {
                    updateCheckInFlight = false
                    updateIndicator?.visibility = View.GONE
                }
            }
        }
    }

    private fun openUpdate(update: AvailableUpdate) {
        // Only URLs accepted by downloadAllowed are opened; anything else is ignored without a
        // message.
        if (!UpdateVersions.downloadAllowed(update.downloadUrl)) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl)))
        } catch (_: ActivityNotFoundException) {
            operationError = "No browser is available. Visit https://updates.example/#apps-games from another browser."
            render()
        }
    }

    private fun recoverySetupControls(compact: Boolean = false) {
        if (settings.recoveryVerified) {
            // Compact and full layouts differ only in the card text; the actions are the same.
            if (compact) {
                card("Recovery confirmed by you", "You last confirmed the Recovery tile works. Review setup in Settings.")
                button("Review recovery setup") { reviewRecoverySetup(this) }
            } else {
                card("Recovery confirmed by you", "You tested the Guardian Recovery tile. Keep it in Quick Settings. This records your last confirmation; Android restrictions can still affect access.")
                button("Review recovery setup") { reviewRecoverySetup(this) }
            }
        } else {
            card(
                "Recovery not configured",
                if (compact) "Set up the Recovery tile before a launcher hides Guardian. You can keep using the app."
                else "Keep Guardian accessible if a launcher hides its icon.\n1. Add Guardian Recovery to Quick Settings.\n2. Swipe down twice and tap Guardian Recovery.\n3. Tap Confirm recovery works on that screen.\n\nYou can continue using Guardian; this reminder stays until you test and confirm. Adding the tile alone does not complete setup."
            )
            // Both setup actions stay visible until recovery is confirmed; adding the tile alone
            // leaves recoveryVerified unchanged.
            button("Add recovery tile") { addRecoveryTile(this) }
            button("How to test recovery") { showRecoveryTest(this) }
        }
    }

}

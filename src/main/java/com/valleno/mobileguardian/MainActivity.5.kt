package com.valleno.mobileguardian

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.CompoundButton
import com.valleno.mobileguardian.core.configuration.GuardianSettings
import com.valleno.mobileguardian.monitoring.ActivityHistoryService
import com.valleno.mobileguardian.monitoring.CounterSnapshot
import com.valleno.mobileguardian.monitoring.LocalAlerts
import com.valleno.mobileguardian.monitoring.UsageSnapshot
import com.valleno.mobileguardian.monitoring.VpnSnapshot
import com.valleno.mobileguardian.network.ResearchAccess
import com.valleno.mobileguardian.updates.AvailableUpdate
import java.io.File

class MainActivity : OwnerProtectedActivity() {
    private var activityHistoryProtected = false
    private var autoUpdateAttempted = false
    private var usageDays = 1
    private var usage: UsageSnapshot? = null
    private var busy = false
    private val onHistoryToggled = CompoundButton.OnCheckedChangeListener { _, checked ->
        if (busy) return@OnCheckedChangeListener; update("history", checked.toString())
    }
    private var settings: GuardianSettings = GuardianSettings()
    private var operationError: String? = null
    private var reviewingWelcome = false
    private fun selectUsageDays(which: Int) {
        // which is the picked row: 0 gives 1 day, 1 gives 7 and 2 gives 30. Clearing usage makes
        // the next render load figures for the new range.
        usageDays = listOf(1, 7, 30)[which]; usage = null; render()
    }

    private fun openAppDetails() =
        openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageName)

    private fun showThemeDialog() {
        val values = listOf("system", "dark", "light")
        dialog().setTitle("Appearance")
            .setSingleChoiceItems(
                arrayOf("System", "Dark", "Light"),
                values.indexOf(settings.theme)
            ) { picker, which ->
                picker.dismiss()
                update("theme", values[which])
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun showRetentionDialog() {
        val values = listOf(7, 30, 90)
        dialog().setTitle("Keep local history for")
            .setSingleChoiceItems(
                arrayOf("7 days", "30 days", "90 days"),
                values.indexOf(settings.retentionDays)
            ) { picker, which ->
                picker.dismiss()
                update("retention", values[which].toString())
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun showStorageInfo() {
        perform({ database ->
            val main = getDatabasePath("guardian.db")
            // The -wal and -shm files are included with the main file. A file that does not exist
            // has length 0, so it adds nothing to the total.
            val bytes = listOf(
                main,
                File(main.path + "-wal"),
                File(main.path + "-shm")
            ).sumOf { file -> file.length() }
            "${database.eventCount()} history records\n$bytes bytes in database files\n" +
                "Preferences and schema are included. Metadata only; raw packet payloads are not stored."
        }) { text -> dialog().setTitle("Local storage").setMessage(text).setPositiveButton("OK", null).show() }
    }

    private fun confirmClearHistory() = confirmClear(false)
    private fun confirmClearAll() = confirmClear(true)

    private fun showTerms() {
        perform("Terms and Conditions", {
            assets.open("guardian-terms.txt").bufferedReader().use { it.readText() }
        }) { text ->
            dialog().setTitle("Terms and Conditions")
                .setMessage(text).setPositiveButton("Close", null).show()
        }
    }

    private fun showPrivacy() {
        perform("Privacy information", {
            assets.open("guardian-privacy.txt").bufferedReader().use { it.readText() }
        }) { text ->
            dialog().setTitle("Guardian privacy information")
                .setMessage(text)
                .setPositiveButton("Close", null)
                .setNeutralButton("Website policy") { _, _ ->
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                    "https://vendor.example/mobile-guardian/privacy"
                                )
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        // When no app can open the link, the contact details are shown in the app.
                        operationError = "Privacy contact: privacy@vendor.example. The notice is also available here offline."
                        render()
                    }
                }
                .show()
        }
    }

    private fun showDataRequests() {
        dialog().setTitle("Server and account data requests")
            .setMessage(
                "Local Clear history does not delete server data. Delete a device trial from AI web research using its saved access. " +
                    "For website-account deletion or other privacy requests, contact privacy@vendor.example. " +
                    "Never send passwords, PINs or access tokens. The business must verify and handle the request; opening email does not delete an account."
            )
            .setNegativeButton("Close", null)
            .setPositiveButton("Open email app") { _, _ ->
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_SENDTO,
                            Uri.parse(
                                "mailto:privacy@vendor.example" + "?subject=" +
                                    Uri.encode("Mobile Guardian data request")
                            )
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    // When no email app is installed, the address and the warning are shown in the
                    // app.
                    operationError = "Email privacy@vendor.example for a Mobile Guardian data request. Do not include passwords or access tokens."
                    render()
                }
            }.show()
    }

    private fun showLicense() {
        perform("Runtime license", {
            assets.open("notices/Apache-2.0.txt").bufferedReader().use { it.readText() }
        }) { text ->
            dialog().setTitle("Apache License 2.0").setMessage(text).setPositiveButton("Close", null).show()
        }
    }

    private fun showPermissionGuide() = permissionGuide()

    private fun checkUpdatesNow() = checkUpdates(true)

    private fun openUpdateChoice(update: AvailableUpdate) = openUpdate(update)

    private fun toggleAutoUpdates() {
        // Turning checks off needs no prompt. Turning them on first shows what the checks send.
        if (settings.autoUpdateChecks) update("auto_updates", "false") else {
            dialog().setTitle("Check for updates while using the app?")
                .setMessage("On app open and at most every 15 minutes while it is in the foreground, request public release metadata from vendor.example. The website may log the request. No monitoring records or device identifiers are sent. No automatic download or installation occurs.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Enable") { _, _ -> autoUpdateAttempted = false; update("auto_updates", "true") }.show()
        }
    }

    private fun showNotices() {
        perform("Open-source notices", {
            assets.open("notices/NOTICE.txt").bufferedReader().use { it.readText() }
        }) { notice ->
            dialog().setTitle("Open-source notices").setMessage(notice).setPositiveButton("OK", null).show()
        }
    }

    private fun saveForwardingSource() {
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, "mobile-guardian-forwarding-source.zip"),
                807 // request code for saving the source archive
            )
        } catch (e: ActivityNotFoundException) {
            // The error is shown in the app when no app can create the document.
            operationError = "No document provider is available to save the source archive."
            render()
        }
    }

    private fun showLimitations() = limitations()

    private fun resetWelcome() {
        // Only the copy in memory changes. The stored welcomeConfirmed is left as it is.
        reviewingWelcome = true; settings = settings.copy(welcomeConfirmed = false); render()
    }

    private fun update(key: String, value: String) {
        // Turning history off or shortening retention needs owner confirmation while history is protected.
        if (activityHistoryProtected &&
            ((key == "history" && value == "false") ||
                (key == "retention" && (value.toIntOrNull() ?: settings.retentionDays) < settings.retentionDays))
        ) {
            // confirm's result is checked: on false the screen is re-rendered so the control goes
            // back to its saved state. In every case this returns here, and the change is applied
            // only from the callback.
            if (!getHistoryOwner().confirm("Change protected activity-history settings") { updateAuthorized(key, value) }) render()
            return
        }
        updateAuthorized(key, value)
    }

    private fun updateAuthorized(key: String, value: String) {
        if (key == "history" && value == "false")
            // Stop history collection right away.
            stopService(Intent(this, ActivityHistoryService::class.java))
        perform({
            it.set(key, value)
            val current = it.settings()
            // Pruning runs with the retention that was just saved, so a shorter period deletes
            // older records straight away.
            it.cleanUp(System.currentTimeMillis(), current.retentionDays)
            current
        }) { settings = it; refreshReviewState() }
    }

    private fun confirmClear(clearWholeDatabase: Boolean) {
        dialog()
            .setTitle(if (clearWholeDatabase) "Delete all local data?" else "Clear local history?")
            .setMessage(
                if (clearWholeDatabase) {
                    "This stops monitoring, removes history, imported rules and review preferences, and returns to onboarding. Owner security is kept. This cannot be undone."
                } else {
                    "This stops monitoring and deletes local history, findings and imported observation metadata. Preferences and classification rules stay saved. This cannot be undone."
                }
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                getHistoryOwner().confirm("Delete protected history or reset Guardian") { clearAuthorized(clearWholeDatabase) }
            }
            .show()
    }

    private fun clearAuthorized(clearWholeDatabase: Boolean) {
        // Collection is stopped and flagged as suppressed, and the epoch is advanced, before any
        // in-memory or stored data is cleared.
        stopService(Intent(this, ActivityHistoryService::class.java))
        getGuardian().suppressMonitorHistory = true
        getGuardian().historyEpoch.incrementAndGet()
        stopLimitedMonitoring()
        stopVpnCapture()
        LocalAlerts.cancel(this)
        // Every live list and snapshot is replaced inside one hold of monitorStateLock, so code
        // that holds the same lock sees all of them reset together.
        synchronized(getGuardian().monitorStateLock) {
            getGuardian().ephemeralFindings = emptyList()
            getGuardian().ephemeralObservations = emptyList()
            getGuardian().liveConnections = emptyList()
            getGuardian().liveDns = emptyList()
            getGuardian().counterSnapshot = CounterSnapshot()
            getGuardian().vpnSnapshot = VpnSnapshot()
        }
        perform({ database ->
            if (clearWholeDatabase) {
                // A full reset also removes the saved research access. Clearing only history keeps
                // it.
                database.reset()
                ResearchAccess.clear(applicationContext)
            } else {
                database.clearHistory()
            }
            database.settings()
        }) { saved -> clearAuthorizedDone(this, clearWholeDatabase, saved) }
    }

}

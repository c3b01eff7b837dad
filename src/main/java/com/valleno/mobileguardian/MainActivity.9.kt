package com.valleno.mobileguardian

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import com.valleno.mobileguardian.core.configuration.GuardianSettings
import com.valleno.mobileguardian.network.DomainRule
import com.valleno.mobileguardian.network.Finding
import com.valleno.mobileguardian.ui.navigation.Destination
import com.valleno.mobileguardian.ui.theme.GuardianPalette
import com.valleno.mobileguardian.ui.theme.GuardianUi
import com.valleno.mobileguardian.updates.AvailableUpdate

class MainActivity : OwnerProtectedActivity() {
    private var palette = GuardianPalette.dark
    private lateinit var page: LinearLayout
    private lateinit var contentRow: LinearLayout
    private var settings = GuardianSettings()
    private var destination = Destination.DASHBOARD
    private var ready = false
    private var reviewingWelcome = false
    private var operationError: String? = null
    private var startNavigationButton: Button? = null
    private var busy = false
    private var backCallback: Any? = null

    private fun recoveryControls(includeActivityHistory: Boolean = true) {
        if (includeActivityHistory) button("View Monitor") { navigate(Destination.LIVE) }

        text("App & payment help", 20, true)
        button("About app & payment help") { appPaymentInformation() }
        button("Keep recovery accessible if my icon is hidden") { RecoveryTileSetup.show(this) }
        // Fixed indices: RecoveryActions.apps must hold at least two entries, home screen first
        // and uninstall second.
        button("Restore my home screen") { showRecovery(RecoveryActions.apps[0]) }
        button("Find an app to uninstall") { showRecovery(RecoveryActions.apps[1]) }
        button("Fix unwanted apps") { recoveryMenu("Fix unwanted apps", RecoveryActions.apps) }
        button("Manage subscriptions & charges") {
            recoveryMenu("Manage subscriptions & charges", RecoveryActions.payments)
        }
    }

    private fun recoveryMenu(title: String, actions: List<RecoveryShortcut>) {
        RecoveryGuide(this, palette, ::dialog).menu(title, actions)
    }

    private fun showRecovery(shortcut: RecoveryShortcut) {
        RecoveryGuide(this, palette, ::dialog).show(shortcut)
    }

    private fun openSettings(action: String, packageName: String? = null) {
        try {
            val intent = Intent(action)
            // App-specific Settings screens identify the app by a "package:" URI.
            if (packageName != null) intent.data = Uri.parse("package:$packageName")
            // The notification settings screen takes the target app through EXTRA_APP_PACKAGE, and
            // that is always this app's own package, not the packageName argument.
            if (action == Settings.ACTION_APP_NOTIFICATION_SETTINGS) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.packageName)
            }
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            operationError =
                "This Settings screen is not available on this device. Open Android Settings manually, then retry the review."
            render()
        } catch (_: SecurityException) {
            operationError = "Android blocked this Settings screen. Open Android Settings manually."
            render()
        }
    }

    private fun navigation() {
        // Wide screens get a side menu; narrow ones a bottom bar with a "More" picker.
        if (resources.configuration.screenWidthDp >= 600) {
            val menuScroll = ScrollView(this)
            val menu = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            menuScroll.addView(menu)
            Destination.entries.forEach { target ->
                val button = button(target.title, menu) { navigate(target) }
                button.isSelected = destination == target
                button.contentDescription =
                    target.title + if (button.isSelected) ", selected" else ""
            }
            button("Activity history", menu) { startActivity(Intent(this, ActivityHistoryActivity::class.java)) }
            // Index 0 puts the side menu before the content already in the row.
            contentRow.addView(menuScroll, 0, LinearLayout.LayoutParams(dp(200), MATCH_PARENT).apply {
                marginEnd = dp(16)
            })
            return
        }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            background = GuardianUi.panel(this@MainActivity, palette)
            setPadding(dp(4), dp(6), dp(4), dp(6))
        }
        val primary = listOf(Destination.DASHBOARD, Destination.START, Destination.LIVE)
        primary.forEach { target ->
            val startMode = target == Destination.START &&
                (guardian.vpnSnapshot.running || guardian.vpnSnapshot.preparing)
            val label = when {
                startMode -> "Stop"
                target == Destination.DASHBOARD -> "Home"
                target == Destination.START -> "Start"
                else -> "Monitor"
            }
            bar.addView(Button(this).apply {
                if (target == Destination.START) startNavigationButton = this
                text = label
                isAllCaps = false
                minHeight = dp(56)
                // In stop mode the Start slot acts as a stop action, so it is never shown as the
                // selected page.
                isSelected = destination == target && !startMode
                setTextColor(if (isSelected) palette.accent else palette.muted)
                GuardianUi.button(this, palette, emphasized = startMode, selected = true, compact = true)
                contentDescription = when {
                    startMode -> "Stop VPN capture, opens confirmation"
                    else -> target.title + if (isSelected) ", selected" else ""
                }
                setOnClickListener {
                    // Taps are ignored while an operation is in progress.
                    if (busy) return@setOnClickListener
                    // The VPN state is read again at tap time, so the action follows the current
                    // state even if the label is stale.
                    if (target == Destination.START &&
                        (guardian.vpnSnapshot.running || guardian.vpnSnapshot.preparing)
                    ) confirmStopVpnCapture() else navigate(target)
                }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                marginStart = dp(3)
                marginEnd = dp(3)
            })
        }
        bar.addView(Button(this).apply {
            text = getString(R.string.more_destinations)
            isAllCaps = false
            minHeight = dp(56)
            setTextColor(palette.accent)
            // "More" is highlighted when the current screen is not one of the three bar entries.
            isSelected = destination !in primary
            GuardianUi.button(this, palette, selected = true, compact = true)
            contentDescription =
                "More screens" + if (destination !in primary) ", ${destination.title} selected" else ""
            setOnClickListener {
                if (busy) return@setOnClickListener
                dialog().setTitle("Explore Guardian")
                    .setSingleChoiceItems(
                        (Destination.entries.map { it.title } + "Activity history").toTypedArray(),
                        destination.ordinal
                    ) { menu, selection ->
                        menu.dismiss()
                        // The picker lists every destination and then "Activity history", so an
                        // index equal to Destination.entries.size can only mean that last extra
                        // item.
                        if (selection == Destination.entries.size) startActivity(
                            Intent(
                                this@MainActivity,
                                ActivityHistoryActivity::class.java
                            )
                        )
                        else navigate(Destination.entries[selection])
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
            marginStart = dp(3)
            marginEnd = dp(3)
        })
        page.addView(bar)
    }

    private fun refreshStartNavigation() {
        val button = startNavigationButton ?: return
        // A capture that is still preparing counts as running, so it can be stopped before it
        // finishes starting.
        val confirmStop = guardian.vpnSnapshot.running || guardian.vpnSnapshot.preparing
        val label = if (confirmStop) "Stop" else "Start"
        val selected = !confirmStop && destination == Destination.START
        // Skip re-styling when the label and the selection already match, since this can be called
        // without a rebuild.
        if (button.text.toString() == label && button.isSelected == selected) return
        button.text = label
        button.isSelected = selected
        GuardianUi.button(button, palette, emphasized = confirmStop, selected = true, compact = true)
        button.contentDescription =
            if (confirmStop) "Stop VPN capture, opens confirmation" else "Start${if (selected) ", selected" else ""}"
    }

    // Registers a back callback only while back should return to the welcome flow or the dashboard.
    private fun updateBackHandling() {
        // Below API 33, onBackPressed applies the same rules.
        if (Build.VERSION.SDK_INT < 33) return
        // && binds tighter than ||. Back is intercepted on the welcome review before onboarding,
        // or on any non-dashboard screen after it, and never before the first load is ready.
        val intercept =
            ready && (!settings.onboarded && reviewingWelcome || settings.onboarded && destination != Destination.DASHBOARD)
        val existing = backCallback
        // Register at most one callback. Dropping it when back should not be intercepted lets the
        // system handle back normally again.
        if (intercept && existing == null) {
            val callback = OnBackInvokedCallback {
                if (!settings.onboarded && reviewingWelcome) {
                    reviewingWelcome = false
                    load()
                } else {
                    navigate(Destination.DASHBOARD)
                }
            }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback
            )
            backCallback = callback
        } else if (!intercept && existing != null) {
            // The field is typed Any? so it does not name OnBackInvokedCallback, a type that only
            // exists from API 33. It is only ever set in the branch above, so the cast holds.
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(existing as OnBackInvokedCallback)
            backCallback = null
        }
    }

    @Deprecated("Legacy back dispatch for API 26-32")
    override fun onBackPressed() {
        if (!settings.onboarded && reviewingWelcome) {
            reviewingWelcome = false
            load()
        } else if (ready && settings.onboarded && destination != Destination.DASHBOARD) navigate(Destination.DASHBOARD)
        else super.onBackPressed()
    }

    private data class ReviewState(
        val settings: GuardianSettings,
        val rules: List<DomainRule>,
        val findings: List<Finding>,
        val observations: List<String>,
        val history: List<String>,
        val connections: List<String>,
        val update: AvailableUpdate?,
        val shortcut: String?,
        val historyProtected: Boolean,
    )
}

package com.valleno.mobileguardian

import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valleno.mobileguardian.core.configuration.GuardianSettings
import com.valleno.mobileguardian.data.database.GuardianDatabase
import com.valleno.mobileguardian.ui.navigation.Destination
import com.valleno.mobileguardian.ui.theme.GuardianPalette
import com.valleno.mobileguardian.ui.theme.GuardianUi
import com.valleno.mobileguardian.ui.theme.RunningStatusView
import com.valleno.mobileguardian.updates.AvailableUpdate

class MainActivity : OwnerProtectedActivity() {
    private var ready = false
    private var reviewingWelcome = false
    private var busy = false
    private var settings = GuardianSettings()
    private var destination: Destination = Destination.DASHBOARD
    private var palette = GuardianPalette.dark
    private var updateCheckInFlight = false
    private var availableUpdate: AvailableUpdate? = null
    private var operationError: String? = null
    private var startNavigationButton: Button? = null
    private var activityIndicator: RunningStatusView? = null
    private var updateIndicator: RunningStatusView? = null
    private var renderedMonitorState = ""
    private val expandedSections = mutableSetOf<String>()
    private lateinit var page: LinearLayout
    private lateinit var body: LinearLayout
    private lateinit var contentRow: LinearLayout

    /**
     * Only "dark" forces dark. "system" follows the night-mode bit, and every other value gives
     * the light palette.
     */
    private fun dark() = settings.theme=="dark" || (settings.theme=="system" && (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES)

    /**
     * Compared in finishPerform against the value captured when an operation started. Any mismatch
     * discards that operation's result.
     */
    private var generation = 0
    /**
     * The result is truncated, e.g. 16 at density 2.625 gives 42, and 1 at density 0.75 gives 0.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun dialog() = GuardianUi.dialog(this, palette)

    private fun skeleton() {
        startNavigationButton = null
        activityIndicator = null
        updateIndicator = null
        palette = if (dark()) GuardianPalette.dark else GuardianPalette.light
        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GuardianUi.background(palette)
            setPadding(dp(16), dp(12), dp(16), dp(8))
            // This listener replaces the padding instead of adding to it. Each side is the base
            // padding from above plus the system bar or cutout inset, e.g. top = 12dp + a 24px
            // status bar.
            setOnApplyWindowInsetsListener { view, windowInsets ->
                if (Build.VERSION.SDK_INT >= 30) {
                    val insets = windowInsets.getInsets(
                        android.view.WindowInsets.Type.systemBars() or
                            android.view.WindowInsets.Type.displayCutout()
                    )
                    view.setPadding(
                        dp(16) + insets.left,
                        dp(12) + insets.top,
                        dp(16) + insets.right,
                        dp(8) + insets.bottom
                    )
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        dp(16) + windowInsets.systemWindowInsetLeft,
                        dp(12) + windowInsets.systemWindowInsetTop,
                        dp(16) + windowInsets.systemWindowInsetRight,
                        dp(8) + windowInsets.systemWindowInsetBottom
                    )
                }
                // Insets are returned unconsumed so child views still receive them.
                windowInsets
            }
        }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Fills the viewport so a short body still stretches to the full scroll height.
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(body) }
        contentRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Zero width with weight 1 gives the scroll view all remaining width in the row.
            addView(scroll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        // Zero height with weight 1 makes the content fill the page height left after padding.
        page.addView(contentRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(page)
        GuardianUi.systemBars(this, palette)
        // The new page has only just been attached by setContentView, so insets are requested
        // again for the listener to run.
        page.requestApplyInsets()
    }

    private fun text(value: String, size: Int = 16, bold: Boolean = false, parent: LinearLayout = body) = TextView(this).apply {
        text = value
        setTextSize(size.toFloat())
        setTextColor(if (bold) palette.text else palette.muted)
        if (bold) setTypeface(null, Typeface.BOLD)
        setPadding(dp(2), dp(6), dp(2), dp(8))
        // Accessibility headings need API 28 and are set only for bold text of size 20 or more.
        if (Build.VERSION.SDK_INT >= 28 && bold && size >= 20) isAccessibilityHeading = true
    }.also(parent::addView)

    private fun button(label: String, parent: LinearLayout = body, action: () -> Unit = {}) = Button(this).apply {
        text = label
        isEnabled = !busy
        GuardianUi.button(this, palette)
        // busy is checked again at click time. A button built before an operation began may still
        // be enabled.
        setOnClickListener { if (!busy) action() }
        parent.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
    }

    private fun card(title: String, detail: String) {
        val cardLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GuardianUi.panel(context, palette)
            setPadding(dp(18), dp(14), dp(18), dp(16))
        }
        val cardParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cardParams.topMargin = dp(10)
        cardParams.bottomMargin = dp(6)
        body.addView(cardLayout, cardParams)
        text(title, 18, true, cardLayout)
        text(detail, parent = cardLayout)
    }

    /**
     * Expansion state is keyed by title in expandedSections, so it survives re-renders. Two cards
     * with the same title share one state.
     */
    private fun disclosureCard(title: String, summary: String, detail: String) {
        val cardLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GuardianUi.panel(context, palette)
            setPadding(dp(18), dp(14), dp(18), dp(12))
        }
        val cardParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cardParams.topMargin = dp(10)
        cardParams.bottomMargin = dp(8)
        body.addView(cardLayout, cardParams)
        text(title, 18, true, cardLayout)
        text(summary, parent = cardLayout)
        val detailLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (title in expandedSections) View.VISIBLE else View.GONE
        }
        val toggle = Button(this).apply {
            GuardianUi.button(this, palette, secondary = true)
            setOnClickListener {
                // The new state is read from the current visibility before it is flipped.
                val expanded = detailLayout.visibility != View.VISIBLE
                detailLayout.visibility = if (expanded) View.VISIBLE else View.GONE
                if (expanded) expandedSections.add(title) else expandedSections.remove(title)
                updateToggle(detailLayout, this, title)
            }
        }
        // Sets the initial label and description to match visibility restored from
        // expandedSections.
        updateToggle(detailLayout, toggle, title)
        cardLayout.addView(toggle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        text(detail, parent = detailLayout)
        cardLayout.addView(detailLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun capabilityDetails() = "Available: device/app reviews, local VPN forwarding and connection metadata, visible DNS questions, local classification, findings/history, and limited aggregate counters.\n\n" +
        "Capture is an early implementation: unsupported IP framing/protocols or a network change stop it and restore direct routing. " +
        "It is not a firewall, anonymity service or spyware verdict. Encrypted traffic contents and encrypted DNS are not decoded."

    private fun appPaymentInformation() {
        dialog().setTitle("About app & payment help")
            .setMessage(
                "These shortcuts open Android settings or official account pages. " +
                    "You choose what to change and review the next confirmation.\n\n" +
                    "Guardian does not remove apps, cancel subscriptions or block payments automatically. " +
                    "Uninstalling an app does not cancel a subscription."
            )
            .setPositiveButton("Close", null)
            .show()
    }

    private fun navigate(next: Destination) {
        destination = next
        // Scrolling is posted because the new ScrollView has not been laid out yet. body.parent
        // already refers to the ScrollView built by render.
        render()
        (body.parent as? ScrollView)?.post {
            (body.parent as? ScrollView)?.scrollTo(0, 0)
        }
    }

    private fun render() {
        // Screen capture is allowed only on the unlocked start page after onboarding.
        window.setFlags(
            if (destination == Destination.START && getGuardian().ownerUnlocked && settings.onboarded)
                0
            else
                WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // Recorded before the rebuild, so it holds the monitor state this screen was drawn for.
        renderedMonitorState = monitorState()
        updateBackHandling()
        // The whole view tree is rebuilt on every render. skeleton clears the old button and
        // indicator references and recomputes the palette, so a theme change applies here.
        skeleton()
        // Until onboarding is done, no header, destination page or navigation is drawn.
        if (!settings.onboarded) {
            onboarding()
            return
        }
        GuardianUi.brandHeader(body, palette)
        // Back is offered on every page except the dashboard.
        if (destination != Destination.DASHBOARD) button("Back") { navigate(Destination.DASHBOARD) }
        if (updateCheckInFlight) RunningStatusView(this, palette, "Checking for updates…").also {
            updateIndicator = it
            body.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        availableUpdate?.let { update ->
            card("New release available", "Mobile Guardian ${update.version} is ready to download. Android will ask you to approve installation.")
            button("Update available: ${update.version} · Download") { openUpdate(update) }
        }
        text(destination.title, 30, true)
        text(destination.subtitle)
        operationError?.let {
            card("Action unavailable", it)
            // Clearing the error alone would leave the card on screen, so the page is rendered
            // again.
            button("Dismiss message") { operationError = null; render() }
        }
        when (destination) {
            Destination.DASHBOARD -> dashboard()
            Destination.LIVE -> live()
            Destination.START -> startPage()
            Destination.APPS -> apps()
            Destination.DESTINATIONS -> destinations()
            Destination.AUDIT -> audit()
            Destination.ALERTS -> alerts()
            Destination.HISTORY -> history()
            Destination.SETTINGS -> settingsPage()
        }
        navigation()
    }

    private fun onboarding() {
        GuardianUi.brandHeader(body, palette)
        // Back returns to the normal screens when the welcome page is only being reviewed.
        // Otherwise it closes the activity.
        button("Back") { if (reviewingWelcome) { reviewingWelcome = false; load() } else finish() }
        text("A clearer view of your device", 30, true)
        text("Welcome to Mobile Guardian", 20, true)
        recoverySetupControls()
        card("Private by design", "Local reviews need no account or monitoring backend. Inventory stays in memory. With history enabled, connection/DNS metadata, findings, imported capture metadata and session summaries are saved locally with retention. No raw packet payloads are stored. Optional update checks contact updates.example. Optional AI research sends only your consented query to the configured service and its providers; trial/account credits apply.")
        card("Know what works", "Available: device/app reviews, optional local VPN forwarding and connection/DNS metadata, aggregate counters, local list classification and evidence-based review findings. Early VPN capture stops on unsupported traffic or network changes and restores direct routing. This is a review tool, not proof of spying or leak prevention.")
        card("Permissions stay in your control", "VPN consent is requested only when you start local capture. Notification permission is requested only when you start a visible session or enable alerts. Usage access is optional. No certificates are installed. VPN traffic is forwarded locally; it is not sent to a remote VPN server.")
        card("Know the limits", "Encrypted contents, messages and encrypted DNS are not decoded. Some Android/system/profile traffic is excluded from VPN visibility. Unsupported packets, network changes or service failures stop monitoring; direct traffic then resumes unmonitored. No spying, anonymity or leak-blocking guarantee is made.")
        card("Manage your local records", "Settings offers 7, 30 or 90 day retention, history controls and confirmed deletion. Default retention is 30 days. Disable history to keep new findings and imported observations only in process memory. Imported classification rules stay saved until you remove them or reset all data.")
        button("Continue to dashboard") {
            reviewingWelcome = false
            // The flag is written first and settings are then reread from the database, so the
            // screen reflects what was saved.
            perform({ it.set("onboarded", "true"); it.settings() }) {
                settings = it; ready = true; render()
            }
        }
    }

    companion object {
        /**
         * The content description spells out the state, because the arrow glyphs alone say little
         * to a screen reader.
         */
        private fun updateToggle(layout: LinearLayout, button: Button, title: String) {
            val expanded = layout.visibility == View.VISIBLE
            button.text = if (expanded) "Read less ▴" else "Read more ▾"
            button.contentDescription = "$title: ${if (expanded) "expanded, read less" else "collapsed, read more"}"
        }

        // Completes a background operation unless the activity is gone or a newer operation has started.
        private fun <T> finishPerform(
            activity: MainActivity,
            generation: Int,
            controls: List<Button>,
            indicator: RunningStatusView,
            result: Result<T>,
            done: (T) -> Unit,
            label: String,
            work: (GuardianDatabase) -> T
        ) {
            // A result is dropped when the activity is finishing or destroyed, or when generation
            // has moved on since the work started. In that case busy, the controls and the
            // indicator are left as they are, because the newer operation now owns them.
            if (activity.isFinishing || activity.isDestroyed || activity.generation != generation) return
            activity.busy = false
            controls.forEach { it.isEnabled = true }
            (indicator.parent as? ViewGroup)?.removeView(indicator)
            // On failure the whole screen is replaced by an error page. Retry reruns the same work
            // and completion with the same label.
            result.fold(
                onSuccess = done,
                onFailure = { error ->
                    activity.skeleton()
                    activity.text("$label unavailable", 24, true)
                    activity.text("The operation did not finish. A previous change may already have been saved. Reopen to check the actual state. ${error.message?.take(240) ?: "No further error detail is available."}")
                    activity.button("Retry") { activity.perform(label, work, done) }
                    activity.button("Reopen saved state") { activity.load() }
                }
            )
        }
    }
}

/*
 * Runs a single-screen hub of protection tools that rebuilds its whole view tree on every render
 * and switches between a menu and several tool pages by a string section key plus a back stack of
 * earlier sections. Typed text is kept in fields rather than in the views, so each navigation
 * first copies the input views into those fields with captureInputs and then calls render, which
 * throws away and recreates every view. Stored settings and domain rules are read on app.io after
 * a first render with defaults. Research network calls run on a dedicated single-thread executor,
 * and each reply is applied on the UI thread only while the activity is alive and the
 * researchGeneration counter still matches the value taken when the job started.
 */
package com.valleno.mobileguardian

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import com.valleno.mobileguardian.network.DomainProtectionPolicy
import com.valleno.mobileguardian.network.ProtectionChecks
import com.valleno.mobileguardian.network.ProtectionStorage
import com.valleno.mobileguardian.network.ResearchAccess
import com.valleno.mobileguardian.network.ResearchClient
import com.valleno.mobileguardian.network.ResearchReport
import com.valleno.mobileguardian.ui.theme.GuardianPalette
import com.valleno.mobileguardian.ui.theme.GuardianUi

import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ProtectionActivity : OwnerProtectedActivity() {
    private val app get() = application as GuardianApplication
    private lateinit var body: LinearLayout
    private var palette = GuardianPalette.light

    /**
     * Keys are the valid section names and values are the page titles. The map keeps insertion
     * order, so the menu buttons appear in this order, and the keys are also used to reject
     * unknown sections restored from saved state.
     */
    private val tools = linkedMapOf(
        "check" to "Check message or link",
        "call" to "Check a suspicious call",
        "rules" to "Domain blocking rules",
        "research" to "AI web research",
        "wifi" to "Public Wi-Fi safety",
        "cellular" to "Cellular network safety",
    )
    /**
     * "menu" is the one section that is not a key of tools; render draws the tool list for it
     * instead of a tool page.
     */
    private var section = "menu"
    /**
     * Holds the sections to return to. select pushes the current section and goBack pops the last
     * one. For example, menu → call → research leaves [menu, call], and one Back returns to call.
     */
    private val backStack = mutableListOf<String>()
    /**
     * Result text per section, so switching pages shows each page's own last message; result and
     * setResult always act on the current section.
     */
    private val pageResults = linkedMapOf<String, String>()
    private fun result() = pageResults[section]
    private fun setResult(value: String?) {
        if (value == null) pageResults.remove(section) else pageResults[section] = value
    }
    private var message = ""
    /**
     * False until the stored policy decodes and again while a rule save is in flight; the check
     * and save buttons are disabled while it is false.
     */
    private var loaded = false
    private var policy = DomainProtectionPolicy()
    private var callNotes = ""
    /**
     * Either "general" or "call"; it picks the research page headings and is sent with the
     * research request.
     */
    private var researchKind = "general"
    private var endpointInput: EditText? = null
    private var tokenInput: EditText? = null
    private var queryInput: EditText? = null
    /**
     * A single worker thread, so enrolment, balance, research, feedback and deletion calls run one
     * at a time in the order they were submitted.
     */
    private val researchIo: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Bumped when a research job starts or when the page is cleared, reset or destroyed. A reply
     * compares it with the id it captured. For example, a job started with id 3 finds 4 after
     * "Clear online query and report" and is dropped.
     */
    private var researchGeneration = 0
    /**
     * Disables the research buttons while a job is pending; every path that bumps the generation
     * resets it, because the dropped reply will never clear it.
     */
    private var researchBusy = false
    private var researchReport: ResearchReport? = null
    private var researchEndpoint = ""
    /**
     * The trial token or account key sent with research calls; the check for the trial prefix
     * decides whether the delete-trial button appears.
     */
    private var researchCode = ""
    private var researchQuery = ""
    private var callInput: EditText? = null
    private var blockInput: EditText? = null
    private var allowInput: EditText? = null
    private var enabledInput: CheckBox? = null
    /**
     * Rule editor input kept across renders; null shows the stored policy.
     */
    private var blockDraft: String? = null
    /**
     * Same rule as blockDraft: a null value falls back to the stored policy's allowed list or
     * enabled flag when the editor is drawn.
     */
    private var allowDraft: String? = null
    private var enabledDraft: Boolean? = null
    /**
     * Held untyped and cast back only on API 33+, where it was registered.
     */
    private var backCallback: Any? = null
    /**
     * -1 means the balance is unknown. Any value of zero or more came from a server reply and is
     * shown as the confirmed balance.
     */
    private var creditsRemaining = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.GuardianTheme)
        super.onCreate(savedInstanceState)
        // When the inherited owner check is not ready, the method stops here with no content, back
        // handling or background load.
        if (!ownerContentReady) return
        // FLAG_SECURE keeps pasted messages, tokens and reports out of screenshots and the
        // recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A restored page name is accepted only if it is "menu" or a tools key; anything else
        // falls back to the menu.
        section = savedInstanceState?.getString("tool_page")
            ?.takeIf { it == "menu" || it in tools } ?: "menu"
        // Filters the restored back stack by the same rule, so goBack can never land on an unknown
        // section.
        backStack.addAll(savedInstanceState?.getStringArrayList("tool_back_stack").orEmpty()
            .filter { it == "menu" || it in tools })
        // Shared text is read only on a fresh start. On recreation the message is not restored,
        // because message lives only in memory.
        if (ownerFreshStart) receiveSharedText(intent)
        // From Android 13 the back gesture goes through this callback. Older versions use the
        // deprecated onBackPressed override below, and both end in goBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val callback = OnBackInvokedCallback { goBack() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback,
            )
            backCallback = callback
        }
        researchEndpoint = getString(R.string.guardian_research_endpoint)
        render()
        // Settings, the stored policy and saved research access are read off the UI thread. Each
        // read is wrapped separately, so one failure does not hide the others.
        app.io.execute {
            val settingsResult = runCatching { app.database.settings() }
            val policyResult = runCatching {
                ProtectionStorage.decode(app.database.value("protection_policy"))
            }
            val savedResearch = ResearchAccess.load(applicationContext)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Anything typed during the first render is copied into the fields before the
                // reload redraws the page.
                captureInputs()
                // Rule fields shown before the load held the default policy, not the stored one.
                blockDraft = null; allowDraft = null; enabledDraft = null
                val settings = settingsResult.getOrNull()
                // Dark when the setting is "dark", or when it is anything but "light" and the
                // system is in night mode. A failed settings read gives null and therefore follows
                // the system.
                palette = if (settings?.theme == "dark" || settings?.theme != "light" &&
                    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
                ) GuardianPalette.dark else GuardianPalette.light
                // A failed decode leaves loaded false, which keeps the save button disabled, so
                // default rules cannot be written over the stored ones.
                loaded = policyResult.isSuccess
                policy = policyResult.getOrNull() ?: DomainProtectionPolicy()
                // Saved access is applied only if the user has not already typed a code, so a
                // typed token is not replaced by the stored one.
                if (savedResearch != null && researchCode.isBlank()) {
                    researchEndpoint = savedResearch.first
                    researchCode = savedResearch.second
                }
                // Shown on whatever section is current when the load finishes.
                if (!loaded) setResult("Local rules could not be loaded. Retry by reopening; no rules were overwritten.")
                render()
            }
        }
    }

    /**
     * A new intent resets the screen. Bumping the generation makes any pending research reply drop
     * itself, and the pending job's busy flag is cleared with it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        researchGeneration += 1
        researchBusy = false
        researchReport = null
        section = "menu"
        backStack.clear()
        pageResults.clear()
        receiveSharedText(intent)
        render()
    }

    /**
     * Only the section and back stack are saved. Typed text, results and tokens are left out, so
     * they do not survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("tool_page", section)
        outState.putStringArrayList("tool_back_stack", ArrayList(backStack))
        super.onSaveInstanceState(outState)
    }

    /**
     * Used on versions before Android 13, where the OnBackInvokedCallback is not registered.
     */
    @Suppress("DEPRECATION")
    @Deprecated("Legacy back dispatch for Android 8-12")
    override fun onBackPressed() = goBack()

    /**
     * Wipes the sensitive in-memory text when the screen is destroyed.
     */
    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (backCallback as? OnBackInvokedCallback)?.let(onBackInvokedDispatcher::unregisterOnBackInvokedCallback)
        }
        // The generation bump stops queued UI callbacks from applying results, and shutdownNow
        // interrupts the research worker and discards jobs not yet started.
        researchGeneration += 1
        researchCode = ""
        message = ""
        callNotes = ""
        callResult = null
        researchQuery = ""
        pageResults.clear()
        researchIo.shutdownNow()
        super.onDestroy()
    }

    /**
     * Accepts only plain-text ACTION_SEND. It opens the check page with a stack of just [menu], so
     * Back returns to the tool list instead of an earlier page.
     */
    private fun receiveSharedText(intent: Intent) {
        if (intent.action != Intent.ACTION_SEND || intent.type != "text/plain") return
        section = "check"
        backStack.clear()
        backStack.add("menu")
        val raw = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
        // Truncates to ProtectionChecks.MAX_TEXT so the stored text matches the input field's
        // length filter, and reports the cut through the check page's result.
        message = raw.take(ProtectionChecks.MAX_TEXT)
        if (raw.length > ProtectionChecks.MAX_TEXT) {
            setResult("Shared text exceeded 16,000 characters; only the first 16,000 are shown. Review what is included.")
        }
    }

    /**
     * Adds a text view to the current body and returns it, so callers can set extra properties
     * such as a live region.
     */
    private fun label(text: String, title: Boolean = false) = TextView(this).also {
        it.text = text; it.textSize = if (title) 22f else 16f; it.setTextColor(palette.text)
        it.setPadding(12, 12, 12, 12); body.addView(it)
    }

    /**
     * Adds a full-width button to the current body. The click block runs only when the button is
     * enabled.
     */
    private fun action(text: String, enabled: Boolean = true, block: () -> Unit) =
        Button(this).also {
            it.text = text
            it.isEnabled = enabled
            GuardianUi.button(it, palette)
            it.setOnClickListener { block() }
            body.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

    /**
     * Adds a multi-line text box filled with the field's current value. Each render builds fresh
     * boxes from these fields.
     */
    private fun edit(hint: String, value: String, limit: Int) =
        EditText(this).also {
            it.hint = hint
            it.setText(value)
            it.setTextColor(palette.text)
            it.setHintTextColor(palette.muted)
            it.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // LengthFilter caps typed and pasted text at limit characters, for example 1,000 for
            // call notes.
            it.filters = arrayOf(InputFilter.LengthFilter(limit))
            it.minLines = 3; it.maxLines = 8
            // The framework does not save or restore the text itself; the activity's fields are
            // the only copy.
            it.isSaveEnabled = false
            // Keeps autofill services from reading or filling these boxes and any views inside
            // them.
            it.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            body.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

    private var messageInput: EditText? = null

    /**
     * Must run before any render that should keep typed text, because render nulls every input
     * reference. An input that is not on the current page is null, so the elvis operator keeps its
     * last field value.
     */
    private fun captureInputs() {
        message = messageInput?.text?.toString() ?: message
        callNotes = callInput?.text?.toString() ?: callNotes
        researchEndpoint = endpointInput?.text?.toString() ?: researchEndpoint
        researchCode = tokenInput?.text?.toString() ?: researchCode
        researchQuery = queryInput?.text?.toString() ?: researchQuery
        // The rule drafts become non-null once the rule page has been shown and left, so later
        // renders show the drafts instead of the stored policy.
        blockDraft = blockInput?.text?.toString() ?: blockDraft
        allowDraft = allowInput?.text?.toString() ?: allowDraft
        enabledDraft = enabledInput?.isChecked ?: enabledDraft
    }

    private fun refreshPage() { captureInputs(); render() }

    /**
     * Ignores unknown keys and reopening the current page, so the back stack never gets the same
     * section twice in a row from a repeated tap.
     */
    private fun select(value: String) {
        if (value !in tools || section == value) return
        captureInputs()
        backStack.add(section)
        section = value
        render()
    }

    /**
     * Pops the back stack first. With an empty stack a tool page falls back to the menu, and only
     * the menu with an empty stack closes the activity.
     */
    private fun goBack() {
        captureInputs()
        when {
            backStack.isNotEmpty() -> { section = backStack.removeAt(backStack.lastIndex); render() }
            section != "menu" -> { section = "menu"; render() }
            else -> finish()
        }
    }

    /**
     * Rebuilds the whole screen from the fields. The old views and their text are discarded, which
     * is why callers run captureInputs first.
     */
    private fun render() {
        // Clears the input references so captureInputs ignores boxes that belong to pages no
        // longer shown.
        messageInput = null; endpointInput = null; tokenInput = null; queryInput = null; callInput = null
        blockInput = null; allowInput = null; enabledInput = null
        // Converts 16 dp to pixels; at density 2.0 this is 32 px of inner padding.
        val padding = (16 * resources.displayMetrics.density).toInt()
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = GuardianUi.background(palette)
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(body)
            // Pads the scroll view by the system bars and display cutout so content is not drawn
            // under them. API 30+ uses typed insets and older versions use the deprecated
            // system-window values.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val system = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                    )
                    view.setPadding(system.left, system.top, system.right, system.bottom)
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight, insets.systemWindowInsetBottom,
                    )
                }
                insets
            }
        }
        setContentView(scroll)
        GuardianUi.systemBars(this, palette)
        // Requests a new inset pass, because the listener is attached to a freshly created view.
        scroll.requestApplyInsets()
        GuardianUi.brandHeader(body, palette)
        action("Back") { goBack() }
        // The menu page lists one button per tools entry and its result, and skips the
        // tool-specific rendering below.
        if (section == "menu") {
            label("Protection tools", true)
            label("Choose a tool to open its page.")
            tools.forEach { (value, title) -> action(title) { select(value) } }
            result()?.let { label(it) }
            return
        }
        // getValue is safe here because section is always "menu" or a tools key, and the menu case
        // returned above.
        label(tools.getValue(section), true)
        when (section) {
            "check" -> checker()
            "call" -> callChecker()
            "rules" -> ruleEditor()
            "research" -> research()
            "wifi" -> wifiGuide()
            "cellular" -> cellularGuide()
        }
        // The polite live region lets screen readers announce the result after a check or save.
        result()?.let { label(it).accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
    }

    /**
     * Runs the local message check against the loaded domain policy and builds a warning summary
     * in its result.
     */
    private fun checker() {
        label("Review before you act", true)
        label("Paste a message or share text from your messaging app to Guardian. Analysis stays on this device: no link is opened, resolved or sent to a reputation service. Your default SMS app stays unchanged. Guardian does not read, delete or automatically filter your inbox. Text and results are not saved in history; they are cleared when this screen is recreated or closed. Your keyboard remains a separate app.")
        messageInput = edit("Message or http(s):// link (up to 16,000 characters)", message, ProtectionChecks.MAX_TEXT)
        // Disabled until the stored policy has loaded, so the check never runs against the default
        // empty policy.
        action("Check locally", loaded) {
            message = messageInput!!.text.toString()
            val report = ProtectionChecks.review(message, policy)
            // Warnings from the whole message and from each link are pooled only to decide the
            // headline; they are listed separately below.
            val reasons = report.reasons + report.links.flatMap { it.reasons }
            // Blank text gives a prompt. Otherwise the summary lists the message warnings, then
            // each link's host with its own warnings or a note that it has none.
            val text = when {
                message.isBlank() -> "Enter a message or link first."
                else -> buildString {
                    append(if (reasons.isEmpty()) "No listed warning signs found. This does not establish safety; reputation and sender identity were not verified." else "Review recommended. These are warning signs, not a scam verdict.")
                    report.reasons.forEach { append("\n\n• $it") }
                    if (report.links.isEmpty()) append("\n\nNo supported http(s):// or www. links found. Hidden, shortened and other link formats may be missed.")
                    report.links.forEach { link ->
                        append("\n\nDestination host: ${link.host}\n${link.reasons.joinToString("\n").ifBlank { "No listed URL warning signs. HTTPS alone does not establish legitimacy." }}")
                    }
                    append("\n\nAt most 30 links are checked. Independently open the organization's official app or use a contact you already trust. Do not share passwords or OTPs with someone requesting them.")
                }
            }
            setResult(text)
            render()
        }
        // Clears the field and the text box contents on redraw, but leaves the shared text in the
        // launch intent.
        action("Clear message and result") { message = ""; setResult(null); render() }
    }

    /**
     * The call page keeps its result here instead of in pageResults, so it is cleared separately.
     */
    private var callResult: String? = null

    /**
     * Reviews the user's description of a call locally and can pass that description to the
     * research page as a prepared query.
     */
    private fun callChecker() {
        label("Caller claims and red flags", true)
        label("Describe what the caller claimed, offered or asked you to do. Guardian does not listen to calls or verify a caller's identity. Caller ID, a company name and a real employee name do not authenticate the person calling. Do not include passwords, OTPs, account numbers or unnecessary personal details. Your description is not saved to history.")
        callInput = edit("Claimed organization and exact demand or offer (up to 1,000 characters)", callNotes, 1_000)
        action("Review reported warning signs") {
            callNotes = callInput!!.text.toString()
            val flags = ProtectionChecks.reviewCall(callNotes)
            // Blank notes give a prompt; otherwise the red flags from ProtectionChecks.reviewCall
            // are listed, or a "no warning signs" line when there are none.
            callResult = when {
                callNotes.isBlank() -> "Describe the call first."
                else -> buildString {
                    append(if (flags.isEmpty()) {
                        "Insufficient evidence: no listed warning signs found. Caller authenticity remains unverified."
                    } else "Red flags to review — based only on your description, not a confirmed scam verdict.")
                    flags.forEach { append("\n\n• $it") }
                    append("\n\nPause before paying or sharing information. Verify using an official app or independently obtained company contact. Do not rely on contact details supplied by the caller. Local checks can miss wording and misunderstand context.")
                }
            }
            render()
        }
        // Only copies the notes into the research query; nothing is sent until the research page's
        // consent box and confirmation dialog.
        action("Prepare AI caller-claim research", !researchBusy) {
            callNotes = callInput!!.text.toString()
            // A trimmed description must be at least 3 characters; for example "  hi " trims to 2
            // and is refused.
            if (callNotes.trim().length < 3) {
                label("Describe the caller's claim or demand first.")
                return@action
            }
            // Overwrites any earlier research query and report, and select pushes "call" so Back
            // returns here.
            researchQuery = callNotes
            researchKind = "call"
            researchReport = null
            select("research")
        }
        label("AI research needs internet and a configured service. Nothing is sent by preparing a query: review the exact text and consent on the next screen. Research checks public evidence and official warnings, not whether the person on the phone is genuine.")
        callResult?.let { label(it).accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        action("Clear call description and review") { callNotes = ""; callResult = null; render() }
    }

    /**
     * Edits the domain block and allow lists and saves them as the stored policy, refusing while
     * VPN capture is running or preparing.
     */
    private fun ruleEditor() {
        label("Local DNS blocking", true)
        label("Optional enforcement during Guardian VPN capture only. Matching plaintext UDP DNS queries to port 53 are dropped before forwarding, which may cause a lookup timeout. Includes subdomains; allow rules override block rules. Cached/direct IP connections, encrypted DNS, TCP DNS, HTTPS contents and traffic outside the VPN are not blocked. No threat database is bundled or updated automatically. A rule is your decision, not proof a domain is malicious. A new session loads saved rules; stop capture before editing.")
        val enabled = CheckBox(this).apply {
            text = "Enable my local DNS block rules"
            // A draft kept from an earlier visit takes priority over the stored value, so edits
            // survive moving between pages.
            isChecked = enabledDraft ?: policy.enabled
            setTextColor(palette.text)
        }
        enabledInput = enabled
        body.addView(enabled)
        label("Block domains — one hostname per line; no URLs or wildcards")
        // The stored list is shown one hostname per line, the same format
        // DomainProtectionPolicy.domains parses on save.
        val block = edit("example.com", blockDraft ?: policy.blocked.joinToString("\n"), 64 * 1024).also { blockInput = it }
        label("Allow exceptions — one hostname per line")
        val allow = edit("trusted.example.com", allowDraft ?: policy.allowed.joinToString("\n"), 64 * 1024).also { allowInput = it }
        // Disabled until the policy has loaded and during a save, so a save cannot overwrite rules
        // that failed to load.
        action("Save local block rules", loaded) {
            // Checks the VPN state before building the policy; it is checked again on the worker
            // just before the write.
            if (app.vpnSnapshot.running || app.vpnSnapshot.preparing) {
                setResult("Stop VPN capture before changing rules.")
                refreshPage()
                return@action
            }
            // Parsing or construction errors are caught, and the exception message is shown as the
            // result.
            val built = runCatching {
                DomainProtectionPolicy(enabled.isChecked, DomainProtectionPolicy.domains(block.text.toString()), DomainProtectionPolicy.domains(allow.text.toString()))
            }
            if (built.isFailure) {
                setResult(built.exceptionOrNull()?.message ?: "Invalid rules")
                label(result()!!)
                return@action
            }
            // Clearing loaded disables the save and check buttons on the next render until the
            // write finishes.
            loaded = false
            app.io.execute {
                val result = runCatching {
                    // The second VPN check covers capture starting between the tap and the write.
                    if (app.vpnSnapshot.running || app.vpnSnapshot.preparing) {
                        throw IllegalStateException("Stop VPN capture first.")
                    }
                    app.database.set("protection_policy", ProtectionStorage.encode(built.getOrThrow()))
                }
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        loaded = true
                        // The in-memory policy changes only after a successful write, so failed
                        // saves keep checks using the stored rules.
                        if (result.isSuccess) policy = built.getOrThrow()
                        // Writes to the "rules" entry directly instead of through setResult,
                        // because the user may have moved to another page by the time the write
                        // finishes.
                        pageResults["rules"] = result.exceptionOrNull()?.let { "Rules were not saved: ${it.message}" }
                            ?: "Saved on this device. Start a new VPN capture session to apply. Existing classification lists are separate."
                        refreshPage()
                    }
                }
            }
            // Redraws at once so the disabled save button shows while the write is pending.
            refreshPage()
        }
    }

    /**
     * Tries the specific settings screen first and falls back to the main settings screen when no
     * activity handles it.
     */
    private fun openSettings(action: String) {
        try {
            startActivity(Intent(action))
        } catch (_: ActivityNotFoundException) {
            try { startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: ActivityNotFoundException) {
                label("Settings could not be opened. Open the phone's Settings app manually.")
            }
        }
    }

    /**
     * Static checklist page with shortcuts to Wi-Fi and security settings.
     */
    private fun wifiGuide() {
        label("Public Wi-Fi checklist", true)
        label("Confirm the hotspot name with its owner. A familiar name, password or HTTPS icon does not prove a hotspot or website is genuine. Unexpected payment, password, OTP, certificate-install or app-install requests deserve independent verification. Do not bypass certificate warnings. Keep Android/browser updates and browser Safe Browsing enabled. Avoid auto-joining unfamiliar networks; forget the network afterward. Use mobile data when you do not trust a hotspot.\n\nGuardian's local VPN is not an encrypted tunnel to a remote server and cannot certify a hotspot or prevent all attacks from nearby devices. This guide does not inspect or change browser protection settings.")
        action("Open Wi-Fi settings") { openSettings(Settings.ACTION_WIFI_SETTINGS) }
        action("Open Android security settings") { openSettings(Settings.ACTION_SECURITY_SETTINGS) }
    }

    /**
     * Static checklist page with shortcuts to mobile-network and security settings.
     */
    private fun cellularGuide() {
        label("Cellular security checklist", true)
        label("Where your phone and carrier support it, review the Allow 2G control and cellular security or unsafe-network notifications in Android Settings. Disabling 2G can reduce exposure to downgrade attacks but may affect coverage; emergency behavior is controlled by Android and the carrier. Keep system/baseband updates current. Verify unexpected carrier or bank SMS through official apps.\n\nA 2G connection, changing tower or weak signal alone does not prove a fake cell site. Guardian cannot authenticate towers, inspect modem encryption, detect every cell-site simulator or prevent radio-level interception. These settings vary by manufacturer; Guardian does not claim they are enabled or available.")
        action("Open mobile network settings") { openSettings(Settings.ACTION_WIRELESS_SETTINGS) }
        action("Open Android security settings") { openSettings(Settings.ACTION_SECURITY_SETTINGS) }
    }

    /**
     * Builds the online research page: access setup through a trial or a personal account key, the
     * consented query, the returned report with linked sources, concern reporting, and removal of
     * access.
     */
    private fun research() {
        label(if (researchKind == "call") "AI caller-claim research" else "AI evidence research", true)
        if (researchKind == "call") {
            label("Review reported red flags against public sources. Authenticity remains unverified: AI cannot establish who is speaking. Reported behavior, official evidence and uncertainty must be distinguished.")
            action("Switch to general research", !researchBusy) {
                researchKind = "general"; researchQuery = ""; researchReport = null; render()
            }
        }
        label("Optional online AI review compares your description with freshly retrieved official scam guidance and links the sources. The current service uses Australian Scamwatch guidance; local laws and reporting routes may differ. It does not search the whole web or social media, check a number's reputation, or verify a caller's identity. AI can be wrong; no result does not establish safety. Your normal SMS app is not replaced.")
        // Shows the balance only once a server reply has set it to zero or more; -1 gives the
        // unverified trial text.
        label(if (creditsRemaining >= 0) "Server-confirmed credits: $creditsRemaining"
            else "5,000-credit trial available only after the server confirms eligibility. Balance not checked.")
        label("Usage-based credits. At most your available balance or 5,000 credits per report is reserved. Unused credits are returned; failed or uncited reports do not spend credits. Temporary holds expire if interrupted. AI/search provider costs and credit-sale pricing are controlled by the service owner.")
        endpointInput = edit("Owner's HTTPS research address", researchEndpoint, 2_048)
        // Password input type, set after edit's multi-line type, masks the token and keeps it to
        // one line.
        tokenInput = edit("Trial token or personal ACCOUNTHUB key (never a provider API key)", researchCode, 512).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            minLines = 1; maxLines = 1
        }
        label("Choose the exact query to send. Remove OTPs, passwords, private account details and other people's unnecessary personal information. Your pasted message is not copied into this field automatically.")
        queryInput = edit("Describe the suspicious request, message or caller's claim", researchQuery, 1_000)
        // Claiming a trial sends only a digest of the device identifier. The returned token is
        // saved locally and filled into the token box.
        action("Start my 5,000-credit trial", !researchBusy) {
            researchEndpoint = endpointInput!!.text.toString().trim()
            GuardianUi.dialog(this, palette).setTitle("Claim the device-profile trial?")
                .setMessage("To avoid granting the trial again on ordinary reinstalls, Guardian sends a hash of Android's app-signing-key/user/device-scoped identifier to $researchEndpoint. No phone number, IMEI, SMS or contacts are sent. Eligibility is server-managed; factory resets, profiles and modified clients limit abuse prevention. The access token is stored encrypted on this phone. No AI query is sent by claiming a trial.")
                .setNegativeButton("Cancel", null).setPositiveButton("Claim trial") { _, _ ->
                    researchBusy = true
                    // The id is captured after the increment, so only this job's reply can match
                    // the counter.
                    val id = ++researchGeneration
                    // The endpoint is copied now so later edits to the field do not change the
                    // request in flight.
                    val endpoint = researchEndpoint
                    render()
                    researchIo.execute {
                        val grant = runCatching {
                            // A missing or blank identifier makes the claim fail with a message
                            // instead of hashing an empty value.
                            val raw = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                                ?.takeIf(String::isNotBlank)
                                ?: throw IllegalStateException("Android did not expose a trial identifier.")
                            // Only a SHA-256 hex digest of the identifier leaves the device.
                            val hash = MessageDigest.getInstance("SHA-256")
                                .digest("guardian-trial-v1:$raw".toByteArray(Charsets.UTF_8))
                                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                            // enroll returns the token and the credit balance; the token is saved
                            // together with the endpoint it belongs to.
                            val enrolled = ResearchClient.enroll(endpoint, hash)
                            ResearchAccess.save(applicationContext, endpoint, enrolled.first)
                            enrolled
                        }
                        runOnUiThread {
                            // A stale or late reply after navigation, clearing or destruction is
                            // ignored.
                            if (!isFinishing && !isDestroyed && researchGeneration == id) {
                                researchBusy = false
                                captureInputs()
                                if (grant.isSuccess) {
                                    val value = grant.getOrThrow()
                                    researchCode = value.first
                                    // The token box is updated directly because the page may still
                                    // be showing when the reply arrives.
                                    tokenInput?.setText(value.first)
                                    creditsRemaining = value.second
                                }
                                // Error messages are cut to 300 characters before being shown as
                                // the research page's result.
                                pageResults["research"] = grant.exceptionOrNull()?.let {
                                    it.message?.take(300) ?: "Trial could not be confirmed."
                                } ?: "Trial confirmed by the server. No research query has been submitted."
                                render()
                            }
                        }
                    }
                }.show()
        }

        // Checks a personal account key by fetching its balance and saves it only when that call
        // succeeds.
        action("Use my ACCOUNTHUB account key", !researchBusy) {
            val endpoint = endpointInput!!.text.toString().trim()
            val token = tokenInput!!.text.toString()
            // Keys without the expected prefix are refused locally before any network call.
            if (!token.startsWith("hc_live_")) {
                label("Create your personal access key at accounthub.example after registering. Do not enter your password or provider API key.")
                return@action
            }
            researchBusy = true
            // Uses the same generation guard as the trial claim; starting this job makes any
            // earlier pending reply stale.
            val id = ++researchGeneration
            render()
            researchIo.execute {
                val result = runCatching {
                    // The key is saved only if the balance call returns without throwing.
                    ResearchClient.credits(endpoint, token).also {
                        ResearchAccess.save(applicationContext, endpoint, token)
                    }
                }
                runOnUiThread {
                    // The fields take the checked endpoint and key only on success, so a failed
                    // check leaves the earlier access in place.
                    if (!isFinishing && !isDestroyed && researchGeneration == id) {
                        researchBusy = false
                        captureInputs()
                        if (result.isSuccess) {
                            researchEndpoint = endpoint
                            researchCode = token
                            creditsRemaining = result.getOrThrow()
                        }
                        pageResults["research"] = result.exceptionOrNull()?.let {
                            it.message?.take(300) ?: "Account access unavailable."
                        } ?: "Account balance confirmed."
                        render()
                    }
                }
            }
        }
        action("Register at accounthub.example") { openAccountPage("https://accounthub.example/users/sign_up") }
        action("Buy AI credits at accounthub.example") { openAccountPage("https://accounthub.example/ai-credits") }
        action("Get my personal account access key") { openAccountPage("https://accounthub.example/ai_access_keys") }
        // A new, unchecked box is built on every render, so consent must be given again each time
        // the page is redrawn.
        val consent = CheckBox(this).apply {
            text = "I agree to send only this query to the selected service and its AI/search providers."
            setTextColor(palette.text)
        }
        body.addView(consent)
        // Sends only after consent, a valid HTTPS endpoint and a second confirmation in a dialog
        // that shows the exact query.
        action(if (researchBusy) "Researching public sources…" else "Review query and research online", !researchBusy) {
            researchEndpoint = endpointInput!!.text.toString().trim()
            researchCode = tokenInput!!.text.toString()
            researchQuery = queryInput!!.text.toString()
            if (!consent.isChecked) {
                label("Consent is required before any research request.")
                return@action
            }
            // An endpoint that ResearchClient.validHttps rejects stops the request before any
            // dialog.
            if (!ResearchClient.validHttps(researchEndpoint)) {
                label("The owner must configure an HTTPS research service first.")
                return@action
            }
            GuardianUi.dialog(this, palette).setTitle("Send this research query?")
                .setMessage("Service: $researchEndpoint\nReview type: ${
                    if (researchKind == "call") "Caller claims and red flags" else "General evidence research"
                }\n\nExact query:\n$researchQuery\n\nMaximum charge: available credits or 5,000 credits, whichever is lower. Unused reservations are returned. The service and AI/search providers will process this query under their own policies. Guardian does not save it or the report to history.")
                .setNegativeButton("Cancel", null).setPositiveButton("Research") { _, _ ->
                    val endpoint = researchEndpoint
                    // Endpoint, token, query and kind are copied so the request matches what the
                    // dialog showed, even if the fields change.
                    val token = researchCode
                    val query = researchQuery
                    val kind = researchKind
                    // A new id makes any earlier pending research, claim or feedback reply stale.
                    val id = ++researchGeneration
                    researchBusy = true
                    researchReport = null
                    setResult(null)
                    render()
                    researchIo.execute {
                        val result = runCatching {
                            ResearchClient.request(endpoint, token, query, kind)
                        }
                        runOnUiThread {
                            // Stale replies exit before touching the busy flag, because the action
                            // that made them stale already reset it.
                            if (isFinishing || isDestroyed || id != researchGeneration) return@runOnUiThread
                            researchBusy = false
                            researchReport = result.getOrNull()
                            // A negative balance in the report is treated as unknown and leaves
                            // the last known value.
                            researchReport?.creditsRemaining?.takeIf { it >= 0 }?.let {
                                creditsRemaining = it
                            }
                            val failure = result.exceptionOrNull()?.let { it.message?.take(300) ?: "Research request failed." }
                            // A success removes any old error, so the report renders without a
                            // leftover message.
                            if (failure == null) pageResults.remove("research") else pageResults["research"] = failure
                            refreshPage()
                        }
                    }
                }.show()
        }

        // Drawn only while a report is held; the report is cleared by new intents, clearing,
        // switching kind and removing access.
        researchReport?.let { report ->
            label("AI-assisted report · ${report.researchedAt}", true)
            if (researchKind == "call") {
                label("Caller authenticity remains unverified. Red flags describe reported behavior and public evidence, not a proven identity or scam verdict.")
            }
            label(report.notice)
            if (report.creditsUsed >= 0) label("Credits used: ${report.creditsUsed}; remaining: ${report.creditsRemaining}")
            val clickable = SpannableString(report.report)
            // Turn each "[n]" citation marker into a link to the n-th source.
            report.sources.forEachIndexed { index, source ->
                val marker = "[${index + 1}]"
                // Finds every occurrence of the marker. Matching the whole "[1]" does not hit
                // "[10]". In "See [1] and [1]" the spans cover indices 4–7 and 12–15.
                var from = report.report.indexOf(marker)
                while (from >= 0) {
                    clickable.setSpan(URLSpan(source.url), from, from + marker.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    from = report.report.indexOf(marker, from + marker.length)
                }
            }
            // A blank label is created through the helper and then given the linked text;
            // LinkMovementMethod makes the spans respond to taps.
            label("").apply {
                text = clickable
                movementMethod = LinkMovementMethod.getInstance()
            }
            // Each source also gets its own button, numbered to match the report's citation
            // markers.
            report.sources.forEachIndexed { index, source ->
                action("Source [${index + 1}]: ${source.title}") {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.url)))
                    } catch (_: ActivityNotFoundException) {
                        label("No browser is available. Source: ${source.url}")
                    }
                }
            }
        }

        // The generation bump drops any pending reply, so a finished request cannot bring back the
        // cleared report.
        action("Clear online query and report") {
            researchGeneration += 1
            researchBusy = false
            researchQuery = ""
            researchReport = null
            setResult(null)
            render()
        }
        if (researchReport != null) {
            // Offered only while a report is shown; the category list index maps directly to the
            // wire value at the same position in values.
            action("Report a concern with this AI result", !researchBusy) {
                val values = listOf("unsupported_claim", "harmful_guidance", "broken_source")
                GuardianUi.dialog(this, palette).setTitle("Report an AI concern")
                    .setItems(arrayOf("Unsupported claim", "Harmful guidance", "Broken source link")) { _, which ->
                        GuardianUi.dialog(this, palette).setTitle("Send concern category?")
                            .setMessage("Only the selected category is sent to the configured service. Your query, report text and phone activity are not sent. The service authenticates your access and stores a daily category count, not your identity with the concern. No AI credits are spent.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Send concern") { _, _ ->
                                val endpoint = researchEndpoint
                                val token = researchCode
                                // The feedback reply uses the same generation guard, so clearing
                                // or starting another job discards its outcome.
                                val id = ++researchGeneration
                                researchBusy = true
                                render()
                                researchIo.execute {
                                    val result = runCatching {
                                        ResearchClient.feedback(endpoint, token, values[which])
                                    }
                                    runOnUiThread {
                                        // Failure text is fixed here; the exception message is not
                                        // shown for feedback errors.
                                        if (!isFinishing && !isDestroyed && id == researchGeneration) {
                                            researchBusy = false
                                            pageResults["research"] = if (result.isSuccess) {
                                                "Concern category recorded. No query or report text was sent."
                                            } else "Concern was not confirmed. The service may need updating; retry later."
                                            render()
                                        }
                                    }
                                }
                            }.show()
                    }
                    .setNegativeButton("Cancel", null).show()
            }
        }
        // Deletion of a server trial is offered only when the current code has the trial token
        // prefix.
        if (researchCode.startsWith("gt_")) {
            action("Delete server trial and saved access", !researchBusy) {
                GuardianUi.dialog(this, palette).setTitle("Delete server trial?")
                    .setMessage("Delete the trial balance and credit ledger, revoke this access token and forget local access? Unused trial credits are forfeited. The service retains only the pseudonymous device hash for 90 days to prevent immediate repeat grants; it is removed on subsequent service maintenance. This does not delete a separate website account. No query or report is sent with this request.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Delete trial") { _, _ ->
                        val endpoint = researchEndpoint
                        val token = researchCode
                        // The endpoint and token are copied before the dialog result runs on the
                        // worker.
                        val id = ++researchGeneration
                        researchBusy = true
                        render()
                        researchIo.execute {
                            // Local access is cleared only after deleteTrial returns without
                            // throwing, so a failed deletion keeps the token for a retry.
                            val result = runCatching {
                                ResearchClient.deleteTrial(endpoint, token)
                                ResearchAccess.clear(applicationContext)
                            }
                            runOnUiThread {
                                if (!isFinishing && !isDestroyed && id == researchGeneration) {
                                    researchBusy = false
                                    // On success the token, balance, query and report are reset,
                                    // which hides the delete button on the next render.
                                    if (result.isSuccess) {
                                        researchCode = ""
                                        creditsRemaining = -1
                                        researchQuery = ""
                                        researchReport = null
                                    }
                                    pageResults["research"] = result.exceptionOrNull()?.let {
                                        "Trial deletion was not confirmed. Keep your access and retry after any report finishes, or contact support. ${it.message.orEmpty().take(180)}"
                                    } ?: "Server trial deletion confirmed; local access removed. A 90-day anti-abuse marker remains."
                                    render()
                                }
                            }
                        }
                    }.show()
            }
        }
        // Clears only the locally saved access at once, on the UI thread; no server call is made.
        action("Forget saved research/account access") {
            // Any pending reply is made stale so it cannot write back a token, balance or report
            // after removal.
            researchGeneration += 1
            researchBusy = false
            ResearchAccess.clear(applicationContext)
            researchCode = ""; creditsRemaining = -1; researchReport = null; researchQuery = ""
            setResult("Saved access removed. This does not reset a server-recorded trial or close your website account.")
            render()
        }
    }

    /**
     * Opens an address in a browser, or shows the address as text when no activity can view it.
     */
    private fun openAccountPage(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            label("Open this address in your browser: $url")
        }
    }
}

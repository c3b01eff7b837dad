/*
 * Robolectric tests that drive MainActivity the way a user does, one scenario per test, and then
 * check both the screen and what the app stored. Each test first seeds state through app.database,
 * system settings or the shadow package manager. It then opens the activity from a launcher intent
 * and presses buttons found by their text. Where the app opens a dialog or document picker, the
 * test answers it. Every interaction ends in settle(), so work queued on the app's io thread
 * reaches the main looper before any assertion reads views or the database.
 */
package com.valleno.mobileguardian

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.valleno.mobileguardian.monitoring.LiveConnection
import com.valleno.mobileguardian.network.DomainLists
import com.valleno.mobileguardian.network.DomainRule
import com.valleno.mobileguardian.network.EvidenceRules
import com.valleno.mobileguardian.network.PcapReader
import com.valleno.mobileguardian.ui.navigation.Destination
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** One test a job (JOBS.md 3 to 12 and 22), started where the user starts. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Test fun navigationMovesThroughTheBottomBarTheMorePickerAndBack() {
        val main = open()
        assertTrue(main.shows(Destination.DASHBOARD.subtitle))
        main.click("Start")
        assertTrue(main.shows(Destination.START.subtitle))
        main.click("Monitor")
        assertTrue(main.shows(Destination.LIVE.subtitle))
        main.click("More")
        // The More picker lists every Destination title in enum order and then "Activity history",
        // so a Destination's ordinal is its row index, which is what the clickOnItem calls and
        // more() rely on.
        assertEquals(Destination.entries.map { it.title } + "Activity history", shadowOf(dialog()).items.map { it.toString() })
        shadowOf(dialog()).clickOnItem(Destination.SETTINGS.ordinal); settle()
        assertTrue(main.shows(Destination.SETTINGS.subtitle))
        // Back from a destination picked under More returns to the dashboard, not to the Monitor
        // screen visited before it.
        @Suppress("DEPRECATION") main.onBackPressed(); settle()
        assertTrue(main.shows(Destination.DASHBOARD.subtitle))
        main.click("Review device settings")
        main.click("Back")
        assertTrue(main.shows(Destination.DASHBOARD.subtitle))
        // Back on the dashboard must finish the activity rather than stay open.
        @Suppress("DEPRECATION") main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /**
     * Twenty-six packages are installed, but only the 25 tracker apps match the filter, so paging
     * by twenty gives 20 rows on page 1 and 5 (Tracker 21 to 25) on page 2.
     */
    @Test fun appsAndTrackersListInstalledAppsFilterAndPageByTwenty() {
        val packages = shadowOf(app.packageManager)
        (1..25).forEach { packages.installPackage(packageInfo("com.example.tracker$it", "Tracker %02d".format(it))) }
        packages.installPackage(packageInfo("org.sample.notes", "Notes").apply {
            requestedPermissions = arrayOf("android.permission.CAMERA")
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        val main = open()
        main.click("Review visible apps")
        // Nothing is listed until the user asks for a refresh.
        assertTrue(main.shows("Inventory not collected."))
        main.click("Refresh visible apps")
        // Upper-case text still matches all 25 "Tracker NN" apps, so the filter is expected to
        // ignore case.
        main.views<EditText>().single().setText("TRACKER")
        main.click("Apply app filter")
        assertTrue(main.shows("; 25 match. Page 1."))
        assertEquals(20, main.labels("Permissions: Tracker").size)
        main.click("Next apps")
        assertTrue(main.shows("; 25 match. Page 2."))
        assertEquals((21..25).map { "Permissions: Tracker $it" }, main.labels("Permissions: "))
        // The last page offers no next-page button.
        assertTrue(main.labels("Next apps").isEmpty())
        // "org.sample" matches the Notes app by its package name, not its label.
        main.views<EditText>().single().setText("org.sample")
        main.click("Apply app filter")
        main.click("Permissions: Notes")
        // The permission dialog lists each requested permission with its grant state.
        assertTrue(shadowOf(dialog()).message.endsWith("android.permission.CAMERA: granted"))
        assertEquals(listOf("Uninstall help: Notes"), main.labels("Uninstall help"))
    }

    @Test fun securityAuditRunsChecksShowsCardsAndSavesFindings() {
        // ADB on and an old patch date are set so the audit has configuration problems to report.
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        ShadowBuild.setVersionSecurityPatch("2020-01-05")
        val main = open()
        main.click("Review device settings")
        assertTrue(main.shows("Device checks not run in this activity."))
        main.click("Run device checks")
        // The host has no screen lock, so the lock card reads "Not configured" alongside the USB
        // debugging warning.
        assertTrue(main.shows("Not configured") && main.shows("Reported on; authorize only computers you trust"))
        assertEquals(6, main.labels("Review ").size)
        assertEquals(setOf("device-lock", "usb-debugging", "patch-age"), app.database.reviews.findings().map { it.id }.toSet())
        // The history entry counts the three saved findings.
        assertTrue(app.database.reviews.history().single().contains("3 configuration finding(s)"))
    }

    @Test fun alertsListFindingsAndMarkThemReviewedOrDismissed() {
        // These arguments yield the findings device-lock, usb-debugging and patch-age, which the
        // dashboard button counts as 3 new.
        app.database.reviews.saveFindings(EvidenceRules.device(false, true, "2020-01-05", System.currentTimeMillis()))
        val main = open()
        main.click("Review findings (3 new)")
        assertTrue(main.shows("MEDIUM · device_configuration"))
        main.click("Mark reviewed: device-lock")
        main.click("Dismiss: usb-debugging")
        assertEquals(mapOf("device-lock" to "reviewed", "usb-debugging" to "dismissed", "patch-age" to "new"),
            app.database.reviews.findings().associate { it.id to it.status })
        assertTrue(main.shows("Status: reviewed") && main.shows("Status: dismissed"))
        main.click("Back")
        // After going back, the dashboard count drops to the single finding still marked new.
        assertEquals(listOf("Review findings (1 new)"), main.labels("Review findings"))
    }

    @Test fun domainListImportReplacesTheOldRulesAndRemoveClearsThem() {
        // A rule from an older list is stored first, so the test can show that import replaces
        // rules rather than adding to them.
        app.database.reviews.replaceRules(listOf(DomainRule("old.example", "analytics", "Old list", "medium", "2023-01-01", "1", "CC0", "")))
        val main = open()
        main.click("Review visible apps")
        main.click("Import domain list (TSV)")
        // Rows follow the header's column order. The second row's domain is mixed case and is
        // expected to be stored in lower case.
        val tsv = "${DomainLists.HEADER}\nads.example\tadvertising\tList A\tmedium\t2024-01-02\t3\tCC0\t\n" +
            "Metrics.Example\tanalytics\tList A\thigh\t2024-01-02\t3\tCC0\tshared SDK\n"
        main.answer(801, document(tsv.toByteArray()))
        // A preview dialog reports the validated count and sources, and nothing is stored until
        // the positive button is pressed.
        assertTrue(shadowOf(dialog()).message.startsWith("2 validated rules. Sources: List A."))
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("ads.example", "metrics.example"), app.database.reviews.rules().map { it.domain })
        assertTrue(main.shows("2 user-imported domain rules."))
        main.click("Remove imported classification rules")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(app.database.reviews.rules().isEmpty())
        // With no rules left, the remove button is no longer offered.
        assertTrue(main.labels("Remove imported").isEmpty())
    }

    @Test fun pcapImportReviewsTheCaptureAndMatchesImportedRules() {
        app.database.reviews.replaceRules(listOf(DomainRule("tracker.example", "advertising", "List A", "high", "2024-01-02", "3", "CC0", "")))
        val main = open()
        // PCAP import lives on the Destinations screen, reached through More.
        main.more(Destination.DESTINATIONS)
        main.click("Import PCAP for local review")
        // Three frames hold two DNS queries and one frame the reader skips, which gives the 3 / 2
        // / 1 counts asserted below.
        val capture = Wire.pcap(101, Wire.udp4(Wire.query("ads.tracker.example")), Wire.udp4(Wire.query("news.example")), Wire.b(0x45))
        main.answer(802, document(capture))
        assertTrue(shadowOf(dialog()).message.startsWith("3 frames; 2 supported packets; 1 unsupported/truncated frames skipped."))
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Only ads.tracker.example falls under the imported rule tracker.example, as a subdomain,
        // so news.example yields no finding.
        val finding = app.database.reviews.findings().single()
        assertEquals("imported_capture", finding.scope)
        assertTrue(finding.evidence.startsWith("Imported PCAP DNS question: ads.tracker.example;"))
        // Both supported packets are kept as observations, whether or not they matched a rule.
        assertEquals(2, app.database.reviews.observations().size)
        assertTrue(main.shows("Questions: ads.tracker.example (type 1)") && main.shows("Questions: news.example (type 1)"))
    }

    @Test fun ipAndDomainsShowSavedConnectionsLiveDnsAndRecordedObservations() {
        val now = System.currentTimeMillis()
        // The capture is saved directly through PcapReader, without the import screen.
        app.database.reviews.saveCapture(PcapReader.read(Wire.pcap(101, Wire.udp4(Wire.query("news.example"))).inputStream()), now)
        app.liveDns = listOf("Live DNS · video.example")
        val main = open()
        main.more(Destination.DESTINATIONS)
        assertTrue(main.shows("No saved VPN connection metadata."))
        // Connections saved after the screen opened appear only after the refresh button is
        // pressed.
        app.database.reviews.saveLiveConnections(listOf(LiveConnection("c1", now - 1_000, now, "10.0.0.2", 40_000,
            "93.184.216.34", 443, "TCP", "com.example.browser", 100, 200, 3)), now)
        main.click("Refresh saved connections")
        assertTrue(main.shows("10.0.0.2:40000 ↔ 93.184.216.34:443 TCP\ncom.example.browser"))
        assertTrue(main.shows("Live DNS · video.example"))
        // A recorded observation shows its questions as a quoted list.
        assertTrue(main.shows("Questions: [\"news.example (type 1)\"]"))
    }

    @Test fun networkHistoryListsEventsAndClearsThemAfterOwnerConfirmation() {
        app.database.reviews.event("capture_import", "Imported PCAP: 3 frames")
        app.database.reviews.replaceRules(listOf(DomainRule("tracker.example", "advertising", "List A", "high", "2024-01-02", "3", "CC0", "")))
        val main = open()
        main.more(Destination.HISTORY)
        assertTrue(main.shows("capture_import\nImported PCAP: 3 frames"))
        main.click("Clear local history")
        assertEquals("Clear local history?", shadowOf(dialog()).title)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(0L, app.database.eventCount())
        assertTrue(main.shows("No local history records to show."))
        // Clearing history removes events only; imported rules survive.
        assertEquals(1, app.database.reviews.rules().size)
    }

    @Test fun settingsChangeThemeRangeRetentionHistoryAndDeleteAllReturnsToOnboarding() {
        // A non-zero history start marker is set so that turning history off can be seen resetting
        // it to "0".
        app.database.set("activity_history_start", "1")
        val main = open()
        main.click("Privacy & settings")
        main.click("Usage range: last 24 hours")
        // Row 1 of the usage range picker is "last 7 days".
        shadowOf(dialog()).clickOnItem(1); settle()
        main.click("Theme: System")
        shadowOf(dialog()).clickOnItem(1); settle()
        assertEquals(listOf("Theme: Dark"), main.labels("Theme: "))
        assertEquals(listOf("Usage range: last 7 days"), main.labels("Usage range"))
        main.click("Retention: 30 days")
        // Row 0 of the retention picker is 7 days, as the saved settings below confirm.
        shadowOf(dialog()).clickOnItem(0); settle()
        // The history toggle is the only Switch on the settings screen.
        main.views<Switch>().single().performClick(); settle()
        val saved = app.database.settings()
        assertEquals(listOf<Any>("dark", 7, false), listOf(saved.theme, saved.retentionDays, saved.recordHistory))
        assertEquals("0", app.database.value("activity_history_start"))
        main.click("Local storage information")
        assertTrue(shadowOf(dialog()).message.contains(" history records\n"))
        main.click("Delete all local app data")
        assertEquals("Delete all local data?", shadowOf(dialog()).title)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Deleting all data returns to onboarding and resets the theme to "system" and the owner
        // lock to "none".
        assertTrue(main.shows("Welcome to Mobile Guardian") && main.labels("Continue to dashboard").size == 1)
        assertEquals("system", app.database.settings().theme)
        assertEquals("none", OwnerLockStore(app).mode())
    }

    @Test fun documentsOpenFromSettingsAndTheSourceIsSavedToAChosenDocument() {
        val main = open()
        main.click("Privacy & settings")
        // Each document dialog must show its asset's text exactly. The Apache license is opened
        // from the "Kotlin runtime license" button but titled "Apache License 2.0".
        mapOf("Terms and Conditions" to "guardian-terms.txt", "Guardian privacy information" to "guardian-privacy.txt",
            "Apache License 2.0" to "notices/Apache-2.0.txt", "Open-source notices" to "notices/NOTICE.txt").forEach { (title, asset) ->
            main.click(if (title.startsWith("Apache")) "Kotlin runtime license" else title)
            assertEquals(title, shadowOf(dialog()).title)
            assertEquals(app.assets.open(asset).bufferedReader().readText(), shadowOf(dialog()).message)
        }
        main.click("Monitoring & privacy limitations")
        assertEquals("Technical limitations", shadowOf(dialog()).title)
        main.click("Permission guide")
        assertTrue(shadowOf(dialog()).message.startsWith("Notification permission is requested only"))
        main.click("Request server / account data deletion")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        val mail = shadowOf(main).nextStartedActivity
        // The mail intent carries a URL-encoded subject.
        assertEquals(Intent.ACTION_SENDTO to "mailto:privacy@vendor.example?subject=Mobile%20Guardian%20data%20request", mail.action to mail.dataString)
        main.click("Save forwarding component source")
        val saved = ByteArrayOutputStream()
        val target = Uri.parse("content://com.example.documents/source.zip")
        // The output stream is registered before the picker is answered, because the app writes
        // the zip as soon as the result arrives.
        shadowOf(app.contentResolver).registerOutputStream(target, saved)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, main.answer(807, target).action)
        assertEquals("Source saved", shadowOf(dialog()).title)
        assertArrayEquals(app.assets.open("notices/forwarding-source.zip").readBytes(), saved.toByteArray())
    }

    @Test fun recoveryHelpOpensDirectlyWithoutThePassword() {
        // A system owner lock is chosen, unlike open(), so the test can show recovery works while
        // Guardian stays locked.
        PolicyAgreement.accept(app)
        OwnerLockStore(app).useSystem()
        val recovery = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        settle()
        recovery.click("Restore my home screen")
        assertEquals("Restore my home screen", shadowOf(dialog()).title)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(recovery).nextStartedActivity.action)
        recovery.click("Open Mobile Guardian")
        // MainActivity is built from the intent the recovery screen started.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(recovery).nextStartedActivity).setup().get()
        assertTrue(main.shows("Guardian is locked"))
        assertFalse(app.ownerUnlocked)
    }

    /**
     * Writes the agreed, no-lock, onboarded state before launch, so the activity opens straight to
     * the dashboard.
     */
    private fun open(): MainActivity {
        agreedWithoutLock()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get().also { settle() }
    }

    /**
     * Settles after the press so any io work started by the button lands before the next check.
     */
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); settle() }

    private fun Activity.click(label: String) {
        val buttons = MainActivity.performButtons(window.decorView)
        // An exact label match wins; otherwise the first button whose text starts with the label
        // is used, and first throws when none does.
        val button = buttons.firstOrNull { it.text.toString() == label } ?: buttons.first { it.text.startsWith(label) }
        // The label is the failure message, so a missing click or a disabled button names the
        // button.
        assertTrue(label, button.isEnabled && button.performClick())
        settle()
    }

    private fun Activity.more(target: Destination) {
        click("More")
        // Picks the row by ordinal, matching the picker's enum order.
        shadowOf(dialog()).clickOnItem(target.ordinal)
        settle()
    }

    /**
     * Texts of the buttons MainActivity.performButtons finds under the window, kept only where
     * they start with the prefix.
     */
    private fun Activity.labels(prefix: String) =
        MainActivity.performButtons(window.decorView).map { it.text.toString() }.filter { it.startsWith(prefix) }

    /**
     * Substring match over every TextView in the window, so a fragment such as "; 25 match. Page
     * 1." is enough.
     */
    private fun Activity.shows(text: String) = views<TextView>().any { text in it.text.toString() }

    // A document the picker hands back; the test provides its bytes.
    private fun document(bytes: ByteArray): Uri = Uri.parse("content://com.example.documents/${bytes.size}").also {
        // The uri's last segment is the byte count, so documents of different sizes get different
        // uris.
        shadowOf(app.contentResolver).registerInputStream(it, bytes.inputStream())
    }

    // Answers the picker the screen opened with `code`; returns the picker's intent.
    private fun Activity.answer(code: Int, uri: Uri): Intent {
        val request = shadowOf(this).nextStartedActivityForResult
        // Fails unless the most recent picker was started with the expected request code.
        assertEquals(code, request.requestCode)
        // Delivers RESULT_OK with the uri as the data, as a document picker returns a chosen file.
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
        return request.intent
    }

    private fun packageInfo(name: String, label: String) = PackageInfo().apply {
        packageName = name
        versionName = "1.0"
        // nonLocalizedLabel gives the package a label without any resources.
        applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
    }
}

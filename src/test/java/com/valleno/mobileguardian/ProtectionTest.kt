/*
 * Covers the protection screen and the rules behind it: local message and call checks, domain
 * block rules, paid web research and the update check in settings. Screen tests work through
 * visible text, finding views by their label or hint. The network side is answered by
 * VendorServers, started before and stopped after each test. Rule tests call ProtectionChecks,
 * DomainProtectionPolicy and UpdateVersions directly to pin limits, matching and ordering. Tests
 * set values in app.database and app.vpnSnapshot to steer what the screens load and whether they
 * save.
 */
package com.valleno.mobileguardian

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.valleno.mobileguardian.host.AndroidKeyStoreStandIn
import com.valleno.mobileguardian.host.VendorServers
import com.valleno.mobileguardian.monitoring.VpnSnapshot
import com.valleno.mobileguardian.network.DomainProtectionPolicy
import com.valleno.mobileguardian.network.ProtectionChecks
import com.valleno.mobileguardian.ui.navigation.Destination
import com.valleno.mobileguardian.updates.UpdateVersions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProtectionTest {
    @Before fun setUp() {
        // The key store and the vendor servers are ready before any screen opens; the update test
        // sets the onboarded value itself.
        agreedWithoutLock(onboarded = false)
        AndroidKeyStoreStandIn.register()
        VendorServers.start()
    }

    @After fun tearDown() = VendorServers.stop()

    /**
     * Takes the first TextView whose text or hint equals the label exactly; first throws when
     * nothing matches, and settings() relies on that while waiting.
     */
    private fun Activity.find(text: String) = views<TextView>()
        .first { it.text.toString() == text || it.hint?.toString() == text }
    /**
     * performClick returns true only when a click listener ran, so tapping a label with no handler
     * fails the test.
     */
    private fun Activity.tap(text: String) = assertTrue(find(text).performClick()).also { idle() }
    private fun Activity.type(hint: String, text: String) = (find(hint) as EditText).setText(text)
    /**
     * Opens ProtectionActivity, then blocks on an empty task submitted to app.io and idles the
     * main looper before returning it.
     */
    private fun protection(intent: Intent = Intent(app, ProtectionActivity::class.java)) =
        Robolectric.buildActivity(ProtectionActivity::class.java, intent).setup().get().also { app.io.submit {}.get(); idle() }

    @Test fun sharedMessageShowsWarningSigns() {
        // A plain-text share aimed at the screen; the text mixes urgency, a login request and a
        // request for a code.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").setClass(app, ProtectionActivity::class.java)
            .putExtra(Intent.EXTRA_TEXT, "URGENT: your account will be suspended. Verify your login and send the OTP code now.")
        val a = protection(share)
        a.tap("Check locally")
        val shown = a.shown()
        // The headline frames the result as warning signs, and the matched reasons follow it.
        assertTrue(shown, "Review recommended. These are warning signs, not a scam verdict." in shown)
        assertTrue("appears to request a password, PIN or verification code" in shown)
        assertTrue("Urgency combined with a payment or login request" in shown)
    }

    @Test fun suspiciousCallShowsRedFlags() {
        val a = protection()
        a.tap("Check a suspicious call")
        // The claim joins a threat of arrest, a fee and a demand for secrecy, each expected as its
        // own flag.
        a.type("Claimed organization and exact demand or offer (up to 1,000 characters)",
            "Police caller said I face arrest unless I pay a fee today, and to keep this secret.")
        a.tap("Review reported warning signs")
        val shown = a.shown()
        assertTrue(shown, "a reported threat combined with a demand for money" in shown)
        assertTrue("reported secrecy or pressure" in shown)
    }

    @Test fun blockRulesSaveOnlyWithoutCaptureAndComeBack() {
        // An unparseable stored policy must show a load error and leave saving disabled on that
        // screen.
        app.database.set("protection_policy", "{")
        var a = protection()
        assertTrue("Local rules could not be loaded" in a.shown())
        a.tap("Domain blocking rules")
        assertFalse(a.find("Save local block rules").isEnabled)
        app.database.set("protection_policy", "")
        a = protection()
        a.tap("Domain blocking rules")
        (a.find("Enable my local DNS block rules") as CheckBox).isChecked = true
        a.type("example.com", "Ads.Example.com\ntracker.example")
        a.type("trusted.example.com", "ok.ads.example.com")
        // A running VPN capture must block the save even with valid lists typed in.
        app.vpnSnapshot = VpnSnapshot(running = true)
        a.tap("Save local block rules")
        assertTrue("Stop VPN capture before changing rules." in a.shown())
        // The refused save leaves the stored value unchanged.
        assertEquals("", app.database.value("protection_policy"))
        // The refused save keeps the edited lists, so the next save needs no retyping.
        assertTrue((a.find("Enable my local DNS block rules") as CheckBox).isChecked)
        assertEquals("Ads.Example.com\ntracker.example", (a.find("example.com") as EditText).text.toString())
        app.vpnSnapshot = VpnSnapshot()
        a.tap("Save local block rules")
        // Saving may finish after background work, so the test waits for the confirmation.
        waitFor { "Saved on this device." in a.shown() }
        a = protection()
        a.tap("Domain blocking rules")
        assertTrue((a.find("Enable my local DNS block rules") as CheckBox).isChecked)
        // Block entries come back lowercased, so "Ads.Example.com" is stored as "ads.example.com",
        // while the allow entry keeps its typed form.
        assertEquals("ads.example.com\ntracker.example", (a.find("example.com") as EditText).text.toString())
        assertEquals("ok.ads.example.com", (a.find("trusted.example.com") as EditText).text.toString())
    }

    @Test fun researchIsRefusedUnpaidAndCitedWhenPaid() {
        // The key is built from a prefix and 40 repeated letters, and the same string must come
        // back on reopening.
        val key = "hc_live_" + "k".repeat(40)
        var a = protection()
        a.tap("AI web research")
        a.type("Trial token or personal ACCOUNTHUB key (never a provider API key)", key)
        a.tap("Use my ACCOUNTHUB account key")
        // The server reports zero credits for this key, and the screen shows that before any query
        // is sent.
        waitFor { "Server-confirmed credits: 0" in a.shown() }
        a.type("Describe the suspicious request, message or caller's claim", "Caller wants gift cards for a tax debt")
        (a.find("I agree to send only this query to the selected service and its AI/search providers.") as CheckBox).isChecked = true
        a.tap("Review query and research online")
        confirm()
        // With no credits the server answers HTTP 402, and the screen says no conclusion is
        // available.
        waitFor { "Research unavailable (HTTP 402). No safety conclusion is available." in a.shown() }
        // Raising the server's credits lets the same query through on the retry.
        VendorServers.credits = 5_000
        (a.find("I agree to send only this query to the selected service and its AI/search providers.") as CheckBox).isChecked = true
        a.tap("Review query and research online")
        confirm()
        // A successful answer lists numbered sources beside the original query.
        waitFor { "Source [1]: Scamwatch: Types of scams" in a.shown() }
        assertTrue("Caller wants gift cards for a tax debt" in a.shown())
        // The saved key comes back, decrypted, on the next opening.
        a = protection()
        a.tap("AI web research")
        assertEquals(key, (a.find("Trial token or personal ACCOUNTHUB key (never a provider API key)") as EditText).text.toString())
    }

    /**
     * Opens MainActivity on settings and waits until the update button is on screen; runCatching
     * turns find's failure into another try.
     */
    private fun settings() = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("destination", Destination.SETTINGS.name)).setup().get()
        .also { a -> waitFor { runCatching { a.find("Check for updates") }.isSuccess } }

    private fun checkUpdates(a: MainActivity) {
        a.tap("Check for updates")
        // Done when the latest dialog is showing with a title starting "Update", or the failure
        // text is on screen; a dismissed earlier dialog does not count.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.let { shadowOf(it).title.startsWith("Update") } == true || "Update check failed" in a.shown() }
    }

    @Test fun updateCheckAgainstTheFeed() {
        app.database.set("onboarded", "true")
        var a = settings()
        checkUpdates(a)
        // The feed VendorServers serves by default advertises 0.3.0.
        assertEquals("Update available: 0.3.0", shadowOf(dialog()).title)
        confirm()
        // Confirming opens the release's download address through a view intent.
        assertEquals("https://appvendor.example/apps/11/download", shadowOf(a).nextStartedActivity.dataString)
        assertTrue("Download update 0.3.0" in a.shown())
        // A feed whose only release is 0.2.8 offers nothing newer.
        VendorServers.feed = """{"releases":[{"title":"Mobile Guardian","platform":"Android","version":"0.2.8","download_url":"https://appvendor.example/apps/10/download"}]}"""
        a = settings()
        checkUpdates(a)
        assertEquals("Update check complete", shadowOf(dialog()).title)
        assertTrue("no newer matching release was advertised" in shadowOf(dialog()).message)
        dialog().dismiss()
        // A non-JSON body fails the check instead of counting as no update.
        VendorServers.feed = "<html>maintenance</html>"
        a = settings()
        checkUpdates(a)
        assertTrue("Update check failed" in a.shown())
    }

    @Test fun releaseFeedRules() {
        fun feed(vararg releases: String) = """{"releases":[${releases.joinToString(",")}]}"""
        fun release(version: String, title: String = "Mobile Guardian", platform: String = "Android", url: String = "https://appvendor.example/apps/7/download") =
            """{"title":"$title","platform":"$platform","version":"$version","download_url":"$url"}"""
        // Other apps and platforms are skipped; the highest newer release wins, compared by number.
        assertEquals("0.10.0", UpdateVersions.parse(feed(release("9.0.0", "Other app"), release("9.0.0", platform = "iOS"),
            release("0.3.0"), release("0.10.0", " valleno MOBILE guardian "), release("0.2.7")), "0.2.8")?.version)
        // A release equal to the current version is not newer, so nothing is returned.
        assertNull(UpdateVersions.parse(feed(release("0.2.8")), "0.2.8"))
        // A matching release with a bad version or download address fails the whole check.
        for (bad in listOf(release("0.3"), release("0.3.0", url = "https://elsewhere.example/apps/7/download"),
            release("0.3.0", url = "http://appvendor.example/apps/7/download"))) {
            assertTrue(runCatching { UpdateVersions.parse(feed(bad), "0.2.8") }.isFailure)
        }
        // A feed with 101 releases is refused whatever they contain.
        assertTrue(runCatching { UpdateVersions.parse(feed(*Array(101) { release("0.1.0") }), "0.2.8") }.isFailure)
    }

    @Test fun localCheckRules() {
        // Advice not to share a code is not a request for one.
        assertTrue(ProtectionChecks.review("Never share your OTP with anyone.").reasons.isEmpty())
        // The lottery claim and the fee give exactly one reason, not one per sign.
        assertEquals(1, ProtectionChecks.review("You are a lottery winner! Pay the release fee.").reasons.size)
        assertTrue(ProtectionChecks.reviewCall("Install AnyDesk so I can fix your remote access issue").any { "remote-access" in it })
        assertTrue(ProtectionChecks.reviewCall("A guaranteed profit on this crypto plan").any { "investment returns" in it })
        assertTrue(ProtectionChecks.reviewCall("The bank asked me to confirm my branch visit").isEmpty())
        // Call descriptions over 1,000 characters are rejected, matching the limit in the screen's
        // hint.
        assertTrue(runCatching { ProtectionChecks.reviewCall("x".repeat(1_001)) }.isFailure)
        // Allow rules override block rules, subdomains included; a disabled policy blocks nothing.
        val policy = DomainProtectionPolicy(true, setOf("ads.example.com"), setOf("ok.ads.example.com"))
        // A subdomain such as cdn.ads is blocked and the allow entry wins for ok.ads. badads is
        // not matched because a name must end on a label boundary.
        assertTrue(policy.blocks("cdn.ads.example.com") && !policy.blocks("ok.ads.example.com") && !policy.blocks("badads.example.com"))
        assertFalse(policy.copy(enabled = false).blocks("ads.example.com"))
    }
}

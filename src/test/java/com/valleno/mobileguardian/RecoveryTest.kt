/*
 * Drives the recovery features end to end under Robolectric. The tests cover adding the
 * quick-settings tile through the shadowed tile request, confirming recovery from the activity the
 * tile starts, the one-time tile offer after the update question, and the payment help list and
 * its guide. Each test starts with the policy agreed, no owner lock and the owner marked unlocked.
 * Every action is followed by settle, so io work and the dialogs it posts land before the
 * assertions.
 */
package com.valleno.mobileguardian

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.ScrollView
import android.widget.TextView
import com.valleno.mobileguardian.host.ShadowTileLaunch
import com.valleno.mobileguardian.host.ShadowTileRequests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTileRequests::class, ShadowTileLaunch::class])
class RecoveryTest {
    @Before fun setUp() {
        agreedWithoutLock()
        app.ownerUnlocked = true
    }

    /**
     * Fails the test when no view handled the click. It then lets io work and the main looper
     * catch up before the next assertion.
     */
    private fun Activity.tap(text: String) {
        assertTrue(views<TextView>().first { it.text.toString() == text }.performClick())
        settle()
    }
    /**
     * Consumes the intent: a second call returns the next queued start, or null if none was made.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    private inline fun <reified T : Activity> open(intent: Intent) = Robolectric.buildActivity(T::class.java, intent).setup().also { settle() }

    @Test fun tileAddedOpenedAndConfirmedShowsInSettings() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }
        main.get().tap("Add recovery tile")
        // The accepted request hands back the tile. The test calls that tile's onClick and
        // onTileRemoved directly below.
        val tile = ShadowTileRequests.accept()
        settle()
        assertEquals("true", app.database.value("recovery_tile_present"))
        assertEquals("How to test recovery", shadowOf(dialog()).title)

        tile.onClick()
        val fromTile = started()
        assertEquals(RecoveryActivity::class.java.name, fromTile.component?.className)
        val recovery = open<RecoveryActivity>(fromTile).get()
        recovery.tap("Confirm recovery works")
        assertTrue(recovery.texts().contains("Recovery setup confirmed. You can return to Mobile Guardian."))

        // Cycles the main activity through pause and resume before the settings page is checked
        // for the confirmation made in RecoveryActivity.
        main.pause().resume()
        settle()
        main.get().tap("Privacy & settings")
        assertTrue(main.get().texts().contains("Recovery confirmed by you"))

        // Removing the tile withdraws the confirmation.
        tile.onTileRemoved()
        settle()
        // The withdrawal is read back from stored settings, not from the screen.
        assertEquals(false, app.database.settings().recoveryVerified)
    }

    @Test fun tileOfferFollowsUpdateQuestionOnce() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }
        // Declining update checks is what brings up the tile offer next.
        assertEquals("Enable automatic update checks?", shadowOf(dialog()).title)
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        val offer = dialog()
        assertEquals("Keep recovery accessible", shadowOf(offer).title)
        offer.dismiss()
        main.pause().resume()
        settle()
        // The dismissed offer is still the latest dialog after resume, so no second offer was
        // shown.
        assertSame(offer, dialog())
    }

    @Test fun paymentListOpensGuideThatSendsOfficialPage() {
        open<RecoveryActivity>(Intent(app, RecoveryActivity::class.java)).get().tap("Manage subscriptions & charges")
        val list = open<PaymentHelpActivity>(started()).get()
        assertNotNull(list.findViewById<ScrollView>(R.id.payment_help_scroll))
        assertTrue(list.texts().contains(list.getString(R.string.payment_help_title)))
        // The first payment entry is the row tapped, and its instructions and URL are checked on
        // the guide.
        val entry = RecoveryActions.payments[0]
        list.tap(entry.title)

        val guide = open<PaymentHelpActivity>(started()).get()
        assertTrue(guide.texts().contains(entry.instructions))
        guide.tap("Open official page")
        val sent = started()
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals(entry.url, sent.dataString)
    }

    @Test fun guideWithoutHandlerShowsPageAddress() {
        // No browser: the guide's ACTION_VIEW has no fallback, so RecoveryGuide explains instead.
        shadowOf(app).checkActivities(true)
        // Index 3 matches the action_index extra, which opens the guide directly without going
        // through the list.
        val entry = RecoveryActions.payments[3]
        open<PaymentHelpActivity>(Intent(app, PaymentHelpActivity::class.java).putExtra("action_index", 3)).get().tap("Open official page")
        assertEquals("Could not open this page", shadowOf(dialog()).title)
        // The message ends with the entry's own URL.
        assertTrue(shadowOf(dialog()).message.toString().endsWith("Address: ${entry.url}"))
    }
}

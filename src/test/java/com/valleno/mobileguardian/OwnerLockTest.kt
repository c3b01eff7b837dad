/*
 * Drives the owner lock end to end: agreement, password setup in OwnerAccessActivity, unlock
 * dialogs on MainActivity, and relocking when the app is left or the screen turns off.
 * OwnerLockStore is tested both through the screens and directly. In the direct tests its failure
 * count and blocked_until value decide the wait after wrong guesses. Because the lockout uses the
 * real clock, tests clear blocked_until in the store's shared preferences instead of waiting it
 * out. Activity lifecycles are stepped by hand in the order Android uses when one screen starts
 * another, so the lock sees the pauses and stops a device would produce.
 */
package com.valleno.mobileguardian

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import com.valleno.mobileguardian.host.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OwnerLockTest {
    /**
     * Registers the key store before each test so the lock store has one to use.
     */
    @Before fun keystore() = AndroidKeyStoreStandIn.register()

    @Test fun firstRunGoesThroughAgreementPasswordAndUnlockToOnboarding() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(main.get().texts().contains("Terms & Privacy"))
        // Ticks every agreement checkbox before the agree button is tapped.
        main.get().views<CheckBox>().forEach { it.performClick() }
        click(main.get(), "Agree & continue")
        idle()
        val opened = shadowOf(main.get()).nextStartedActivity
        assertEquals(OwnerAccessActivity::class.java.name, opened.component?.className)
        // Main is paused before the new screen is set up and stopped after it, which matches
        // Android's order when one activity starts another.
        main.pause()
        val access = Robolectric.buildActivity(OwnerAccessActivity::class.java, opened).setup()
        main.stop()
        val (password, repeat) = access.get().views<EditText>()
        // Two different entries must be refused with a visible error.
        password.setText("correct horse 1"); repeat.setText("correct horse 2")
        click(access.get(), "Save Guardian password")
        assertTrue(access.get().texts().any { it.startsWith("The two passwords differ") })
        password.setText("correct horse 1"); repeat.setText("correct horse 1")
        click(access.get(), "Save Guardian password")
        // Saving may finish after background work, so the test waits for the screen to finish
        // rather than checking at once.
        waitFor { access.get().isFinishing }
        assertEquals("password", OwnerLockStore(app).mode())
        // Coming back reverses the order: main returns to the front before the access screen is
        // torn down.
        main.restart().resume()
        access.pause().stop().destroy()
        idle()
        assertTrue(main.get().texts().contains("Guardian is locked"))
        // Setting the password does not unlock; it must still be entered on the lock screen.
        assertFalse(app.ownerUnlocked)
        enterPassword(main.get(), "correct horse 1")
        waitFor { main.get().texts().contains("Continue to dashboard") }
        assertTrue(app.ownerUnlocked)
    }

    @Test fun wrongPasswordIsRefusedAndFiveFailuresWait() {
        val main = lockedMain()
        // Each of the five wrong entries returns the same message, which does not reveal whether a
        // wait has started.
        repeat(5) {
            val error = enterPassword(main, "not the password")
            assertEquals("Password not accepted. Check the password or wait before retrying.", error)
        }
        assertFalse(app.ownerUnlocked)
        // After five failures even the right password is answered with the wait instead of being
        // accepted.
        assertEquals("Try again in 30 seconds.", enterPassword(main, "right password"))
        assertFalse(app.ownerUnlocked)
        // Clearing the block time in the default store's preferences ends the wait, and the right
        // password then unlocks.
        waitPassed("owner_lock")
        enterPassword(main, "right password")
        assertTrue(app.ownerUnlocked)
    }

    @Test fun lockoutDoublesUpToFifteenMinutesAndSuccessResetsIt() {
        // A store under its own preferences name, so its counts stay apart from the screen tests.
        val store = OwnerLockStore(app, "lockout_rules")
        store.register("right password".toCharArray())
        val waits = (1..10).map {
            // Each guess starts from a cleared block so it is actually checked and counted; the
            // wait it leaves is rounded up to whole seconds.
            waitPassed("lockout_rules")
            assertFalse(store.verify("wrong guess".toCharArray()))
            (store.waitMillis() + 999) / 1000
        }
        // Worked numbers: the first four failures leave no wait and the fifth leaves 30 seconds.
        // Each later failure doubles the wait to 60, 120, 240 and 480, and the next would be 960,
        // so it stops at 900.
        assertEquals(listOf(0L, 0L, 0L, 0L, 30L, 60L, 120L, 240L, 480L, 900L), waits)
        // While blocked even the right password fails, and the wait does not grow.
        assertFalse(store.verify("right password".toCharArray()))
        assertEquals(900L, (store.waitMillis() + 999) / 1000)
        waitPassed("lockout_rules")
        assertTrue(store.verify("right password".toCharArray()))
        // Success clears the count: one wrong guess right after it leaves no wait, unlike the
        // fifth failure earlier.
        assertFalse(store.verify("wrong guess".toCharArray()))
        assertEquals(0L, store.waitMillis())
    }

    @Test fun leavingOrScreenOffRelocksButRotationDoesNot() {
        PolicyAgreement.accept(app)
        OwnerLockStore(app).register("right password".toCharArray())
        app.ownerUnlocked = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(main.get().ownerContentReady)
        // A rotation's configuration change must keep the owner unlocked and the content shown.
        RuntimeEnvironment.setQualifiers("+land")
        main.configurationChange(app.resources.configuration)
        idle()
        assertTrue(app.ownerUnlocked)
        assertTrue(main.get().ownerContentReady)
        // The last owner screen stops: the app is left.
        main.pause().stop()
        // Stopping the only owner screen locks at once, before any restart.
        assertFalse(app.ownerUnlocked)
        main.restart().resume()
        idle()
        assertTrue(main.get().texts().contains("Guardian is locked"))
        enterPassword(main.get(), "right password")
        assertTrue(main.get().ownerContentReady)
        // Screen off locks without the activity stopping, and the next resume shows the lock
        // screen.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertFalse(app.ownerUnlocked)
        main.pause().resume()
        idle()
        assertTrue(main.get().texts().contains("Guardian is locked"))
    }

    @Test fun changingTheLockFromSettingsNeedsTheOwnerFirst() {
        lockedMain()
        // The manage_owner_lock extra makes the screen ask for the current password before any
        // lock choice appears.
        val access = Robolectric.buildActivity(OwnerAccessActivity::class.java,
            Intent(app, OwnerAccessActivity::class.java).putExtra("manage_owner_lock", true)).setup().get()
        idle()
        assertFalse(access.texts().contains("Use without password"))
        assertEquals("Password not accepted. Check the password or wait before retrying.",
            enterPassword(access, "not the password", "Confirm owner"))
        assertFalse(access.texts().contains("Use without password"))
        enterPassword(access, "right password", "Confirm owner")
        click(access, "Use without password")
        assertEquals("none", OwnerLockStore(app).mode())
        // Choosing no password saves mode none and closes the screen.
        assertTrue(access.isFinishing)
    }

    @Test fun historyShortcutOpensTheHistoryOnceAfterUnlockOnAFreshAndOnARunningGuardian() {
        PolicyAgreement.accept(app)
        OwnerLockStore(app).register("right password".toCharArray())
        val shortcut = Intent(app, MainActivity::class.java).setAction(ActivityHistoryShortcuts.OPEN_HISTORY)
        val main = Robolectric.buildActivity(MainActivity::class.java, shortcut).setup()
        // Drains every queued start and counts only the history screen, so each call sees just the
        // starts made since the previous one.
        fun historyOpenings() = generateSequence { shadowOf(main.get()).nextStartedActivity }
            .count { it.component?.className == ActivityHistoryActivity::class.java.name }
        // The first round is a fresh launch with the shortcut; the second delivers it to the
        // running, relocked activity.
        repeat(2) {
            assertTrue(main.get().texts().contains("Guardian is locked"))
            assertEquals(0, historyOpenings())
            enterPassword(main.get(), "right password")
            // After unlock the history screen opens exactly once, and it did not open while
            // locked.
            assertEquals(1, historyOpenings())
            // Leaving relocks; the shortcut then reaches the running screen as a new intent.
            main.pause().stop().newIntent(shortcut).restart().resume()
            idle()
        }
    }

    /**
     * MainActivity with the agreement accepted and a password set, checked to open on the lock
     * screen.
     */
    private fun lockedMain(): Activity {
        PolicyAgreement.accept(app)
        OwnerLockStore(app).register("right password".toCharArray())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.texts().contains("Guardian is locked"))
        return main
    }

    /** Taps Unlock, types the password into the owner dialog and returns its error, if any. */
    private fun enterPassword(activity: Activity, password: String, button: String = "Unlock Guardian"): String? {
        click(activity, button)
        val dialog = dialog()
        val input = views<EditText>(dialog.window!!.decorView).single()
        input.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Stops waiting when the dialog closes on success or the field shows an error on refusal.
        waitFor { !dialog.isShowing || input.error != null }
        val error = input.error?.toString()
        // A refused dialog is closed so it does not stay over the next step.
        if (dialog.isShowing) dialog.dismiss()
        idle()
        return error
    }

    // The host clock is real, so the end of a wait is written into the store.
    private fun waitPassed(store: String) =
        check(app.getSharedPreferences(store, 0).edit().remove("blocked_until").commit())
}

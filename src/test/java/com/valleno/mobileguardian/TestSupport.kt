package com.valleno.mobileguardian

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// Helpers the Robolectric tests share.

internal val app get() = RuntimeEnvironment.getApplication() as GuardianApplication

// State the app itself writes when the policy is agreed, no owner lock is chosen and, if asked, onboarding is done.
internal fun agreedWithoutLock(onboarded: Boolean = true) {
    PolicyAgreement.accept(app)
    OwnerLockStore(app).useWithoutPassword()
    if (onboarded) app.database.set("onboarded", "true")
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the app's io thread finish and the main looper take its results. */
internal fun settle() = repeat(4) {
    app.io.submit {}.get(20, TimeUnit.SECONDS)
    idle()
}

/** Runs the main looper until the condition holds; work on other threads reports back there. */
internal fun waitFor(done: () -> Boolean) {
    repeat(400) { idle(); if (done()) return; Thread.sleep(25) }
    fail("Condition not reached")
}

internal fun tree(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { tree(group.getChildAt(it)) } } ?: emptyList())

internal inline fun <reified T : View> views(root: View): List<T> = tree(root).filterIsInstance<T>()

internal inline fun <reified T : View> Activity.views(): List<T> = views(window.decorView)

internal fun Activity.texts() = views<TextView>().map { it.text.toString() }

internal fun Activity.shown() = texts().joinToString("\n")

internal fun click(activity: Activity, label: String) {
    activity.views<Button>().first { it.text.toString() == label }.performClick()
    idle()
}

internal fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

internal fun confirm() {
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

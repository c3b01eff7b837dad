/*
 * Turns RecoveryShortcut entries into guide dialogs and launches their intents. Payment shortcuts
 * go to PaymentHelpActivity with their position, and other shortcuts show an instruction dialog
 * whose button calls launch. If the launch throws, openFallback tries a broader settings action
 * and otherwise shows an error dialog. Every dialog comes from the dialog lambda, which by default
 * derives a palette from the activity when none is given.
 */
package com.valleno.mobileguardian

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import com.valleno.mobileguardian.ui.theme.GuardianPalette
import com.valleno.mobileguardian.ui.theme.GuardianUi

class RecoveryGuide(
  private val activity: Activity,
  private val palette: GuardianPalette? = null,
  private val dialog: () -> AlertDialog.Builder = { GuardianUi.dialog(activity, palette ?: GuardianUi.paletteFor(activity)) },
) {
  // menu passes the default -1, and show passes the entry's index. The dark_theme extra is added
  // only when a palette was supplied.
  private fun payments(index: Int = -1) = activity.startActivity(Intent(activity, PaymentHelpActivity::class.java).putExtra("action_index", index).also { palette?.let { active -> it.putExtra("dark_theme", active == GuardianPalette.dark) } })

  fun menu(title: String, actions: List<RecoveryShortcut>) {
    // This is list equality, so any list equal to RecoveryActions.payments opens the payment
    // screen instead of a menu.
    if (actions == RecoveryActions.payments) return payments()
    dialog().setTitle(title).setItems(actions.map { it.title }.toTypedArray()) { _, selectedIndex -> show(actions[selectedIndex]) }.setNegativeButton("Close", null).show()
  }

  fun show(shortcut: RecoveryShortcut) {
    // Both the membership test and indexOf use equals, so a duplicate entry maps to its first
    // position.
    if (shortcut in RecoveryActions.payments) return payments(RecoveryActions.payments.indexOf(shortcut))
    // ACTION_VIEW shortcuts are treated as web pages, and every other action as a settings page.
    val officialLink = shortcut.action == Intent.ACTION_VIEW
    dialog().setTitle(shortcut.title)
      .setMessage(shortcut.instructions)
      .setNegativeButton("Back", null)
      .setPositiveButton(if (officialLink) "Open official page" else "Open Android settings") { _, _ -> launch(shortcut) }
      .show()
  }

  fun launch(shortcut: RecoveryShortcut) {
    try {
      activity.startActivity(shortcut.intent())
    } catch (e: ActivityNotFoundException) {
      openFallback(shortcut)
    } catch (e: SecurityException) {
      openFallback(shortcut)
    }
  }

  // Settings shortcuts without their own fallback fall back to the main Settings page.
  private fun openFallback(shortcut: RecoveryShortcut) {
    // An explicit fallback wins. An ACTION_VIEW shortcut without one gets null and goes straight
    // to the error dialog.
    val fallback = shortcut.fallback ?: if (shortcut.action != Intent.ACTION_VIEW) Settings.ACTION_SETTINGS else null
    fallback?.let { fallbackAction ->
      try {
        activity.startActivity(Intent(fallbackAction))
        Toast.makeText(activity, "The direct page is unavailable. Use the broader Settings page and follow the guide.", Toast.LENGTH_LONG).show()
        // The return skips the error dialog, but only after the fallback activity has started.
        return
      } catch (e: ActivityNotFoundException) {
      } catch (e: SecurityException) {
      }
    }
    // Reached when there is no fallback or it also failed. The shortcut's URL, if any, is appended
    // to the instructions.
    dialog()
      .setTitle("Could not open this page")
      .setMessage("No compatible app is available, or Android blocked this shortcut.\n\n${shortcut.instructions}${shortcut.url?.let { "\n\nAddress: $it" }.orEmpty()}")
      .setPositiveButton("OK", null)
      .show()
  }
}

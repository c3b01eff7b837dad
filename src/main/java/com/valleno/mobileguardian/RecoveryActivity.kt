/*
 * Shows a recovery help screen that opens only after the policy agreement is accepted. It first
 * shows a spinner while the saved theme is read on the app's io executor, then builds a scrolling
 * column of guide buttons in the chosen palette. The theme read and the tile confirmation both run
 * on that executor and post back with runOnUiThread, skipping the update once the activity is
 * finishing or destroyed. Guide buttons hand their work to a RecoveryGuide, which opens dialogs,
 * settings intents or the payment help screen.
 */
package com.valleno.mobileguardian

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.valleno.mobileguardian.ui.theme.GuardianPalette
import com.valleno.mobileguardian.ui.theme.GuardianUi

/**
 * Recovery help screen that opens without the Guardian password. It offers guides that lead to
 * Android settings or account-provider pages.
 */
class RecoveryActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // setTheme runs before super.onCreate and before any content view, so the theme is in place
    // when views are created.
    setTheme(R.style.GuardianTheme)
    super.onCreate(savedInstanceState)
    // Until the agreement is accepted, only the agreement is shown and recreate() is passed as its
    // callback; the return keeps the recovery UI from being built meanwhile.
    if (!PolicyAgreement.accepted(this)) {
      PolicyAgreement.show(this) { recreate() }
      return
    }
    val app = application as GuardianApplication
    // Only UI_MODE_NIGHT_YES counts as dark, so an undefined night mode is treated as light.
    val systemDark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    val loadingPalette = if (systemDark) GuardianPalette.dark else GuardianPalette.light
    val loading = FrameLayout(this).apply {
      background = GuardianUi.background(loadingPalette)
      addView(ProgressBar(context), FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
    }
    setContentView(loading)
    app.io.execute {
      // A failed settings read falls back to "system". Any value other than "dark" or "system"
      // gives light; for example, "light" with systemDark true still picks the light palette.
      val preference = runCatching { app.database.settings().theme }.getOrDefault("system")
      val dark = preference == "dark" || (preference == "system" && systemDark)
      runOnUiThread {
        // The read can finish after the user has left, so rendering is skipped on a finishing or
        // destroyed activity.
        if (!isFinishing && !isDestroyed) renderRecovery(if (dark) GuardianPalette.dark else GuardianPalette.light)
      }
    }
  }

  private fun renderRecovery(palette: GuardianPalette) {
    // Converts 16dp to pixels; at density 2.0 this is 32px.
    val padding = (16 * resources.displayMetrics.density).toInt()
    val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(padding, padding, padding, padding) }
    GuardianUi.brandHeader(column, palette)
    // Sizes of 22 and above are headings, shown bold in palette.text, and smaller sizes are muted.
    // The 12/18 padding is raw pixels, not dp. Each call appends to the column, so the call order
    // is the on-screen order.
    fun text(value: String, size: Float = 17f) = TextView(this).apply { text = value; textSize = size; setTextColor(if (size >= 22f) palette.text else palette.muted); if (size >= 22f) setTypeface(null, Typeface.BOLD); setPadding(0, 12, 0, 18); column.addView(this) }
    fun button(title: String, icon: Int, action: () -> Unit) = Button(this).apply {
      // The minimum height is 56dp. Start and end padding are 18dp, while the top and bottom
      // padding set by GuardianUi.button are kept.
      text = title; GuardianUi.button(this, palette); minHeight = (56 * resources.displayMetrics.density).toInt(); gravity = Gravity.START or Gravity.CENTER_VERTICAL; setPaddingRelative((18 * resources.displayMetrics.density).toInt(), paddingTop, (18 * resources.displayMetrics.density).toInt(), paddingBottom)
      // The Guardian logo keeps its own colors; other icons take the accent tint.
      val recoveryIcon = getDrawable(icon)?.mutate()?.also { drawable ->
        val size = (24 * resources.displayMetrics.density).toInt()
        // setCompoundDrawablesRelative uses the bounds already on the drawable, so they are set to
        // 24dp here. mutate() keeps the tint from reaching other users of the same drawable.
        drawable.setBounds(0, 0, size, size)
        if (icon != R.drawable.ic_guardian) drawable.setTint(palette.accent)
      }
      // "Back" shows its icon at the start edge; every other action shows it at the end edge.
      setCompoundDrawablesRelative(if (title == "Back") recoveryIcon else null, null, if (title == "Back") null else recoveryIcon, null)
      compoundDrawablePadding = (12 * resources.displayMetrics.density).toInt()
      setOnClickListener { action() }
      // Each button gets an 8dp bottom margin to separate it from the next.
      column.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (8 * this@RecoveryActivity.resources.displayMetrics.density).toInt() })
    }
    button("Back", R.drawable.ic_action_back) { finish() }
    text("Guardian Recovery", 28f)
    text("Open recovery help without your Guardian password, even when a launcher hides the app icon. Private Guardian screens still require owner unlock. Android or account providers may ask you to authenticate before making changes.")
    // Offered only when the screen was opened from the recovery tile.
    if (intent.getBooleanExtra("from_recovery_tile", false)) {
      text("Test your recovery shortcut", 22f)
      text("You opened this screen from Guardian Recovery. If you can see these controls, confirm below. No Android settings will be changed.")
      val confirm = Button(this)
      // The status line stays hidden until the first tap.
      val confirmationStatus = TextView(this).apply { visibility = View.GONE; textSize = 16f; setTextColor(palette.muted); setPadding(0, padding / 2, 0, padding) }
      confirm.text = "Confirm recovery works"; GuardianUi.button(confirm, palette, true)
      confirm.setOnClickListener {
        // The button is disabled while saving, so repeated taps cannot queue more writes.
        confirm.isEnabled = false; confirmationStatus.visibility = View.VISIBLE; confirmationStatus.text = "Saving your confirmation..."
        val app = application as GuardianApplication
        app.io.execute {
          val result = runCatching {
            // Confirm only while the tile is still recorded as present.
            check(app.database.value("recovery_tile_present") == "true") { "The tile is no longer available. Add it again and retry from Quick Settings." }
            app.database.set("recovery_confirmed", "true")
          }
          // On success the button stays disabled. Any failure, whether the tile check or a storage
          // error, shows the same message and re-enables the button for a retry.
          runOnUiThread { if (!isFinishing && !isDestroyed) { confirmationStatus.text = if (result.isSuccess) "Recovery setup confirmed. You can return to Mobile Guardian." else "Could not confirm recovery. Add the tile and open it again, or retry if storage was unavailable."; confirm.isEnabled = result.isFailure } }
        }
      }
      column.addView(confirm, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (8 * resources.displayMetrics.density).toInt() })
      column.addView(confirmationStatus)
    }
    val guide = RecoveryGuide(this, palette) { GuardianUi.dialog(this, palette) }
    // These open the first two entries of RecoveryActions.apps directly, and the next button lists
    // the whole list.
    button("Restore my home screen", R.drawable.ic_recovery_home) { guide.show(RecoveryActions.apps[0]) }
    button("Find an app to uninstall", R.drawable.ic_recovery_uninstall) { guide.show(RecoveryActions.apps[1]) }
    button("More app recovery help", R.drawable.ic_recovery_help) { guide.menu("Fix unwanted apps", RecoveryActions.apps) }
    // Passing RecoveryActions.payments makes the guide open PaymentHelpActivity instead of a
    // dialog.
    button("Manage subscriptions & charges", R.drawable.ic_recovery_payment) { guide.menu("Manage subscriptions & charges", RecoveryActions.payments) }
    button("Open Mobile Guardian", R.drawable.ic_guardian) { startActivity(Intent(this, MainActivity::class.java)) }
    text("A launcher can still hide icons. This tile is a separate way in; it does not lock your launcher, resist uninstalling, or guarantee recovery if Android or an administrator blocks access.")
    val scroll = ScrollView(this).apply {
      background = GuardianUi.background(palette)
      addView(column)
      // Pad the content clear of the system bars and display cutouts.
      setOnApplyWindowInsetsListener { view, insets ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
          view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        } else @Suppress("DEPRECATION") view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
        insets
      }
    }
    // Replaces the loading spinner with the finished screen.
    setContentView(scroll)
    GuardianUi.systemBars(this, palette)
    // Requests a new inset pass so the listener pads the newly set content.
    scroll.requestApplyInsets()
  }
}

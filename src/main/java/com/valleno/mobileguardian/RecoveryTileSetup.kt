package com.valleno.mobileguardian

import android.app.Activity
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.provider.Settings
import com.valleno.mobileguardian.ui.theme.GuardianUi

/**
 * Setup of the Guardian Recovery Quick Settings tile: the three steps (add the tile, open it, confirm
 * recovery works), the request to add it, and how to test it. Dialogs take the activity's palette.
 */
object RecoveryTileSetup {
    private const val STEPS = "Keep Guardian accessible if a launcher hides its icon.\n1. Add Guardian Recovery to Quick Settings.\n2. Swipe down twice and tap Guardian Recovery.\n3. Tap Confirm recovery works on that screen.\n\nAdding the tile alone does not complete setup. Guardian cannot stop a launcher or an administrator from hiding apps."

    fun show(activity: Activity) {
        GuardianUi.dialog(activity).setTitle("Keep recovery accessible")
            .setMessage(STEPS)
            .setNegativeButton("Not now", null)
            .setNeutralButton("How to test recovery") { _, _ -> showTest(activity) }
            .setPositiveButton("Add recovery tile") { _, _ -> add(activity) }
            .show()
    }

    // Offered once per install; the flag is written before the dialog shows, so later dashboard
    // renders do not offer it again.
    fun offerOnce(activity: Activity) {
        val preferences = activity.getSharedPreferences("recovery_tile_onboarding", Context.MODE_PRIVATE)
        if (preferences.getBoolean("offered", false)) return
        preferences.edit().putBoolean("offered", true).apply()
        show(activity)
    }

    fun add(activity: Activity) {
        // Before Android 13 apps cannot ask for a tile, so the user adds it by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return showAddSteps(activity)
        activity.getSystemService(StatusBarManager::class.java).requestAddTileService(
            ComponentName(activity, RecoveryTileService::class.java),
            activity.getString(R.string.recovery_tile_label),
            Icon.createWithResource(activity, R.drawable.ic_guardian_tile),
            activity.mainExecutor,
        ) { result ->
            if (activity.isFinishing || activity.isDestroyed) return@requestAddTileService
            when (result) {
                // Adding is only step 1; the test confirms the tile opens recovery.
                StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED,
                StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> showTest(activity)
                // The user declined; nothing more is asked.
                StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> Unit
                // Android refused the request (for example, another request is open), so the
                // manual steps are shown instead.
                else -> showAddSteps(activity)
            }
        }
    }

    fun showTest(activity: Activity) {
        GuardianUi.dialog(activity).setTitle("How to test recovery")
            .setMessage("1. Swipe down twice from the top of the screen to open Quick Settings.\n2. Tap Guardian Recovery. If it is missing, add it first.\n3. On the recovery screen, tap Confirm recovery works.\n\nSettings then shows Recovery confirmed by you. The test changes no Android settings. Removing the tile clears the confirmation.")
            .setPositiveButton("OK", null)
            .show()
    }

    fun reviewBatterySettings(activity: Activity) {
        // App info holds the battery choice on most phones; the battery optimization list is the
        // fallback when it does not open.
        RecoveryGuide(activity).show(RecoveryShortcut(
            "Background & battery settings",
            "Android can pause or stop Guardian in the background to save battery, which leaves gaps in activity recording. Mobile Guardian's app info opens next: open Battery (or App battery usage) and allow background use, for example Unrestricted. Names vary by phone.\n\nGuardian cannot change this setting for you. Allowing background use can increase battery use.",
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "package:${activity.packageName}",
            fallback = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        ))
    }

    private fun showAddSteps(activity: Activity) {
        GuardianUi.dialog(activity).setTitle("Add Guardian Recovery")
            .setMessage("1. Swipe down twice from the top of the screen.\n2. Tap the edit (pencil) button; its place varies by phone.\n3. Drag Guardian Recovery into your tiles, then go back.\n\nThen tap the tile and confirm recovery works.")
            .setNegativeButton("Close", null)
            .setPositiveButton("How to test recovery") { _, _ -> showTest(activity) }
            .show()
    }
}

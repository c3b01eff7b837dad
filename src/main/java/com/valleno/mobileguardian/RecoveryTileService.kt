package com.valleno.mobileguardian

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService

/**
 * The Guardian Recovery Quick Settings tile. A tap opens RecoveryActivity, which offers "Confirm
 * recovery works"; "recovery_tile_present" records whether the tile is in Quick Settings, since
 * that confirmation only counts while it is.
 */
class RecoveryTileService : TileService() {
    override fun onTileAdded() = present(true)

    override fun onTileRemoved() = present(false)

    override fun onClick() {
        // A tap proves the tile is added, even after "delete all local data" cleared the key.
        present(true)
        val recovery = Intent(this, RecoveryActivity::class.java)
            .putExtra("from_recovery_tile", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From Android 14 the Intent form throws for apps targeting it; a PendingIntent is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(PendingIntent.getActivity(this, 0, recovery, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        } else {
            @Suppress("DEPRECATION") startActivityAndCollapse(recovery)
        }
    }

    // Written on the app's storage thread, the same one RecoveryActivity reads it on.
    private fun present(added: Boolean) {
        val app = application as GuardianApplication
        app.io.execute { app.database.set("recovery_tile_present", added.toString()) }
    }
}

// Stands in for Android's System UI Quick Settings on the Robolectric host, which has no status bar
// service to take a tile request and no tile host to start a tile's activity. Register both with
// @Config(shadows = [ShadowTileRequests::class, ShadowTileLaunch::class]).
// ShadowTileRequests keeps the app's StatusBarManager.requestAddTileService request; accept() then
// adds the tile as System UI does once the user agrees: it creates the named TileService, calls
// onTileAdded and reports TILE_ADD_REQUEST_RESULT_TILE_ADDED through the request's executor.
// ShadowTileLaunch sends the PendingIntent that TileService.startActivityAndCollapse is given.
package com.valleno.mobileguardian.host

import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.service.quicksettings.TileService
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowStatusBarManager
import org.robolectric.shadows.ShadowTileService

@Implements(StatusBarManager::class)
class ShadowTileRequests : ShadowStatusBarManager() {
    private class Request(val component: ComponentName, val executor: Executor, val callback: Consumer<Int>)

    @Implementation(minSdk = 33)
    protected fun requestAddTileService(component: ComponentName, label: CharSequence, icon: Icon, executor: Executor, callback: Consumer<Int>) {
        pending = Request(component, executor, callback)
    }

    companion object {
        private var pending: Request? = null

        @Resetter @JvmStatic fun resetRequests() { pending = null }

        /** Adds the requested tile and returns its service, for the test to tap. */
        fun accept(): TileService {
            val request = checkNotNull(pending) { "No tile was requested" }
            pending = null
            @Suppress("UNCHECKED_CAST")
            val tile = Robolectric.buildService(Class.forName(request.component.className) as Class<TileService>).create().get()
            tile.onTileAdded()
            request.executor.execute { request.callback.accept(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED) }
            return tile
        }
    }
}

@Implements(TileService::class)
class ShadowTileLaunch : ShadowTileService() {
    @Implementation(minSdk = 34)
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}

package com.valleno.mobileguardian.monitoring

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object LocalNetworkPermission {
    /**
     * Android 17 (API 37) is the first release that asks for this permission; earlier releases
     * never report it missing.
     */
    fun missing(context: Context): Boolean = Build.VERSION.SDK_INT >= 37 &&
        context.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") != PackageManager.PERMISSION_GRANTED
}

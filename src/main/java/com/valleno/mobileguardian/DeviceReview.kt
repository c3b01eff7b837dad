/*
 * Builds two read-only reports for display. inventory turns each visible installed package into an
 * AppReview with per-permission grant state and installer, sorted by label ignoring case. checks
 * returns six fixed DeviceCheck rows, each pairing an observation with the Settings intent action
 * that opens the relevant screen. Readers that may be blocked on some devices run through observe,
 * so a failure becomes text rather than an exception.
 */
package com.valleno.mobileguardian

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

class DeviceReview(private val context: Context) {
    private val pm get() = context.packageManager

    /**
     * GET_PERMISSIONS is needed for requestedPermissions and their flags to be filled in; which
     * packages appear depends on the app's package visibility.
     */
    fun inventory(): List<AppReview> = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        .mapNotNull { pkg ->
            val info = pkg.applicationInfo ?: return@mapNotNull null
            val permissions = pkg.requestedPermissions.orEmpty()
            val flags = pkg.requestedPermissionsFlags
            // Flags run parallel to permissions by index, and a missing flag counts as not
            // granted. For example, [CAMERA, INTERNET] with flags [0, GRANTED] gives "CAMERA: not
            // granted" and "INTERNET: granted", sorted as whole strings.
            val permissionStates = permissions.mapIndexed { index, permission ->
                val granted = ((flags?.getOrNull(index) ?: 0) and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                "$permission: ${if (granted) "granted" else "not granted"}"
            }.sorted()
            // API 30 and later use install source info; lookup failures become null and show as
            // "Unavailable / not recorded".
            val installer = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pm.getInstallSourceInfo(pkg.packageName).installingPackageName
                } else @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg.packageName)
            } catch (_: PackageManager.NameNotFoundException) {
                null
            } catch (_: SecurityException) {
                null
            }
            AppReview(
                label = info.loadLabel(pm).toString(),
                packageName = pkg.packageName,
                version = pkg.versionName ?: "Unavailable",
                system = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                installer = installer ?: "Unavailable / not recorded",
                permissions = permissionStates
            )
        }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })

    /**
     * Only SecurityException and IllegalStateException are turned into text; any other exception
     * still propagates out of checks.
     */
    private fun observe(read: () -> String): String = try {
        read()
    } catch (_: SecurityException) {
        "Unavailable: Android restricted access. Review in Settings."
    } catch (_: IllegalStateException) {
        "Unavailable on this device. Review in Settings."
    }

    fun checks(): List<DeviceCheck> {
        // A blank patch string is shown as "Unavailable".
        val patch = Build.VERSION.SECURITY_PATCH.ifBlank { "Unavailable" }
        return listOf(
            DeviceCheck("Secure screen lock", observe {
                val keyguard = context.getSystemService(KeyguardManager::class.java)
                when {
                    keyguard == null -> "Unavailable on this device"
                    keyguard.isDeviceSecure -> "Configured"
                    else -> "Not configured"
                }
            }, Settings.ACTION_SECURITY_SETTINGS),
            DeviceCheck("Android security patch", "$patch\nReported by Android; this app does not verify vendor update availability.", Settings.ACTION_DEVICE_INFO_SETTINGS),
            DeviceCheck("Android version", "Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}", Settings.ACTION_DEVICE_INFO_SETTINGS),
            DeviceCheck("Developer options", observe {
                // The -1 default separates a missing setting from a real 0 or 1, and any value
                // other than 0 or 1 is reported as unavailable.
                when (Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1)) {
                    0 -> "Reported off"
                    1 -> "Reported on; this alone is not evidence of compromise"
                    else -> "Unavailable"
                }
            }, Settings.ACTION_SETTINGS),
            DeviceCheck("USB debugging", observe {
                when (Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, -1)) {
                    0 -> "Reported off"
                    1 -> "Reported on; authorize only computers you trust"
                    else -> "Unavailable"
                }
            }, Settings.ACTION_SETTINGS),
            DeviceCheck("Per-app unknown-source installation", "Manual review required. Android restricts other apps' installation settings; no device-wide safe/unsafe verdict is inferred.", Settings.ACTION_SECURITY_SETTINGS)
        )
    }
}

/*
 * Fetches the vendor's JSON release feed and hands it, with the installed versionName, to
 * UpdateVersions.parse, which picks the newest applicable release or returns null. Failures
 * surface as exceptions rather than null, and the connection is disconnected whether parsing
 * succeeds or throws.
 */
package com.valleno.mobileguardian.updates

import android.content.Context
import com.valleno.mobileguardian.network.readBytesBounded
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object UpdateChecker {
    fun check(context: Context): AvailableUpdate? {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val installed = info.versionName ?: error("Installed version unavailable")
        val connection = URL("https://appvendor.example/apps/latest.json").openConnection() as HttpsURLConnection
        // With redirects off, a 3xx response reaches the status check below and fails instead of
        // being followed.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "ExampleVendorApp-UpdateCheck")
        return try {
            // Throwing here keeps an unreachable feed from looking like "no update available".
            if (connection.responseCode != 200) error("Website update feed is unavailable (HTTP ${connection.responseCode}). This does not establish that the app is up to date.")
            val json = connection.inputStream.use { String(it.readBytesBounded(64 * 1024), Charsets.UTF_8) }
            UpdateVersions.parse(json, installed)
        } finally {
            connection.disconnect()
        }
    }
}

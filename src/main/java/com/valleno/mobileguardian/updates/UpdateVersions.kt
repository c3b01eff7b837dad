/*
 * Validates update data from the feed or from a stored cache. Both parse and cached accept only
 * three-part numeric versions newer than the installed one, with HTTPS download links on the
 * vendor host; encode writes the string that cached reads back.
 */
package com.valleno.mobileguardian.updates

import org.json.JSONObject
import java.net.URI
import java.util.Locale

object UpdateVersions {
    const val AUTOMATIC_INTERVAL_MS = 15 * 60 * 1_000L

    /**
     * The check is due when it has never run (0), when the clock went backwards, or after 15
     * minutes: with previous at 1_000_000 it becomes due at now 1_900_000.
     */
    fun automaticCheckDue(now: Long, previous: Long): Boolean =
        previous <= 0L || now < previous || now - previous >= AUTOMATIC_INTERVAL_MS

    fun encode(update: AvailableUpdate?): String = update?.let {
        JSONObject()
            .put("version", it.version)
            .put("url", it.downloadUrl)
            .put("description", it.description)
            .toString()
    }.orEmpty()

    /**
     * Null encodes to an empty string, which fails JSON parsing and yields null; the newer check
     * drops a cached update once the installed app has reached that version.
     */
    fun cached(json: String?, installed: String): AvailableUpdate? = runCatching {
        val root = JSONObject(json.orEmpty())
        val version = root.getString("version")
        val downloadUrl = root.getString("url")
        if (!newer(version, installed) || !downloadAllowed(downloadUrl)) return null
        AvailableUpdate(version, downloadUrl, root.optString("description").take(2_000))
    }.getOrNull()

    fun parts(value: String): List<Long>? {
        // Allowing at most nine digits per part keeps toLong from overflowing; "1.2" or
        // "1.2.3-beta" give null.
        if (!Regex("""[0-9]{1,9}\.[0-9]{1,9}\.[0-9]{1,9}""").matches(value)) return null
        return value.split('.').map { it.toLong() }
    }

    fun newer(candidate: String, current: String): Boolean {
        val candidateParts = parts(candidate) ?: return false
        val currentParts = parts(current) ?: return false
        // Compares part by part, so 1.10.0 beats 1.9.5; equal or unparsable versions are not
        // newer.
        for (index in 0..2) if (candidateParts[index] != currentParts[index]) return candidateParts[index] > currentParts[index]
        return false
    }

    fun downloadAllowed(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" &&
            uri.host == "appvendor.example" &&
            uri.port in listOf(-1, 443) &&
            uri.userInfo == null &&
            Regex("""/apps/[0-9]+/download""").matches(uri.path)
    }.getOrDefault(false)

    fun parse(json: String, installed: String): AvailableUpdate? {
        val releases = JSONObject(json).getJSONArray("releases")
        if (releases.length() > 100) throw IllegalArgumentException("Release feed is too large")
        return (0 until releases.length()).mapNotNull { index ->
            val release = releases.getJSONObject(index)
            if (release.optString("title").trim().lowercase(Locale.ROOT) !in setOf("mobile guardian", "valleno mobile guardian") || release.optString("platform") != "Android") return@mapNotNull null
            val version = release.optString("version")
            val downloadUrl = release.optString("download_url")
            // A matching release with a bad version or link fails the whole feed instead of being
            // skipped.
            if (parts(version) == null || !downloadAllowed(downloadUrl)) throw IllegalArgumentException("Matching release has an unsupported version or download URL")
            if (!newer(version, installed)) return@mapNotNull null
            AvailableUpdate(version, downloadUrl, release.optString("description").take(2_000))
        }.maxWithOrNull { left, right ->
            when {
                newer(left.version, right.version) -> 1
                newer(right.version, left.version) -> -1
                else -> 0
            }
        }
    }
}

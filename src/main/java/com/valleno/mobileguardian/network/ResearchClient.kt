/*
 * Sends JSON POST requests to an HTTPS research service and turns its replies into ResearchReport
 * values. request validates a query and a bearer access code, posts them, and hands the reply text
 * to parse, which checks the report and every source link with validHttps. enroll, credits,
 * deleteTrial and feedback replace the trailing /research of the endpoint with another path and
 * share post, which writes the JSON body and demands one exact status code. Each call opens and
 * disconnects its own connection, and nothing is kept between calls.
 */
package com.valleno.mobileguardian.network

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

object ResearchClient {
    fun validHttps(value: String): Boolean = runCatching {
        val u = URI(value)
        u.scheme == "https" && !u.host.isNullOrBlank() &&
            u.userInfo == null && u.port in listOf(-1, 443) &&
            u.fragment == null && value.length <= 4096
    }.getOrDefault(false)

    @Throws(JSONException::class)
    fun parse(value: String): ResearchReport {
        val json = JSONObject(value)
        val report = json.getString("report")
        val arr = json.getJSONArray("sources")
        // An empty report or more than 50 sources throws IllegalArgumentException; a missing key
        // has already thrown JSONException above.
        require(report.length in 1..24_000 && arr.length() in 1..50) {
            "Research did not contain a supported evidence report."
        }
        // One bad source URL fails the whole parse, so no partial source list is ever returned;
        // titles are cut to 300 characters rather than rejected.
        val sources = (0 until arr.length()).map {
            val item = arr.getJSONObject(it); val url = item.getString("url")
            require(validHttps(url)) { "Unsupported source link." }
            ResearchSource(item.getString("title").take(300), url)
        }
        // Missing credit counts become -1, matching the ResearchReport defaults, while a missing
        // researched_at or notice throws.
        return ResearchReport(
            report, sources, json.getString("researched_at").take(100),
            json.getString("notice").take(1_000),
            json.optLong("credits_remaining", -1L),
            json.optLong("credits_used", -1L)
        )
    }

    private fun sibling(endpoint: String, path: String): String {
        require(validHttps(endpoint) &&
            URI(endpoint).path.endsWith("/research") &&
            URI(endpoint).query == null) { "Use the owner's HTTPS /research address." }
        return endpoint.removeSuffix("/research") + "/" + path
    }

    @Throws(IOException::class, JSONException::class, URISyntaxException::class)
    fun enroll(endpoint: String, deviceHash: String): Pair<String, Long> {
        // No access code is sent, so post adds no Authorization header, and only a 201 reply is
        // accepted.
        val result = post(sibling(endpoint, "enroll"), null,
            JSONObject().put("device_hash", deviceHash).put("consent", true), 201)
        return result.getString("access_code") to result.getLong("credits_remaining")
    }

    @Throws(IOException::class, JSONException::class, URISyntaxException::class)
    fun credits(endpoint: String, code: String): Long =
        post(sibling(endpoint, "credits"), code, JSONObject(), 200).getLong("credits_remaining")

    @Throws(IOException::class, JSONException::class, URISyntaxException::class)
    fun deleteTrial(endpoint: String, code: String) {
        // Any key without the gt_ prefix is refused here, before a connection is opened.
        require(code.startsWith("gt_")) {
            "This operation deletes a device trial, not a website account."
        }
        val result = post(sibling(endpoint, "trial-delete"), code,
            JSONObject().put("confirm_delete", true), 200)
        // A 200 reply without deleted set to true still fails with IllegalStateException.
        check(result.optBoolean("deleted")) { "Trial deletion was not confirmed." }
    }

    @Throws(IOException::class, JSONException::class, URISyntaxException::class)
    fun feedback(endpoint: String, code: String, category: String) {
        // Any other category throws before a connection is opened.
        require(category in setOf("unsupported_claim", "harmful_guidance", "broken_source"))
        val result = post(sibling(endpoint, "feedback"), code,
            JSONObject().put("category", category).put("consent", true), 200)
        check(result.optBoolean("received")) { "Feedback was not confirmed." }
    }

    @Throws(IOException::class, JSONException::class)
    private fun post(
        endpoint: String,
        code: String?,
        payload: JSONObject,
        expected: Int,
    ): JSONObject {
        // Checks the URL that sibling built by concatenation again before connecting.
        require(validHttps(endpoint))
        // Access keys are 32..512 printable, non-space ASCII characters.
        code?.let {
            require(it.length in 32..512 && it.all { c -> c.code in 33..126 }) {
                "Invalid research/account access key."
            }
        }
        // With redirects off, a 3xx reply reaches the status check and fails there instead of
        // being followed.
        val c = (URL(endpoint).openConnection() as HttpsURLConnection).apply {
            instanceFollowRedirects = false; useCaches = false
            connectTimeout = 10_000; readTimeout = 25_000
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            code?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            val body = payload.toString().toByteArray()
            // toByteArray encodes the body as UTF-8, and fixed-length mode declares that exact
            // byte count.
            c.setFixedLengthStreamingMode(body.size); c.outputStream.use { it.write(body) }
            // Any other status throws IllegalStateException with the code in the message, and the
            // reply body is not read.
            check(c.responseCode == expected) {
                "Credit access unavailable (HTTP ${c.responseCode}). A recorded trial cannot be reset by " +
                    "reinstalling. Register or check your account key on guardian-app.example."
            }
            // The read limit here is 16 KiB, against 128 KiB for research reports.
            val text = c.inputStream.use { it.readBytesBounded(16 * 1024).toString(Charsets.UTF_8) }
            return JSONObject(text)
        } finally { c.disconnect() }
    }

    @Throws(IOException::class, JSONException::class)
    fun request(
        endpoint: String,
        accessCode: String,
        query: String,
        kind: String = "general",
    ): ResearchReport {
        // Every input is checked before a connection is opened.
        require(kind in setOf("general", "call")) { "Unsupported research type." }
        require(validHttps(endpoint)) { "Set the owner's HTTPS research address." }
        // Same access-code rule as post: 32 to 512 characters, each an ASCII code from 33 to 126.
        require(accessCode.length in 32..512 && accessCode.all { it.code in 33..126 }) {
            "Enter the owner's research access code, not a provider API key."
        }
        // Length is counted after trimming, so "  ab  " has length 2 and fails.
        val clean = query.trim(); require(clean.length in 3..1_000) {
            "Enter a research query of 3..1000 characters."
        }
        val connection = (URL(endpoint).openConnection() as HttpsURLConnection).apply {
            instanceFollowRedirects = false; useCaches = false
            // The read timeout is 150 seconds, against 25 seconds in post.
            connectTimeout = 10_000; readTimeout = 150_000
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $accessCode")
        }
        try {
            val body = JSONObject().put("query", clean).put("kind", kind)
                .put("consent", true).toString().toByteArray()
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            check(connection.responseCode == 200) {
                "Research unavailable (HTTP ${connection.responseCode}). No safety conclusion is available."
            }
            val text = connection.inputStream.use {
                it.readBytesBounded(128 * 1024).toString(Charsets.UTF_8)
            }
            // An exception thrown by parse still passes through finally, so the connection is
            // disconnected.
            return parse(text)
        } finally { connection.disconnect() }
    }
}

// Stands in for the two vendor servers the app calls over HTTPS: the research service behind
// guardian_research_endpoint (POST /research, /enroll, /credits, /trial-delete, /feedback) and the
// update feed at https://appvendor.example/apps/latest.json. It listens on 127.0.0.1:443; the JVM
// setting -Djdk.net.hosts.file=stubs/host/hosts points both names there, and start() trusts its
// certificate (stubs/host/stand-in.p12) in this JVM only.
package com.valleno.mobileguardian.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves JSON answers over HTTPS. start() resets credits and feed, builds one TLS context that
 * uses the key store as both its key and its trust material, and makes that context the default
 * for HttpsURLConnection. research() answers 400 to non-POST requests or bodies that are not JSON.
 * It lets /enroll through without an access code only when credits are positive, consent is given
 * and device_hash has 64 characters. Every other path needs a bearer code, and each /research call
 * takes 120 credits, refusing with 402 below that.
 */
object VendorServers {
    private const val RESEARCH_COST = 120L
    private var server: HttpsServer? = null

    /**
     * Credits every access code holds. 0 is the unpaid service: no trial is granted and research is
     * refused; only tests set a balance.
     */
    @Volatile var credits = 0L

    /** Body served as the update feed; null serves stubs/host/latest.json. */
    @Volatile var feed: String? = null

    fun start() {
        credits = 0L; feed = null
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File("stubs/host/stand-in.p12").inputStream().use { load(it, password) }
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, SecureRandom())
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/apps/latest.json") { it.reply(200, feed ?: File("stubs/host/latest.json").readText()) }
            createContext("/") { research(it) }
            start()
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    fun stop() { server?.stop(0); server = null }

    private fun research(exchange: HttpExchange) {
        val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val request = runCatching { JSONObject(body) }.getOrNull()
        val code = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod != "POST" || request == null -> exchange.reply(400, error("Malformed request."))
            path == "/enroll" -> if (credits <= 0 || !request.optBoolean("consent") || request.optString("device_hash").length != 64) {
                exchange.reply(403, error("No trial is available for this device."))
            } else {
                val token = "gt_" + (1..40).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
                exchange.reply(201, JSONObject().put("access_code", token).put("credits_remaining", credits).toString())
            }
            code.isNullOrBlank() -> exchange.reply(401, error("Access code required."))
            path == "/credits" -> exchange.reply(200, JSONObject().put("credits_remaining", credits).toString())
            path == "/trial-delete" -> exchange.reply(200, JSONObject().put("deleted", request.optBoolean("confirm_delete")).toString())
            path == "/feedback" -> exchange.reply(200, JSONObject().put("received", request.optBoolean("consent")).toString())
            path == "/research" -> if (credits < RESEARCH_COST) {
                exchange.reply(402, error("Not enough credits for research."))
            } else {
                credits -= RESEARCH_COST
                val query = request.getString("query")
                val call = request.optString("kind") == "call"
                exchange.reply(200, JSONObject()
                    .put("report", "Query reviewed: \"$query\". Official guidance lists " +
                        (if (call) "callers demanding payment, secrecy or remote access" else "urgent payment or login requests and requests for codes") +
                        " as common scam signs; verify through an official contact [1].")
                    .put("sources", JSONArray().put(JSONObject()
                        .put("title", "Scamwatch: Types of scams")
                        .put("url", "https://www.scamwatch.gov.au/types-of-scams")))
                    .put("researched_at", Instant.now().toString())
                    .put("notice", "Host stand-in report for testing; not a safety verdict.")
                    .put("credits_used", RESEARCH_COST)
                    .put("credits_remaining", credits).toString())
            }
            else -> exchange.reply(404, error("Not found."))
        }
    }

    private fun error(message: String) = JSONObject().put("error", message).toString()

    private fun HttpExchange.reply(status: Int, text: String) {
        val bytes = text.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}

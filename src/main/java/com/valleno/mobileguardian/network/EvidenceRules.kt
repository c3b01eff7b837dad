/*
 * Turns device settings and DNS list matches into Finding records, using the timestamps the caller
 * passes in rather than reading a clock. device returns zero to three configuration findings.
 * domain returns null for some categories, and otherwise one informational finding whose id is
 * derived from the question and the rule.
 */
package com.valleno.mobileguardian.network

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

object EvidenceRules {
    fun device(lockConfigured: Boolean?, usbDebugging: Boolean?, patch: String, now: Long): List<Finding> = buildList {
        // An unknown (null) lock or debugging state adds nothing: only an explicit false lock or a
        // true debugging flag produces a finding.
        if (lockConfigured == false) add(Finding("device-lock", "device_configuration", "medium", "Android reports no secure screen lock configured.", "Physical access may expose your data. This is a configuration observation, not proof of spying.", "high", "Configure a PIN, password or pattern in Android Security settings.", now))
        if (usbDebugging == true) add(Finding("usb-debugging", "device_configuration", "low", "Android reports USB debugging enabled.", "A previously authorized computer can use debugging access. This alone does not prove compromise.", "high", "Review authorized computers and disable USB debugging when it is not needed.", now))
        // A patch string that is not an ISO year-month-day date parses to null, so it gives no
        // patch finding instead of throwing.
        val reported = runCatching { LocalDate.parse(patch) }.getOrNull()
        val today = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate()
        // A patch exactly 180 days before the UTC date of now is not before the cutoff; 181 days
        // produces the finding.
        if (reported != null && reported.isBefore(today.minusDays(180))) add(Finding("patch-age", "device_configuration", "low", "Reported Android security patch: $patch", "The reported patch is more than 180 days old; vendor update availability has not been verified.", "medium", "Check Android system updates and your device manufacturer's support information.", now))
    }

    /**
     * scope "live_dns" is a question seen during local VPN capture; importedAt is then the
     * detection time.
     */
    fun domain(name: String, rule: DomainRule, captureTime: Long, importedAt: Long, scope: String = "imported_capture"): Finding? {
        // These two categories produce no finding at all.
        if (rule.category in setOf("unknown", "essential_infrastructure")) return null
        // The same name, rule domain and version always hash to the same 64-character lowercase
        // hex id, and a new rule version gives a new id.
        val id = MessageDigest.getInstance("SHA-256")
            .digest("$name|${rule.domain}|${rule.version}".toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 255) }
        // Only scope "live_dns" gets the VPN wording; any other scope gets the PCAP wording, and
        // the finding's time is importedAt, not captureTime.
        return Finding(
            "domain-$id",
            "local_list_match",
            "informational",
            (if (scope == "live_dns") "Local VPN DNS question: $name; observed at $captureTime. "
            else "Imported PCAP DNS question: $name; captured at $captureTime. ") +
                "Matched ${rule.domain}, category ${rule.category}, source ${rule.source}, " +
                "version ${rule.version}, updated ${rule.updated}.",
            "This is a match against a user-imported list, not a verified spying detection. " +
                "A DNS question does not prove a website visit or successful connection. No app identity is inferred.",
            rule.confidence,
            "Review the list source and the app or capture that produced this request before changing permissions.",
            importedAt,
            scope = scope
        )
    }
}

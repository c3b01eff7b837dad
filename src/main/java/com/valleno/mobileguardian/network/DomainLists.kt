/*
 * Validates and normalizes domain names, parses a UTF-8 tab-separated domain list into DomainRule
 * records, and finds the most specific rule covering a host. Both parse and match pass every
 * domain through canonical, so stored rules and lookups share one lowercase ASCII form and suffix
 * comparison lines up on labels.
 */
package com.valleno.mobileguardian.network

import java.net.IDN
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.time.LocalDate

object DomainLists {
    val categories = setOf(
        "advertising", "analytics", "cross_site_tracking", "social_media",
        "crash_reporting", "essential_infrastructure", "unknown",
    )

    fun canonical(value: String): String {
        // Trailing dots are stripped so "example.com." becomes "example.com"; IDN.toASCII throws
        // IllegalArgumentException for names breaking STD3 rules.
        val input = value.trim().trimEnd('.')
        val domain = IDN.toASCII(input, IDN.USE_STD3_ASCII_RULES).lowercase()
        require(domain.length in 3..253 && '.' in domain && !domain.matches(Regex("""[0-9.]+"""))) { "Invalid domain" }
        // Each label: 1..63 chars, alphanumerics and inner hyphens only
        require(
            domain.split('.').all { it.length in 1..63 && it.matches(Regex("""[a-z0-9](?:[a-z0-9-]*[a-z0-9])?""")) }
        ) { "Invalid domain label" }
        return domain
    }

    @Throws(CharacterCodingException::class)
    fun parse(bytes: ByteArray): List<DomainRule> {
        require(bytes.size <= 1_048_576) { "Domain list exceeds 1 MiB" }
        val lines = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
            .removePrefix("\uFEFF")
            .lineSequence()
            .toList()
        require(lines.firstOrNull() == HEADER) { "Use the documented eight-column TSV header" }
        // Row numbers in messages are index + 2 with the header as row 1, counted after blank
        // lines are dropped.
        val rows = lines.drop(1).filter { it.isNotBlank() }
        require(rows.size <= 10_000) { "Domain list exceeds 10,000 rows" }
        val seen = mutableSetOf<String>()
        return rows.mapIndexed { index, line ->
            val columns = line.trimEnd('\r').split('\t')
            // Reject rows with ASCII control characters in any column
            require(columns.size == 8 && columns.none { c -> c.any { it < ' ' || it == '\u007f' } }) { "Invalid row ${index + 2}" }
            val domain = canonical(columns[0])
            // Duplicates are judged after canonicalization, so "Example.com" and "example.com."
            // collide.
            require(seen.add(domain)) { "Duplicate domain at row ${index + 2}" }
            require(columns[1] in categories && columns[3] in setOf("", "medium", "high")) {
                "Invalid category/confidence at row ${index + 2}"
            }
            require(columns[2].length in 1..256 && columns[5].length in 1..80 &&
                columns[6].length in 1..256 && columns[7].length <= 512
            ) { "Missing or oversized provenance at row ${index + 2}" }
            // LocalDate.parse needs ISO yyyy-MM-dd and throws DateTimeParseException otherwise;
            // the date is compared with the device's current local date.
            require(!LocalDate.parse(columns[4]).isAfter(LocalDate.now())) { "List update date is in the future" }
            DomainRule(domain, columns[1], columns[2], columns[3], columns[4], columns[5], columns[6], columns[7])
        }
    }

    /**
     * Among exact or parent-domain matches the longest rule wins: for "a.ads.example.com",
     * "ads.example.com" beats "example.com"; invalid input yields null instead of throwing.
     */
    fun match(domain: String, rules: List<DomainRule>): DomainRule? {
        val canonical = runCatching { canonical(domain) }.getOrNull() ?: return null
        return rules
            .filter { canonical == it.domain || canonical.endsWith(".${it.domain}") }
            .maxByOrNull { it.domain.length }
    }

    const val HEADER = "domain\tcategory\tsource\tconfidence\tupdated\tversion\tlicense\tnotes"
}

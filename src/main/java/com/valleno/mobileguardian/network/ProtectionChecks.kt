/*
 * Runs advisory checks over network traffic and user-supplied text. blockedDnsQuery decodes a raw
 * IP packet with PcapReader.decodeIp and reports whether it is an outgoing UDP DNS query naming a
 * host the policy blocks. review extracts up to 30 links, normalizes each host to lowercase ASCII
 * through IDN and attaches plain-language concerns, along with phrase-based warnings about the
 * message body. reviewCall reuses review's message reasons and adds call-specific red flags.
 */
package com.valleno.mobileguardian.network

import java.net.IDN
import java.net.URI

object ProtectionChecks {
    const val MAX_TEXT = 16_000
    private val links = Regex("")

    fun blockedDnsQuery(packet: ByteArray, policy: DomainProtectionPolicy): Boolean {
        // A disabled policy or a packet longer than the 65,535-byte IP maximum returns false
        // without decoding.
        if (!policy.enabled || packet.size > 65_535) return false
        val metadata = runCatching { PcapReader.decodeIp(packet, 0) }.getOrNull() ?: return false
        // port is the destination port and response-flagged messages are excluded, so only queries
        // sent to port 53 can match.
        return metadata.protocol == "UDP" && metadata.port == 53 && metadata.dns.any { message ->
            !message.response && message.questions.any { policy.blocks(it.name) }
        }
    }

    fun reviewCall(description: String): List<String> {
        require(description.length <= 1_000) { "Use at most 1,000 characters for the call description." }
        val lower = description.lowercase()
        // review's link observations are discarded and it runs with the default policy; only its
        // message reasons are kept, and distinct later removes duplicates.
        return (review(description).reasons +
            if (lower.contains(Regex("arrest|jail|deport|harm|expose|leak|blackmail")) && lower.contains(Regex("pay|money|transfer|fee")))
                listOf("Red flag to review: a reported threat combined with a demand for money.") else emptyList<String>()).let { reasons ->
            reasons + buildList {
                if (lower.contains(Regex("keep.{0,20}secret|do not tell|don't tell|stay on the (line|call)")))
                    add("Red flag to review: reported secrecy or pressure to stay on the call can prevent independent verification.")
                if (lower.contains(Regex("install|download|allow|enable")) && lower.contains(Regex("remote access|screen shar|anydesk|teamviewer")))
                    add("Red flag to review: a reported request to install remote-access software or share the screen.")
                if (lower.contains(Regex("guaranteed.{0,25}(profit|return)|risk.free.{0,25}(investment|profit)")))
                    add("Red flag to review: a reported guarantee of investment returns needs independent verification.")
            }
        }.distinct()
    }

    fun review(text: String, policy: DomainProtectionPolicy = DomainProtectionPolicy()): MessageReview {
        require(text.length <= MAX_TEXT) { "Use at most $MAX_TEXT characters." }
        // Only the first 30 matches are inspected; any later links are ignored.
        val links = this.links.findAll(text).take(30).map { found ->
            val raw = found.value.trimEnd(*charArrayOf())
            val concerns = mutableListOf<String>()
            val uri = runCatching { URI(if (raw.startsWith("", true)) "https://$raw" else raw) }.getOrNull()
            // If URI reports no host, the host is taken from the raw authority after the last '@'
            // and before any ':' port separator, and a blank result counts as none.
            val host = uri?.host ?: uri?.rawAuthority?.substringAfterLast('@')?.substringBefore(':')?.takeIf { it.isNotBlank() }
            // STD3 rules reject labels outside letters, digits and hyphens; any failure yields a
            // blank name, which leads to the unparsed concern and the "Unparsed destination"
            // label.
            val normalized = runCatching { IDN.toASCII(host.orEmpty(), IDN.USE_STD3_ASCII_RULES).lowercase() }.getOrDefault("")
            if (normalized.isBlank()) concerns += "The address could not be parsed reliably. Do not open it based on this check."
            if (uri?.scheme.equals("http", true)) concerns += "HTTP does not provide HTTPS transport protection."
            if (uri?.rawUserInfo != null) concerns += "The address includes user information before @; the destination is the host shown below."
            if (normalized.split(*charArrayOf()).any { it.startsWith("") }) concerns += "Internationalized hostname: check for look-alike spelling."
            // A name made only of digits and dots, or one containing a colon, is treated as a
            // literal IP address.
            if (normalized.matches(Regex("[0-9.]+")) || normalized.contains(':')) concerns += "The destination uses an IP address rather than a recognizable domain."
            if (normalized in setOf("", "", "", "", "")) concerns += "A shortened link hides its final destination. Guardian has not followed it."
            // blocks receives the normalized name, which may be blank.
            val blocked = policy.blocks(normalized)
            if (blocked) concerns += "This host matches your enabled local block rules. This is not an independent threat verdict."
            LinkObservation(normalized.ifBlank { "Unparsed destination" }, concerns, blocked)
        }.toList()
        val lower = text.lowercase()
        val message = buildList {
            // Negated phrases are removed first so "never share your PIN" does not trigger, while
            // "please send the otp" still matches because the verb and the target are within 45
            // characters.
            if (lower.replace(Regex("do not share|don't share|never share"), "")
                    .contains(Regex("\\b(send|share|give|provide|enter)\\b.{0,45}\\b(otp|password|pin|verification code|one.time code)\\b", RegexOption.DOT_MATCHES_ALL)))
                add("The message appears to request a password, PIN or verification code. Verify through the organization's official app or a known contact.")
            // Both conditions must hold: urgency alone or a payment request alone adds nothing.
            if (lower.contains(Regex("urgent|immediately|account.{0,20}(suspend|block)|final warning")) &&
                lower.contains(Regex("pay|payment|transfer|verify|login|log in")))
                add("Urgency combined with a payment or login request is a reason to verify independently.")
            if (lower.contains(Regex("prize|lottery|winner")) && lower.contains(Regex("fee|pay|transfer")))
                add("A prize claim asking for payment deserves independent verification.")
        }
        // Link observations and message reasons are returned separately; message is empty when no
        // phrase rule fires.
        return MessageReview(links, message)
    }
}

/*
 * Decides whether a host is blocked using allow and block lists that domains() canonicalizes
 * through DomainLists.canonical. An allowed entry covering the host, even as a parent domain,
 * overrides any blocked entry.
 */
package com.valleno.mobileguardian.network

data class DomainProtectionPolicy(
    val enabled: Boolean = false,
    val blocked: Set<String> = emptySet(),
    val allowed: Set<String> = emptySet()
) {
    fun blocks(host: String): Boolean {
        if (!enabled) return false
        // Hosts that fail canonicalization are never blocked.
        val domain = runCatching { DomainLists.canonical(host) }.getOrNull() ?: return false
        return !matchesAny(domain, allowed) && matchesAny(domain, blocked)
    }

    private fun matchesAny(domain: String, domains: Set<String>): Boolean =
        domains.any { domain == it || domain.endsWith(".$it") }

    companion object {
        fun domains(text: String): Set<String> {
            require(text.length <= 64 * 1024) { "Use at most 64 KiB of domains." }
            val domains = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
            require(domains.size <= 1_000) { "Use at most 1,000 domains per list." }
            return domains.map(DomainLists::canonical).toSet()
        }
    }
}

package com.valleno.mobileguardian.monitoring

/**
 * Totals are null when Android does not report them, never zero in their place.
 */
data class TransportUsage(
    val transport: String, val received: Long?, val sent: Long?, val apps: List<UsageRow>, val status: String
)

/*
 * Holds immutable VPN status and counters; the defaults describe an idle VPN that has not started,
 * with all counts zero.
 */
package com.valleno.mobileguardian.monitoring

data class VpnSnapshot(
    val running: Boolean = false, val started: Long = 0, val sent: Long = 0, val received: Long = 0,
    val connections: Int = 0, val dnsQuestions: Long = 0, val droppedMetadata: Long = 0,
    val note: String = "Not started. No VPN is active.", val preparing: Boolean = false,
    val blockedDnsQueries: Long = 0
)

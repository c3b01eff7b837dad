/*
 * Holds one packet's endpoints, ports, protocol, size and DNS messages, with sourcePort defaulting
 * to 0.
 */
package com.valleno.mobileguardian.network

data class PacketObservation(val time: Long, val source: String, val destination: String, val port: Int, val protocol: String, val bytes: Int, val dns: List<DnsMessage>, val sourcePort: Int = 0)

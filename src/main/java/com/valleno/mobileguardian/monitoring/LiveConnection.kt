package com.valleno.mobileguardian.monitoring

/**
 * One flow seen by the local VPN; first and last are epoch milliseconds.
 */
data class LiveConnection(
    val id: String, val first: Long, val last: Long, val local: String, val localPort: Int,
    val remote: String, val remotePort: Int, val protocol: String, val app: String,
    val sent: Long, val received: Long, val packets: Long
)

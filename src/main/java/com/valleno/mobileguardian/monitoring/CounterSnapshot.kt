package com.valleno.mobileguardian.monitoring

/**
 * Defaults describe idle counters: not running, nothing measured.
 */
data class CounterSnapshot(
    val running: Boolean = false, val started: Long = 0, val duration: Long = 0,
    val received: Long = 0, val sent: Long = 0, val resets: Int = 0,
    val note: String = "Not started. No counters are running."
)

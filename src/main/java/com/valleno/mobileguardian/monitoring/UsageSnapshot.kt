/*
 * Holds the query window in epoch milliseconds plus the usage result for each transport.
 */
package com.valleno.mobileguardian.monitoring

data class UsageSnapshot(val start: Long, val end: Long, val transports: List<TransportUsage>)

/*
 * Holds one UID's received and sent byte totals with its package label.
 */
package com.valleno.mobileguardian.monitoring

data class UsageRow(val uid: Int, val label: String, val received: Long, val sent: Long)

/*
 * Immutable finding record, where status defaults to "new" and scope to "audit".
 */
package com.valleno.mobileguardian.network

data class Finding(val id: String, val category: String, val severity: String, val evidence: String, val explanation: String, val confidence: String, val action: String, val time: Long, val status: String = "new", val scope: String = "audit")

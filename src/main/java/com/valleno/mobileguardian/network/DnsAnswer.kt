/*
 * One decoded DNS record: owner name, numeric type, text value, TTL.
 */
package com.valleno.mobileguardian.network

data class DnsAnswer(val name: String, val type: Int, val value: String, val ttl: Long)

package com.valleno.mobileguardian.network

/**
 * name is lowercased ASCII; the question class is not stored.
 */
data class DnsQuestion(val name: String, val type: Int)

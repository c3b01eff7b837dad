/*
 * Parsed DNS message: QR and TC header flags plus question and answer lists.
 */
package com.valleno.mobileguardian.network

data class DnsMessage(
    val response: Boolean,
    val truncated: Boolean,
    val questions: List<DnsQuestion>,
    val answers: List<DnsAnswer>
)

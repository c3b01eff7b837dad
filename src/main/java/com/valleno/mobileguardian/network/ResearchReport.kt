/*
 * Parsed research reply; -1 credit values mean the service sent none.
 */
package com.valleno.mobileguardian.network

data class ResearchReport(
    val report: String, val sources: List<ResearchSource>,
    val researchedAt: String, val notice: String,
    val creditsRemaining: Long = -1, val creditsUsed: Long = -1,
)

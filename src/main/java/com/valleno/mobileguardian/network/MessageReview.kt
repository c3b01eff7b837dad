/*
 * Pairs a message's link observations with its message-level reasons.
 */
package com.valleno.mobileguardian.network

data class MessageReview(val links: List<LinkObservation>, val reasons: List<String>)

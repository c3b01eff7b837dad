/*
 * Holds a link's host, its recorded reasons and whether a rule blocked it.
 */
package com.valleno.mobileguardian.network

data class LinkObservation(val host: String, val reasons: List<String>, val blockedByRule: Boolean)

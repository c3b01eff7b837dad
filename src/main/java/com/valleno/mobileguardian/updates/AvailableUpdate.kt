/*
 * Immutable record of one newer release: version, download link, description text.
 */
package com.valleno.mobileguardian.updates

data class AvailableUpdate(val version: String, val downloadUrl: String, val description: String)

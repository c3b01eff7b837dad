/*
 * Maps a finding's scope string to the source, time label and caveat text shown with it. Every
 * function matches the scope exactly, so an unknown or differently cased value falls to the
 * cautious else wording.
 */
package com.valleno.mobileguardian.network

object ReviewPresentation {
    fun source(scope: String): String = when (scope) {
        "live_dns" -> "DNS observed during local VPN capture"
        "audit" -> "Device configuration review"
        "imported_capture" -> "User-imported capture; not live activity on this phone"
        else -> "Source not identified; review the evidence before acting"
    }
    /**
     * Only imported captures are labelled Imported; every other scope, including unknown ones,
     * reads Observed.
     */
    fun timeLabel(scope: String): String = if (scope == "imported_capture") "Imported" else "Observed"
    fun limitation(scope: String): String = when (scope) {
        "live_dns" -> "A DNS/list match does not prove a visit, successful connection, tracking or data leak. Encrypted DNS may be unavailable."
        "audit" -> "A setting observation does not establish compromise or prove that the phone is safe."
        "imported_capture" -> "A DNS/list match does not prove a visit, successful connection, tracking or data leak. Encrypted DNS may be unavailable."
        else -> "Coverage and source are not established. This finding is not a malware verdict."
    }
}

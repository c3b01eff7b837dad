/*
 * Immutable snapshot of user preferences whose defaults apply whenever a value is missing.
 * GuardianDatabase.settings() builds it from stored strings.
 */
package com.valleno.mobileguardian.core.configuration

data class GuardianSettings(
    val onboarded: Boolean = false,
    val theme: String = "system",
    val retentionDays: Int = 30,
    val recordHistory: Boolean = true,
    val alertsEnabled: Boolean = false,
    val alertIntervalMinutes: Int = 15,
    val alertThreshold: Int = 1,
    val autoUpdateChecks: Boolean = false,
    val recoveryVerified: Boolean = false
)

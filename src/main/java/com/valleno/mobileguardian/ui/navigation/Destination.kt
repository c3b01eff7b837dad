/*
 * Lists the app's screens as fixed enum entries, each pairing a display title with a one-line
 * subtitle, so adding a screen means adding an entry with both strings.
 */
package com.valleno.mobileguardian.ui.navigation

/**
 * Declaration order sets each entry's ordinal and the order values() returns.
 */
enum class Destination(val title: String, val subtitle: String) {
    DASHBOARD("Dashboard", "Your device. Your data. Your control."),
    START("Start", "Start or stop supported monitoring sessions."),
    LIVE("Live Monitor", "Understand what monitoring can observe."),
    APPS("Apps & Trackers", "Application visibility and local classifications."),
    DESTINATIONS("IP & Domains", "Connection metadata, with evidence and context."),
    AUDIT("Security Audit", "Review device settings without alarm."),
    ALERTS("Alerts", "Only evidence-backed findings belong here."),
    HISTORY("Network history", "Saved network observations and review events."),
    SETTINGS("Settings", "Privacy, appearance and technical limits.")
}

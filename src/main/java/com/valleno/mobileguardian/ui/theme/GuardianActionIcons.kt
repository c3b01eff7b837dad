/*
 * Classifies button labels by their normalised text: danger and primary test prefixes to pick a
 * button style, and icon picks a drawable resource from keyword matches. All three go through
 * label, so surrounding spaces, a leading bullet and letter case do not change the result. The
 * icon branches are tested top to bottom and the first match wins. Moving a keyword above or below
 * another therefore changes which icon overlapping labels get.
 */
package com.valleno.mobileguardian.ui.theme

import com.valleno.mobileguardian.R
import java.util.Locale

object GuardianActionIcons {
    /**
     * Locale.ROOT keeps lowercasing independent of the device language, so keyword matches behave
     * the same everywhere; for example "  • Stop VPN " becomes "stop vpn".
     */
    fun label(value: CharSequence): String = value.toString().trim().removePrefix("• ").lowercase(Locale.ROOT)
    /**
     * Only "clear local" counts as dangerous here, while icon treats any label starting with
     * "clear" as a removal.
     */
    fun danger(value: CharSequence): Boolean = label(value).let { it.startsWith("stop") || it.startsWith("delete") || it.startsWith("remove") || it.startsWith("clear local") }
    fun primary(value: CharSequence): Boolean = label(value).let { it.startsWith("start") || it.startsWith("continue") || it.startsWith("confirm") || it.startsWith("download") || it.startsWith("update available") || it.startsWith("save") || it.startsWith("open official") }
    fun icon(value: CharSequence): Int {
        val label = label(value)
        return when {
            // The VPN start and stop cases must stay above the generic stop and start branches:
            // "stop vpn" gets the VPN stop icon, while "stop recording" gets the plain stop icon.
            label.startsWith("start") && label.contains("vpn") -> R.drawable.ic_action_vpn_start
            label.startsWith("stop") && label.contains("vpn") -> R.drawable.ic_action_vpn_stop
            label.startsWith("stop") -> R.drawable.ic_action_stop
            // Checked before the topic keywords below, so "delete history" gets the removal icon,
            // not the history one.
            label.startsWith("delete") || label.startsWith("remove") || label.startsWith("clear") || label.contains("uninstall") -> R.drawable.ic_recovery_uninstall
            label.startsWith("close") || label.startsWith("cancel") || label.startsWith("dismiss") -> R.drawable.ic_action_close
            label.startsWith("back") -> R.drawable.ic_action_back
            label.contains("password") || label.contains("fingerprint") || label.contains("screen lock") || label.contains("android security") -> R.drawable.ic_payment_lock
            // Placed ahead of the start branch, so "start activity recording" gets the activity
            // icon rather than the play icon.
            label.contains("activity recording") || label.contains("path detail") -> R.drawable.ic_action_activity
            // The trailing space means "ai" only matches when another character, such as the next
            // word, follows it.
            label.contains("research") || label.contains("ai ") -> R.drawable.ic_action_research
            label.contains("message") || label.contains("link") -> R.drawable.ic_action_message
            label.contains("call") -> R.drawable.ic_action_call
            label.contains("wi-fi") || label.contains("wifi") -> R.drawable.ic_action_wifi
            label.contains("cellular") || label.contains("mobile network") -> R.drawable.ic_action_cellular
            label.contains("finding") -> R.drawable.ic_action_bell
            label.startsWith("confirm") || label == "ok" || label.startsWith("mark reviewed") || label.startsWith("enable") -> R.drawable.ic_action_check
            label.startsWith("start") || label.startsWith("continue") -> R.drawable.ic_payment_play
            // Placed before the download/update branch, so "check for updates" gets refresh while
            // "update available" falls through to download.
            label.contains("refresh") || label.contains("retry") || label.contains("reopen") || label.contains("check for updates") -> R.drawable.ic_action_refresh
            label.contains("download") || label.contains("update") -> R.drawable.ic_action_download
            label.contains("import") -> R.drawable.ic_action_import
            label.contains("theme") || label.contains("appearance") || label in setOf("light", "dark", "system") -> R.drawable.ic_action_theme
            label.contains("subscription") || label.contains("payment") || label.contains("charge") -> R.drawable.ic_recovery_payment
            label.contains("home") || label == "dashboard" -> R.drawable.ic_recovery_home
            label.contains("recovery") || label.contains("unwanted") -> R.drawable.ic_action_shield
            label.contains("notice") || label.contains("source") || label.contains("save") -> R.drawable.ic_action_document
            label.contains("permission") || label.contains("privacy") -> R.drawable.ic_payment_lock
            label.contains("setting") || label.contains("storage") -> R.drawable.ic_action_settings
            label.contains("audit") || label.contains("device") || label.contains("security") -> R.drawable.ic_action_shield
            label.contains("app") || label.contains("tracker") -> R.drawable.ic_action_apps
            label.contains("history") || label.contains("retention") || label.contains("day") || label.contains("minute") -> R.drawable.ic_action_history
            label.contains("alert") || label.contains("notification") -> R.drawable.ic_action_bell
            label.contains("domain") || label.contains("ip &") || label.contains("connection") -> R.drawable.ic_action_globe
            label.contains("monitor") || label.contains("usage") || label.contains("capture") -> R.drawable.ic_action_activity
            label.contains("help") || label.contains("limit") || label.contains("guide") -> R.drawable.ic_recovery_help
            label.contains("more") -> R.drawable.ic_action_more
            else -> R.drawable.ic_recovery_help
        }
    }
}

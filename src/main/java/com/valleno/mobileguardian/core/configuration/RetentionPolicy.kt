/*
 * Whitelists retention periods and themes, falling back to 30 days and "system". cutoff turns
 * validated days into a millisecond timestamp bound.
 */
package com.valleno.mobileguardian.core.configuration

object RetentionPolicy {
    val allowedDays = listOf(7, 30, 90)
    fun validate(days: Int): Int = allowedDays.firstOrNull { it == days } ?: 30
    fun cutoff(now: Long, days: Int): Long = now - validate(days) * 86_400_000L
    fun theme(value: String): String = value.takeIf { it in listOf("system", "dark", "light") } ?: "system"
}

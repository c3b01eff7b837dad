/*
 * Allows an alert only when enabled and permitted, pending meets threshold, and last is zero or
 * interval has elapsed.
 */
package com.valleno.mobileguardian.network

object AlertPolicy {
    fun allowed(
        enabled: Boolean,
        permission: Boolean,
        pending: Int,
        threshold: Int,
        now: Long,
        last: Long,
        interval: Long
    ): Boolean = enabled && permission && pending >= threshold &&
        (last == 0L || now - last >= interval)
}

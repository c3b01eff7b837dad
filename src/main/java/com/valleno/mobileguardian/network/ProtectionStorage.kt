package com.valleno.mobileguardian.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * The local block rules as kept under the protection_policy setting. Nothing stored yet gives the
 * default (disabled, empty) policy; a malformed stored value throws, so callers never save the
 * default over it.
 */
object ProtectionStorage {
    fun encode(policy: DomainProtectionPolicy): String = JSONObject()
        .put("enabled", policy.enabled)
        .put("blocked", JSONArray(policy.blocked.sorted()))
        .put("allowed", JSONArray(policy.allowed.sorted()))
        .toString()

    fun decode(value: String?): DomainProtectionPolicy {
        if (value.isNullOrEmpty()) return DomainProtectionPolicy()
        val json = JSONObject(value)
        fun domains(name: String): Set<String> = json.getJSONArray(name).let { array ->
            (0 until array.length()).map { array.getString(it) }.toSet()
        }
        return DomainProtectionPolicy(json.getBoolean("enabled"), domains("blocked"), domains("allowed"))
    }
}

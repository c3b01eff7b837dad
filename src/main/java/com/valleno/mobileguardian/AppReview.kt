/*
 * Holds one installed package's details as shown in the app review.
 */
package com.valleno.mobileguardian

data class AppReview(
    val label: String,
    val packageName: String,
    val version: String,
    val system: Boolean,
    val installer: String,
    val permissions: List<String>
)

/*
 * One cited source: title up to 300 characters, HTTPS link.
 */
package com.valleno.mobileguardian.network

data class ResearchSource(val title: String, val url: String)

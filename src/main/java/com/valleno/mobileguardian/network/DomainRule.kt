/*
 * Holds one validated domain-list row, its eight TSV columns in order.
 */
package com.valleno.mobileguardian.network

data class DomainRule(
    val domain: String,
    val category: String,
    val source: String,
    val confidence: String,
    val updated: String,
    val version: String,
    val license: String,
    val notes: String,
)

/*
 * Holds reviewed packet observations plus counts of skipped items and frames.
 */
package com.valleno.mobileguardian.network

data class CaptureReview(
    val packets: List<PacketObservation>,
    val skipped: Int,
    val frames: Int
)

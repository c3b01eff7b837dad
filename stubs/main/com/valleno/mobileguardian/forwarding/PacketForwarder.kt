// Stands in for the forwarding component whose source the app ships as
// assets/notices/forwarding-source.zip. The real component sends each packet on to its destination
// and hands the replies back to the service. This stand-in has no network to send to: it takes
// each packet and counts its bytes, and never replies.
package com.valleno.mobileguardian.forwarding

class PacketForwarder(private val reply: (ByteArray) -> Unit) {
    /** IP bytes handed on so far. */
    var forwardedBytes = 0L
        private set

    fun forward(packet: ByteArray) {
        forwardedBytes += packet.size
    }

    fun close() = Unit
}

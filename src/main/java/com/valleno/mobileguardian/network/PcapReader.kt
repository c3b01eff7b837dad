/*
 * Parses a classic PCAP capture held in memory into per-frame observations of TCP and UDP traffic,
 * each carrying any DNS messages, plus counts of skipped and total records. read checks the global
 * header and then walks each 16-byte record header, passing complete records to decode. decode
 * removes Ethernet and VLAN framing, reads the IPv4 or IPv6 header and pulls DNS payloads on port
 * 53 through DnsParser. Malformed frames throw inside decode, and runCatching turns them into
 * skipped records, while structural problems in the file abort read with IllegalArgumentException.
 */
package com.valleno.mobileguardian.network

import java.io.InputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

object PcapReader {
    /**
     * Input cap in bytes (16 MiB), passed to readBytesBounded as its limit.
     */
    const val MAX_BYTES = 16 * 1024 * 1024

    fun read(input: InputStream): CaptureReview {
        val bytes = input.readBytesBounded(MAX_BYTES)
        // 24 bytes is the classic PCAP global header; the version fields at offsets 4 and 6 and
        // the link type at offset 20 are read from it below.
        require(bytes.size >= 24) { "Capture header is missing" }
        val magic = bytes.take(4).joinToString("") { "".format(it.toInt() and 0xff) }
        val little = magic in setOf("", "")
        require(little || magic in setOf("", "")) {
            "Only classic PCAP is supported; PCAPNG is not supported"
        }
        val nanos = magic in setOf("", "")
        // Only the file and record header fields use this byte order; packet contents are always
        // read big-endian through u16.
        val b = ByteBuffer.wrap(bytes).order(if (little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
        require(b.getShort(4).toInt() == 2 && b.getShort(6).toInt() == 4) { "Unsupported PCAP version" }
        val linkType = b.getInt(20)
        // Link type 1 is Ethernet and 101 is raw IP; decode uses the same numbers to decide
        // whether to strip a 14-byte Ethernet header.
        require(linkType == 1 || linkType == 101) { "Only Ethernet or raw-IP captures are supported" }
        val observations = mutableListOf<PacketObservation>()
        var total = 0
        var skipped = 0
        var cursor = 24
        var dnsRecords = 0
        while (cursor < bytes.size) {
            // total is incremented before the check, so a 5,001st record aborts the whole read
            // instead of being skipped.
            require(++total <= 5_000 && cursor + 16 <= bytes.size) { "Capture exceeds 5,000 frames or has a truncated record" }
            val seconds = b.getInt(cursor).toLong() and 0xffff_ffffL
            val fraction = b.getInt(cursor + 4).toLong() and 0xffff_ffffL
            val capturedLength = b.getInt(cursor + 8).toLong() and 0xffff_ffffL
            val originalLength = b.getInt(cursor + 12).toLong() and 0xffff_ffffL
            // capturedLength is bounded as a Long before the later toInt calls, so those
            // conversions cannot overflow.
            require(capturedLength <= 262_144 && capturedLength <= originalLength && cursor + 16 + capturedLength <= bytes.size) { "Invalid capture record length" }
            require(fraction < if (nanos) 1_000_000_000L else 1_000_000L) { "Invalid capture timestamp" }
            val dataOffset = cursor + 16
            // Truncated records are counted as skipped rather than decoded
            val frame = if (capturedLength == originalLength) {
                // Timestamp in milliseconds: seconds 10 with fraction 500,000 in microsecond mode
                // gives 10,000 + 500 = 10,500, and a fraction of 500,000,000 in nanosecond mode
                // also adds 500. Any exception from decode becomes null here.
                runCatching { decode(bytes.copyOfRange(dataOffset, dataOffset + capturedLength.toInt()), linkType, seconds * 1_000 + fraction / if (nanos) 1_000_000 else 1_000) }.getOrNull()
            } else null
            // Frames that decode rejects on purpose (non-IP traffic, fragments, other protocols)
            // are also counted as skipped.
            if (frame == null) skipped++
            else {
                dnsRecords += frame.dns.sumOf { it.questions.size + it.answers.size }
                // This limit applies to the whole capture, so passing it aborts read even though
                // every frame decoded.
                require(dnsRecords <= 10_000) { "Capture exceeds 10,000 decoded DNS records" }
                observations += frame
            }
            cursor = dataOffset + capturedLength.toInt()
        }
        return CaptureReview(observations, skipped, total)
    }

    /**
     * Link type 101 bypasses Ethernet parsing; failures yield null instead of throwing.
     */
    fun decodeIp(bytes: ByteArray, time: Long): PacketObservation? = runCatching { decode(bytes, 101, time) }.getOrNull()

    private fun u8(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xff

    /**
     * Big-endian 16-bit read: bytes 0x01 0xBB give 443.
     */
    private fun u16(bytes: ByteArray, index: Int): Int = u8(bytes, index) shl 8 or u8(bytes, index + 1)

    /**
     * Returns null for traffic it ignores on purpose and throws on inconsistent lengths, so
     * callers must wrap it in runCatching.
     */
    private fun decode(frame: ByteArray, link: Int, time: Long): PacketObservation? {
        var offset = 0
        if (link == 1) {
            require(frame.size >= 14); var type = u16(frame, 12); offset = 14
            // Skip up to two VLAN tags (802.1Q / 802.1ad)
            repeat(2) { if (type == 0x8100 || type == 0x88a8) { require(offset + 4 <= frame.size); type = u16(frame, offset + 2); offset += 4 } }
            // Only IPv4 (0x0800) and IPv6 (0x86dd) EtherTypes continue.
            if (type != 0x0800 && type != 0x86dd) return null
        }
        require(offset < frame.size); val version = u8(frame, offset) shr 4
        val protocol: Int; val transportOffset: Int; val source: String; val destination: String; val packetEnd: Int
        when (version) {
            // The header-length nibble times 4 gives the header size (5 gives 20). The total
            // length sets packetEnd, so Ethernet padding is excluded. A nonzero fragment offset or
            // a set more-fragments bit (mask 0x3fff) marks a fragment, which is ignored.
            4 -> { require(offset + 20 <= frame.size); val h = (u8(frame, offset) and 15) * 4; require(h >= 20); val l = u16(frame, offset + 2); require(l >= h && offset + l <= frame.size); if (u16(frame, offset + 6) and 0x3fff != 0) return null
                source = InetAddress.getByAddress(frame.copyOfRange(offset + 12, offset + 16)).hostAddress; destination = InetAddress.getByAddress(frame.copyOfRange(offset + 16, offset + 20)).hostAddress; protocol = u8(frame, offset + 9); transportOffset = offset + h; packetEnd = offset + l }
            // The payload length excludes the fixed 40-byte header, so end marks the end of the
            // packet.
            6 -> { require(offset + 40 <= frame.size); val payload = u16(frame, offset + 4); require(offset + 40 + payload <= frame.size); var next = u8(frame, offset + 6); var pos = offset + 40; val end = pos + payload; var extensions = 0
                // Walk hop-by-hop, routing and destination-options extension headers
                while (next in setOf(0, 43, 60)) { require(++extensions <= 8 && pos + 2 <= end); next = u8(frame, pos); pos += (u8(frame, pos + 1) + 1) * 8; require(pos <= end) }
                // Next-header values 44, 50 and 51 (fragment, ESP, AH) are not walked, so such
                // packets are dropped.
                if (next == 44 || next == 50 || next == 51) return null
                source = InetAddress.getByAddress(frame.copyOfRange(offset + 8, offset + 24)).hostAddress; destination = InetAddress.getByAddress(frame.copyOfRange(offset + 24, offset + 40)).hostAddress; protocol = next; transportOffset = pos; packetEnd = end }
            else -> return null
        }
        // Only TCP (6) and UDP (17) continue, and their minimum header of 20 or 8 bytes must fit
        // before packetEnd.
        if (protocol != 6 && protocol != 17) return null; require(transportOffset + (if (protocol == 17) 8 else 20) <= packetEnd)
        val sourcePort = u16(frame, transportOffset); val destinationPort = u16(frame, transportOffset + 2); val messages = mutableListOf<DnsMessage>()
        if (protocol == 17) {
            // The UDP length covers the header plus payload, so the DNS message starts 8 bytes in
            // and ends at transportOffset + length.
            val length = u16(frame, transportOffset + 4); require(length >= 8 && transportOffset + length <= packetEnd)
            if (sourcePort == 53 || destinationPort == 53) runCatching { DnsParser.parse(frame.copyOfRange(transportOffset + 8, transportOffset + length)) }.getOrNull()?.let(messages::add)
        } else {
            // The data-offset nibble times 4 is the TCP header length (5 gives 20).
            val dataOffset = ((u8(frame, transportOffset + 12) shr 4) * 4); require(dataOffset >= 20 && transportOffset + dataOffset <= packetEnd)
            if (sourcePort == 53 || destinationPort == 53) {
                // DNS over TCP: each message is prefixed with a two-byte length
                var cursor = transportOffset + dataOffset; var parsed = 0
                // At most 8 messages are read per segment. A length prefix under 12 (smaller than
                // a DNS header) or one that overruns the packet ends the loop. A message that
                // DnsParser rejects is dropped without ending the loop.
                while (cursor + 2 <= packetEnd && parsed++ < 8) {
                    val length = u16(frame, cursor); if (length < 12) break; cursor += 2; if (cursor + length > packetEnd) break
                    runCatching { DnsParser.parse(frame.copyOfRange(cursor, cursor + length)) }.getOrNull()?.let(messages::add); cursor += length
                }
            }
        }
        // The reported size is the IP packet length from offset to packetEnd, excluding link
        // framing and padding.
        return PacketObservation(time, source, destination, destinationPort, if (protocol == 6) "TCP" else "UDP", packetEnd - offset, messages, sourcePort)
    }
}

/*
 * Decodes a raw DNS message into its header flags, questions, and A, AAAA and CNAME records,
 * rejecting malformed or oversized input through require. parse reads the 12-byte header, then
 * walks the questions and every resource record with one running offset. It calls name to decode
 * each owner name and u16 for each big-endian field. Records of other classes or types are stepped
 * over by their declared length.
 */
package com.valleno.mobileguardian.network

import java.net.InetAddress
import java.util.Locale

/** Bounded DNS parser extracting hostnames and A/AAAA/CNAME records. */
object DnsParser {
    fun parse(data: ByteArray): DnsMessage {
        // The 12-byte minimum covers the fixed header: flags at offset 2, then the four section
        // counts at 4, 6, 8 and 10.
        require(data.size in 12..65_535) { "Invalid DNS length" }
        var offset = 12
        val flags = u16(data, 2)
        val questionCount = u16(data, 4)
        val answerCount = u16(data, 6)
        // Authority and additional counts are merged because all three record sections share one
        // loop.
        val recordCount = u16(data, 8) + u16(data, 10)
        // These caps bound the work, since three 16-bit counts could otherwise request up to
        // 196,605 records.
        require(questionCount <= 64 && answerCount + recordCount <= 256) { "DNS record limit exceeded" }
        val questions = ArrayList<DnsQuestion>(questionCount)
        repeat(questionCount) {
            val (name, next) = name(data, offset)
            offset = next
            val type = u16(data, offset)
            // The question class is read only so that u16 checks those two bytes exist; its value
            // is discarded.
            u16(data, offset + 2)
            offset += 4
            questions += DnsQuestion(name, type)
        }
        val answers = ArrayList<DnsAnswer>()
        // Walks answer, authority and additional sections alike.
        repeat(answerCount + recordCount) {
            val (name, nameEnd) = name(data, offset)
            offset = nameEnd
            require(offset + 10 <= data.size)
            val type = u16(data, offset)
            val cls = u16(data, offset + 2)
            // The 32-bit TTL is rebuilt from two halves into a Long, so values at or above 2^31
            // stay positive.
            val ttl = (u16(data, offset + 4).toLong() shl 16) or u16(data, offset + 6).toLong()
            val length = u16(data, offset + 8)
            offset += 10
            require(offset + length <= data.size)
            val value = when {
                cls == 1 && type == 1 && length == 4 -> InetAddress.getByAddress(data.copyOfRange(offset, offset + length)).hostAddress
                cls == 1 && type == 28 && length == 16 -> InetAddress.getByAddress(data.copyOfRange(offset, offset + length)).hostAddress
                // A CNAME target may use compression, but its inline part must end inside this
                // record's data.
                cls == 1 && type == 5 -> name(data, offset).also { require(it.second <= offset + length) }.first
                else -> null
            }
            // Advancing by the declared length keeps the offset aligned even for skipped records.
            offset += length
            if (value != null) answers += DnsAnswer(name, type, value, ttl)
        }
        return DnsMessage((flags and 0x8000) != 0, (flags and 0x0200) != 0, questions, answers)
    }

    private fun u16(bytes: ByteArray, offset: Int): Int {
        require(offset >= 0 && offset + 2 <= bytes.size)
        return ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
    }

    private fun name(bytes: ByteArray, start: Int): Pair<String, Int> {
        var offset = start
        // This holds the offset just past the first compression pointer; once set, it becomes the
        // returned end, because later labels lie elsewhere.
        var returnEnd = -1
        var wire = 0
        val labels = mutableListOf<String>()
        val visited = HashSet<Int>()
        // At most 128 steps cover pointer hops and labels together, and visited rejects any offset
        // seen twice.
        repeat(128) {
            require(offset in bytes.indices && visited.add(offset)) { "Invalid DNS compression pointer" }
            val length = bytes[offset].toInt() and 0xFF
            if (length == 0) {
                return labels.joinToString(".").lowercase(Locale.ROOT) to (if (returnEnd >= 0) returnEnd else offset + 1)
            }
            if (length and 0xC0 == 0xC0) {
                require(offset + 1 < bytes.size)
                if (returnEnd < 0) returnEnd = offset + 2
                val pointer = ((length and 0x3F) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
                // Only backward pointers are accepted, so each hop moves to a strictly smaller
                // offset.
                require(pointer < offset) { "DNS compression must refer to an earlier name" }
                offset = pointer
                return@repeat
            }
            require(length in 1..63 && offset + 1 + length <= bytes.size) { "Invalid DNS label" }
            val text = bytes.copyOfRange(offset + 1, offset + 1 + length)
            // Only letters, digits, hyphen and underscore are accepted, so dots or control bytes
            // cannot appear inside a label.
            require(text.all { it.toInt() and 0xFF in 'A'.code..'Z'.code || it.toInt() and 0xFF in 'a'.code..'z'.code || it.toInt() and 0xFF in '0'.code..'9'.code || it.toInt() and 0xFF == '-'.code || it.toInt() and 0xFF == '_'.code }) { "Unsupported DNS hostname label" }
            wire += length + 1
            require(wire <= 254) { "DNS name too long" }
            labels += String(text, Charsets.US_ASCII)
            offset += length + 1
        }
        throw IllegalStateException("DNS compression chain too long")
    }
}

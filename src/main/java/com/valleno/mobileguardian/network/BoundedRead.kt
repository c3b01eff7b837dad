package com.valleno.mobileguardian.network

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Reads at most [limit] bytes, rejecting larger inputs without retaining the overflow. */
internal fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val result = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val count = read(buffer)
        if (count < 0) return result.toByteArray()
        if (count == 0) continue
        // The size is checked before writing, so oversized input is never retained; exactly limit
        // bytes is still accepted.
        require(result.size().toLong() + count <= limit) { "File exceeds the supported size limit" }
        result.write(buffer, 0, count)
    }
}

package com.valleno.mobileguardian.network

/** Accumulates counter deltas, treating a decrease as a reset and a new baseline rather than an impossible byte count. */
class CounterAccumulator {
    var received = 0L
        private set
    var sent = 0L
        private set
    var resets = 0
        private set
    private var lastRx: Long? = null
    private var lastTx: Long? = null

    fun sample(rx: Long, tx: Long): Boolean {
        // Negative samples are rejected and leave the baseline unchanged, so the next sample is
        // compared with the last valid one.
        if (rx < 0 || tx < 0) return false
        val previousRx = lastRx
        val previousTx = lastTx
        if (previousRx != null && previousTx != null) {
            if (rx >= previousRx && tx >= previousTx) {
                // addExact throws ArithmeticException on overflow instead of wrapping the totals.
                received = Math.addExact(received, rx - previousRx)
                sent = Math.addExact(sent, tx - previousTx)
            } else {
                // A drop in either counter adds nothing, and the new values become the baseline.
                resets++
            }
        }
        lastRx = rx
        lastTx = tx
        return true
    }
}

package com.qualerex.team.messaging

/** Wall-clock "now" in epoch milliseconds (the JVM's system clock). */
internal object NowMillis : () -> Long {
    /**
     * Not monotonic; it jumps whenever the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}

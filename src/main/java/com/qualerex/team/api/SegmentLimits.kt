/*
 * Compile-time character and count caps, named for single segments and for batches.
 */
package com.qualerex.team.api

// Segment batching limits.
object SegmentLimits {
    const val CHARS = 2_000
    const val BATCH_CHARS = 20_000
    const val BATCH = 50
}

package com.qualerex.team.ui.team.fling

import kotlin.math.PI
import kotlin.math.pow

/**
 * Apple-style spring — physics-based, like `Animation.spring(response:dampingFraction:)`.
 * A start delay lets a sequence of springs read as one physical event.
 */
data class FlingSpring(val response: Double, val dampingFraction: Double, val delayMs: Double = 0.0) {
    /**
     * delayMs is in milliseconds and delay in seconds, so 40 ms becomes 0.04.
     */
    val delay: Double get() = delayMs / 1000.0
    /** response/dampingFraction → equivalent mass-1 spring. */
    val stiffness: Double get() = (2.0 * PI / response).pow(2)
    /**
     * Response 0.5 at ratio 1 gives stiffness 16π² ≈ 158 and damping 8π.
     */
    val damping: Double get() = 4.0 * PI * dampingFraction / response
}

package com.qualerex.team.ui.team.fling

import kotlin.math.abs

/**
 * Fling motion spec. A release projects landing WITH the deceleration the snap applies
 * after it, so we project the current momentum onto the rail with floating-point
 * exponential decay (base 0.998).
 */
object FlingSpec {
    const val RECV_SCROLL_THRESHOLD = 30.0   // px before a new receipt lands
    /**
     * At 0.004 per unit, tilt reaches the ±5° cap at velocity 1250; faster drags stay at 5°.
     */
    const val TILT_PER_VELOCITY = 0.004
    const val TILT_MAX = 5.0                 // ± degrees
    /**
     * Slosh reaches its ±4 cap from velocity 1000 upward.
     */
    const val SLOSH_PER_VELOCITY = 0.004
    const val SLOSH_MAX = 4.0                // px
    const val ROW_STEP = 0.01
    const val REDUCE_MOTION_FADE = 0.2

    // The iOS reference spring set. iOS approximately maps to
    // stiffness = (2π/response)², damping = ratio·4π/response.
    val plate = FlingSpring(0.50, 0.72)                              // lifted plate dragging
    val tilt = FlingSpring(0.40, 0.60, delayMs = 8.0)                // tilt decay
    /**
     * The send springs start 8, 16, 24, 32 and 40 ms late, so scale, lift, text, tail and stamp
     * play in that order.
     */
    val sendScale = FlingSpring(0.40, 0.70, delayMs = 8.0)           // send feedback
    val sendLift = FlingSpring(0.50, 0.70, delayMs = 16.0)
    val sendText = FlingSpring(0.30, 0.60, delayMs = 24.0)
    val tail = FlingSpring(0.32, 0.80, delayMs = 32.0)               // hand-off
    val stamp = FlingSpring(0.40, 1.00, delayMs = 40.0)              // received stamp
    val rows = FlingSpring(0.48, 0.80)                               // row swap
    val composer = FlingSpring(0.30, 1.00)                           // yank-away run
    val pickUp = FlingSpring(0.25, 0.80)                             // picked-up enlarge
    /**
     * Receipt springs stagger the same way: scale, then lift, then text, 8 ms apart.
     */
    val recvScale = FlingSpring(0.50, 0.72, delayMs = 8.0)           // incoming receipt landing
    val recvLift = FlingSpring(0.50, 0.72, delayMs = 16.0)
    val recvText = FlingSpring(0.30, 1.00, delayMs = 24.0)

    // Old School-specific physical grammar: throw-scale, not pixel translation.
    const val TAP_VELOCITY = -1800.0
    const val RECV_STANDARD_VELOCITY = -700.0
    const val RECV_LIFT_FROM = 0.8
    const val RECV_SCALE_FROM = 0.92
    const val PICK_UP_LIFT = 1.4
    const val PICK_UP_SCALE = 1.04
    const val RECV_DROP = 40.0
    const val RECV_SCALE_VELOCITY = 1.0

    /**
     * Decay factor per millisecond. project turns velocity into per-millisecond units, then sums
     * 0.998 + 0.998² + … = 0.998/0.002 = 499. From position 0, velocity 1000 projects to 499.
     */
    const val DECELERATION_RATE = 0.998

    /** Destination if we drop NOW: projected landing, with the snap's deceleration applied. */
    fun project(position: Double, velocity: Double): Double =
        position + ((velocity / 1000.0) * DECELERATION_RATE) / (1.0 - DECELERATION_RATE)

    /** Commit to 1 (send) or back to 0 (rest)? Projected landing closer to sending decides. */
    fun sends(from: Double, velocity: Double, field: Double): Boolean {
        val proj = project(from, velocity)
        return abs(proj - field) < abs(proj)
    }

    /** Drag tilt for the held plate: symmetric ±5°. */
    fun tilt(velocityX: Double): Double = (velocityX * TILT_PER_VELOCITY).coerceIn(-TILT_MAX, TILT_MAX)

    /** Slosh displacement for the held plate: ±4. */
    fun slosh(velocityY: Double): Double = (velocityY * SLOSH_PER_VELOCITY).coerceIn(-SLOSH_MAX, SLOSH_MAX)
}

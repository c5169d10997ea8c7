package com.qualerex.team.ui.team.fling

/**
 * One animated value: a mass-1 spring toward its target, stepped by [step] with the
 * stiffness and damping of its [FlingSpring], starting after the spring's delay; or a
 * linear fade when motion is reduced.
 */
class FlingChannel(initial: Double) {
    var value: Double = initial
        private set
    var velocity: Double = 0.0

    private var target = initial
    private var spring: FlingSpring? = null
    private var startAt = 0.0
    private var fadeFrom: Double? = null

    val isMoving: Boolean get() = spring != null || fadeFrom != null

    /** Jumps to [v] and stops. */
    fun set(v: Double) {
        value = v
        velocity = 0.0
        target = v
        spring = null
        fadeFrom = null
    }

    /** Springs toward [target] from the current value and velocity, after the spring's delay. */
    fun go(target: Double, spring: FlingSpring, now: Double) {
        this.target = target
        this.spring = spring
        startAt = now + spring.delay
        fadeFrom = null
    }

    /** Runs linearly to [to] over [FlingSpec.REDUCE_MOTION_FADE] seconds. */
    fun fade(to: Double, t: Double) {
        fadeFrom = value
        target = to
        startAt = t
        spring = null
        velocity = 0.0
    }

    /** Shifts the value; a running spring carries it back to its target. */
    fun nudge(delta: Double) {
        value += delta
    }

    fun step(dt: Double, t: Double) {
        fadeFrom?.let { from ->
            val p = ((t - startAt) / FlingSpec.REDUCE_MOTION_FADE).coerceIn(0.0, 1.0)
            value = from + (target - from) * p
            if (p >= 1.0) fadeFrom = null
            return
        }
        val s = spring ?: return
        if (t < startAt) return
        // Sub-steps keep the stiffest spring stable when a frame comes late.
        var left = dt
        while (left > 0) {
            val h = minOf(left, 1.0 / 240.0)
            velocity += (-s.stiffness * (value - target) - s.damping * velocity) * h
            value += velocity * h
            left -= h
        }
        if (kotlin.math.abs(value - target) < 1e-3 && kotlin.math.abs(velocity) < 1e-2) {
            value = target
            velocity = 0.0
            spring = null
        }
    }
}

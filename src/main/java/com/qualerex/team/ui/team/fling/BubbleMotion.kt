package com.qualerex.team.ui.team.fling

import kotlin.math.abs

/**
 * One bubble's motion: its opacity, the time stamp's growth, its offset from its slot
 * (x, y in dp), its scale and its lift above the page.
 */
class BubbleMotion {
    val opacity = FlingChannel(1.0)
    val stamp = FlingChannel(1.0)
    val x = FlingChannel(0.0)
    val y = FlingChannel(0.0)
    val scale = FlingChannel(1.0)
    val lift = FlingChannel(0.0)

    private val channels = listOf(opacity, stamp, x, y, scale, lift)

    val isMoving: Boolean get() = channels.any { it.isMoving }

    /** Reduce motion: fades in where it stands. */
    fun appearInPlace(t: Double) {
        opacity.set(0.0)
        opacity.fade(to = 1.0, t = t)
    }

    /** A received bubble drops in from below, slightly small and lifted, thrown at [fromVX] dp/s. */
    fun launchReceive(fromVX: Double, t: Double) {
        x.velocity = fromVX
        x.go(0.0, FlingSpec.recvText, t)
        y.set(FlingSpec.RECV_DROP)
        y.go(0.0, FlingSpec.recvLift, t)
        scale.set(FlingSpec.RECV_SCALE_FROM)
        scale.velocity = FlingSpec.RECV_SCALE_VELOCITY
        scale.go(1.0, FlingSpec.recvScale, t)
        lift.set(FlingSpec.RECV_LIFT_FROM)
        lift.go(0.0, FlingSpec.recvLift, t)
    }

    /** A sent bubble, picked up at the send field, flies into its slot and settles to [lift]. */
    fun launchSend(lift: Double, vx: Double, t: Double) {
        scale.go(1.0, FlingSpec.sendScale, t)
        this.lift.go(lift, FlingSpec.sendLift, t)
        x.velocity = vx
        x.go(0.0, FlingSpec.sendText, t)
        y.go(0.0, FlingSpec.sendText, t)
    }

    /** The row moved up by [drop] dp: it starts where it was and follows, [hops] rows late. */
    fun makeRoom(drop: Double, hops: Int, t: Double) {
        y.nudge(drop)
        y.go(0.0, FlingSpec.rows.copy(delayMs = hops * FlingSpec.ROW_STEP * 1000.0), t)
    }

    fun step(dt: Double, t: Double) {
        for (c in channels) c.step(dt, t)
    }

    companion object {
        /** A receipt lands at the standard velocity, or faster while the list scrolls fast. */
        fun receiveVelocity(scrollVelocity: Double): Double =
            if (abs(scrollVelocity) <= FlingSpec.RECV_SCROLL_THRESHOLD) FlingSpec.RECV_STANDARD_VELOCITY
            else minOf(FlingSpec.RECV_STANDARD_VELOCITY, -abs(scrollVelocity))
    }
}

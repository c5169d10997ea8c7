/*
 * Drives FlingChannel and BubbleMotion by calling step(dt, now) directly, so the test sets the
 * clock. It checks values at chosen instants: nothing moves inside a start delay, very late frames
 * still come to rest, reduced motion changes opacity but not y, and a row with more hops starts
 * later.
 */
package com.qualerex.team.ui.team.fling

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The springs and fades that move chat bubbles, stepped as the frame loop steps them. */
class FlingChannelTest {
    /**
     * Advances by dt and passes the new absolute time each step, until it reaches from + seconds,
     * so the last step may overshoot that point; at the default 1/60 s, 3 seconds is about 180
     * steps.
     */
    private fun FlingChannel.run(from: Double, seconds: Double, dt: Double = 1.0 / 60.0) {
        var t = from
        while (t < from + seconds) { t += dt; step(dt, t) }
    }

    @Test
    fun aDelayedSpringWaitsThenSettlesOnItsTarget() {
        val c = FlingChannel(0.0)
        c.go(1.0, FlingSpec.stamp, now = 10.0)
        c.step(1.0 / 60.0, 10.02) // inside the stamp's 40 ms delay
        assertEquals(0.0, c.value, 0.0)
        c.run(10.02, 3.0)
        assertEquals(1.0, c.value, 0.0)
        assertFalse(c.isMoving)
    }

    @Test
    fun aLateFrameStaysStableAndAThrownChannelComesBack() {
        val c = FlingChannel(0.0)
        c.velocity = FlingSpec.TAP_VELOCITY
        c.go(0.0, FlingSpec.pickUp, now = 0.0)
        // Half-second steps, thirty default frames each, must still bring the thrown channel back
        // to exactly 0 and leave it still.
        c.run(0.0, 3.0, dt = 0.5)
        assertEquals(0.0, c.value, 0.0)
        assertFalse(c.isMoving)
    }

    @Test
    fun aReleaseSendsOnlyWhenItWouldLandNearerTheSendFieldThanRest() {
        assertTrue(FlingSpec.sends(from = 0.0, velocity = 1000.0, field = 400.0)) // lands at 499
        assertFalse(FlingSpec.sends(from = 0.0, velocity = 100.0, field = 400.0)) // lands at about 50
    }

    @Test
    fun reducedMotionFadesInPlaceWithinTheFadeTime() {
        val m = BubbleMotion()
        m.appearInPlace(t = 0.0)
        m.step(0.1, FlingSpec.REDUCE_MOTION_FADE / 2)
        assertEquals(0.5, m.opacity.value, 1e-9)
        assertEquals(0.0, m.y.value, 0.0)
        m.step(0.1, FlingSpec.REDUCE_MOTION_FADE)
        assertEquals(1.0, m.opacity.value, 0.0)
        assertFalse(m.isMoving)
    }

    @Test
    fun rowsMakingRoomStartWhereTheyWereAndFollowInTurn() {
        val near = BubbleMotion().apply { makeRoom(drop = 40.0, hops = 0, t = 0.0) }
        val far = BubbleMotion().apply { makeRoom(drop = 40.0, hops = 3, t = 0.0) }
        assertEquals(40.0, near.y.value, 0.0)
        near.step(0.016, 0.016); far.step(0.016, 0.016) // the far row is still 30 ms from moving
        assertTrue(near.y.value < 40.0)
        assertEquals(40.0, far.y.value, 0.0)
    }
}

package com.qualerex.team.ui.team.fling

/** Hands one channel's value and momentum over to another. */
object FlingTail {
    /** Start `to` where `from` leaves off, then run `to` up to 1 and `from` down to 0. */
    fun handOff(from: FlingChannel, to: FlingChannel, now: Double) {
        // to starts at 1 − from, so from at 0.3 hands off at 0.7, with velocity negated.
        to.set(1.0 - from.value)
        to.velocity = -from.velocity
        to.go(1.0, FlingSpec.tail, now)
        from.go(0.0, FlingSpec.tail, now)
    }
}

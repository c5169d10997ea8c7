/*
 * Turns a progress value into throw and blur scales for raised or recessed surfaces, and a lift
 * into drop-shadow offset and blur.
 */
package com.qualerex.team.ui.team.fling

import kotlin.math.max

/** Depth vocabulary — throw scale and blur scale for raised and recessed surfaces. */
object FlingDepth {
    data class Relief(val throwScale: Double, val blurScale: Double)
    data class Drop(val offset: Double, val blur: Double)

    fun raised(revealProgress: Double): Relief {
        val p = max(0.0, revealProgress)
        /**
         * Blur scale reaches exactly 1 at p=1; at p=0 it is 1.6/4.2≈0.38.
         */
        return Relief(throwScale = p, blurScale = (2.6 * p + 1.6) / 4.2)
    }
    fun recessed(pressProgress: Double): Relief {
        // Negative presses count like positive ones, unlike raised, which clamps them to 0.
        val p = kotlin.math.abs(pressProgress)
        return Relief(throwScale = p, blurScale = (2.0 * p + 1.1) / 3.1)
    }
    fun oldSchool(lift: Double): Drop {
        val l = max(0.0, lift)
        return Drop(offset = 3.5 * l, blur = 4.0 * l)
    }
}

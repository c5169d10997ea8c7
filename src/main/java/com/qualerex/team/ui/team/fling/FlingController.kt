package com.qualerex.team.ui.team.fling

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlinx.coroutines.channels.Channel
import kotlin.math.abs

/**
 * Owns the per-message fling animations and the frame-clock loop ([run])
 * that drives them.
 */
class FlingController(
    /** Reduce motion: the stamp fades in place and new bubbles appear in
     * place instead of flying. */
    val reduceMotion: Boolean,
    val density: Float,
) {
    /** A transcript row: its key and whether it is the user's own message. */
    data class Row(val key: String, val mine: Boolean)

    // Per-message motion bundles.
    private val motions = HashMap<String, BubbleMotion>()

    // Render-invalidation token: components read frame and recompute
    // from the retained bundles.
    private val frameState = mutableLongStateOf(0L)
    val frame: Long get() = frameState.longValue
    fun now(): Double = System.nanoTime() / 1e9

    /** Reads [frame] so the caller recomposes every frame, then returns the bundle. */
    fun motion(key: String): BubbleMotion? {
        frame
        return motions[key]
    }

    // The frame loop sleeps on this while nothing moves; kick() wakes it.
    private val wake = Channel<Unit>(Channel.CONFLATED)

    private fun kick() {
        // Bumping the token redraws readers even while the loop sleeps.
        frameState.longValue = frameState.longValue + 1
        wake.trySend(Unit)
    }

    // Loft bookkeeping.
    private var expectingSend = false
    private val pendingSend = HashMap<String, Double>() // key -> time the send was shown
    var field: Rect = Rect.Zero // the send-plate field

    /** The next own row that arrives is a send and gets the loft. */
    fun expectSend() {
        expectingSend = true
    }

    /** The send was rejected: abandon any loft in progress so the next render
     * doesn't arm a flight to nowhere. */
    fun sendFailed() {
        expectingSend = false
        dropPendingSends()
    }

    private fun dropPendingSends() {
        // Removing the bundles leaves no bubble stuck at opacity 0.
        for (id in pendingSend.keys) motions.remove(id)
        pendingSend.clear()
        kick()
    }

    // Keys of the last shown rows.
    private var rendered: List<String>? = null

    /**
     * Rows changed. One new row at the end is an arrival; any other change
     * drops pending sends. [before] holds the row tops from before the change.
     */
    fun willShow(rows: List<Row>, before: Map<String, Int>) {
        val ids = rows.map { it.key }
        val previous = rendered
        rendered = ids
        // rendered is updated first, so even the first paint records its keys.
        if (previous == null || ids == previous) return // first paint or no structural change

        // Also true when rows were removed, reordered, or several were appended.
        if (ids.size != previous.size + 1 ||
            ids.subList(0, previous.size) != previous
        ) {
            // Anything but a single appended row: pending flights no longer apply.
            dropPendingSends()
            return
        }

        val arrivedRow = rows.last()
        // An own row arriving without expectSend is animated as a received one.
        val mine = arrivedRow.mine && expectingSend
        if (mine) expectingSend = false

        val motion = BubbleMotion()
        val t = now()

        if (reduceMotion) {
            motion.appearInPlace(t)
            if (mine) haptic()
        } else if (mine) {
            // Hidden until the plate reports its slot (see platePositioned).
            motion.opacity.set(0.0)
            pendingSend[arrivedRow.key] = t
        } else {
            motion.launchReceive(
                fromVX = BubbleMotion.receiveVelocity(liveScrollVelocity),
                t = t,
            )
        }

        // The stamp grows in from zero.
        motion.stamp.set(0.0)
        if (reduceMotion) motion.stamp.fade(to = 1.0, t = t) else motion.stamp.go(1.0, FlingSpec.stamp, t)
        motions[arrivedRow.key] = motion
        arrival = if (reduceMotion) null // nothing to flow when geometry settles instantly
            else Arrival(arrivedRow.key, rows, before, until = t + 0.35, send = mine)
        // False for animated arrivals, so makeRoom runs exactly once for this arrival.
        roomMade = reduceMotion // instant geometry needs no handshake
        kick()
    }

    /** Once per arrival: rows above the new one that moved get a room-making
     * motion, staggered by how many rows they are away from it. */
    fun makeRoom(state: LazyListState) {
        val a = arrival ?: return
        if (roomMade) return
        roomMade = true
        val tops = state.rowTops()
        val pivot = a.rows.indexOfFirst { it.key == a.key }
        // -1 means the key is gone from the rows; 0 means nothing sits above it.
        if (pivot <= 0) return
        val t = now()
        // Walk up from the arrival; once rows were found, the first row
        // missing from the layout ends the walk.
        var steps = 0
        for (i in pivot - 1 downTo 0) {
            val id = a.rows[i].key
            val now = tops[id]
            // Rows not laid out just above the arrival are skipped. Once rows were found, a gap
            // means the rest lie off-screen.
            if (now == null) {
                if (steps > 0) break else continue
            }
            steps++
            val before = a.before[id] ?: continue
            // Positive when the row moved up. Example: a top going from 400 px to 280 px at
            // density 2.75 is a drop of about 43.6 dp.
            val drop = (before - now).toDouble() / density // dp, ±
            if (abs(drop) <= 0.5) continue
            motions.getOrPut(id) { BubbleMotion() }
                .makeRoom(drop, hops = steps - 1, t = t)
        }
        kick()
    }

    // Last reported slot top per plate.
    private val plateTops = HashMap<String, Float>()

    /** Whether [makeRoom] already ran for the current arrival. */
    private var roomMade = true
    var haptic: () -> Unit = {}

    /** A plate reported its slot. A pending send flies from the send field
     * into it; otherwise a moved slot of the current send arrival nudges its y. */
    fun platePositioned(key: String, slot: Rect) {
        // put returns the previous top. Null means this is the first report, so there is nothing
        // to follow.
        val top = plateTops.put(key, slot.top)
        if (pendingSend.remove(key) != null) {
            val motion = motions[key] ?: return
            val t = now()
            val slotCenter = slot.center
            motion.opacity.set(1.0)
            // Rect.Zero means the send field was never reported.
            if (field == Rect.Zero) {
                // No field known: fall in like a received bubble.
                motion.launchReceive(fromVX = FlingSpec.RECV_STANDARD_VELOCITY, t = t)
            } else {
                // Start at the send field, relative to the slot, in dp.
                motion.x.set(((field.left + slot.width / 2 - slotCenter.x) / density).toDouble())
                motion.y.set(((field.center.y - slotCenter.y) / density).toDouble())
                motion.scale.set(FlingSpec.PICK_UP_SCALE)
                motion.lift.set(FlingSpec.PICK_UP_LIFT)
                motion.launchSend(lift = 0.0, vx = FlingSpec.TAP_VELOCITY, t = t)
                haptic()
            }
            // The stamp grows in with the landing.
            motion.stamp.set(0.0)
            motion.stamp.go(1.0, FlingSpec.stamp, t)
            kick()
            return
        }
        // While the send arrival is still fresh, follow its slot when it moves.
        val a = arrival ?: return
        if (a.key != key || !a.send || top == null) return
        if (now() > a.until) return
        // Positive when the slot moved up since its last report.
        val delta = (top - slot.top).toDouble() / density
        if (abs(delta) <= 0.5) return
        motions[key]?.y?.nudge(delta)
        kick()
    }

    // Scroll velocity tracking (dp/s), sampled from the nested-scroll connection.
    private var scrollVelocity = 0.0 // dp/s
    private var lastScrollAt = 0L

    /**
     * Smooths the scroll speed (dp/s) from each consumed scroll delta;
     * samples 100 ms or more apart reset it to 0.
     */
    fun sampleScroll(deltaDp: Float) {
        val t = System.nanoTime()
        // Only gaps between 1 ms and 100 ms update the speed. A gap of 1 ms or less leaves it
        // unchanged but still moves lastScrollAt. Example: 12 dp over 16 ms is 750 dp/s, and with
        // a previous 400 the smoothed speed is 575.
        if (lastScrollAt != 0L && t - lastScrollAt in 1_000_001..99_999_999) {
            val instant = deltaDp / ((t - lastScrollAt) / 1e9)
            scrollVelocity = 0.5 * scrollVelocity + 0.5 * instant
        } else if (t - lastScrollAt >= 100_000_000) {
            scrollVelocity = 0.0
        }
        lastScrollAt = t
    }

    /** The smoothed scroll speed if the last sample is under 100 ms old, else 0. */
    private val liveScrollVelocity: Double
        get() = if (lastScrollAt != 0L && System.nanoTime() - lastScrollAt < 100_000_000L) {
            scrollVelocity
        } else {
            0.0
        }

    // The current arrival, kept until its time window ends and [makeRoom] ran.
    private var arrival: Arrival? = null

    private class Arrival(
        val key: String,
        val rows: List<Row>,
        val before: Map<String, Int>,
        val until: Double,
        val send: Boolean,
    )

    /** Scroll consumption reported by the nested-scroll connection. */
    val scrollConnection: NestedScrollConnection =
        object : NestedScrollConnection {
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Converts px to dp. Returning Zero leaves the rest of the scroll to the parents.
                if (consumed.y != 0f) sampleScroll(consumed.y / density)
                return Offset.Zero
            }
        }

    /**
     * The animation loop: sleeps on [wake], then steps all motions once per
     * frame until nothing moves. Pending sends expire after 0.6 s.
     */
    suspend fun run() {
        for (signal in wake) {
            // Reset on every wake, so the time spent asleep never becomes one huge dt; the first
            // frame assumes 1/60 s.
            var last = 0L
            var nanos = withFrameNanos { it }
            while (true) {
                val dt = if (last == 0L) 1.0 / 60.0 else (nanos - last) / 1e9
                last = nanos
                val t = now()

                // A plate that never reports its slot would hold the loop awake forever. After 0.6
                // s the hidden bundle is dropped.
                pendingSend.entries.removeAll { (id, shownAt) ->
                    val expired = t - shownAt > 0.6
                    if (expired) motions.remove(id)
                    expired
                }

                for ((id, motion) in motions) {
                    // A pending send stays frozen at opacity 0 until platePositioned starts its
                    // flight.
                    if (id in pendingSend) continue // held until the plate reports its slot
                    motion.step(dt, t)
                }
                motions.entries.removeAll { (id, m) -> !m.isMoving && id !in pendingSend }
                arrival?.let {
                    // Keep the arrival until makeRoom ran.
                    if (t > it.until && roomMade) arrival = null
                }

                frameState.longValue = frameState.longValue + 1
                // Stops only when both maps are empty. A kick sent meanwhile is held by the
                // conflated channel and triggers one more pass.
                if (motions.isEmpty() && pendingSend.isEmpty()) break // back to sleep (no busy loop)
                nanos = withFrameNanos { it }
            }
        }
    }

    companion object {
        /** Reduce motion is on when the animator duration scale is set to 0. */
        fun reduceMotion(context: Context): Boolean =
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
    }

}

package com.qualerex.team.ui.calls

import com.qualerex.team.api.Meeting
import com.qualerex.team.api.MeetingPerson
import com.qualerex.team.ui.instant
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * How a meeting reads in a list.
 */
object MeetingText {
    fun withWhom(members: List<MeetingPerson>, me: String?): String {
        // Leaves out the caller's own id and any blank names, so they count toward neither the
        // wording nor the number of others.
        val others = members.filter { it.id != me }.map { it.name.trim() }.filter { it.isNotEmpty() }
        return when {
            others.isEmpty() -> "Just you"
            others.size == 1 -> "With ${others[0]}"
            others.size <= 3 -> {
                // Uses first names only. For example, "Ana Ruiz" and "Bo Li" give "With Ana and
                // Bo".
                val firsts = others.map { it.substringBefore(' ') }
                "With ${firsts.dropLast(1).joinToString(", ")} and ${firsts.last()}"
            }
            else -> "With ${others[0].substringBefore(' ')}, ${others[1].substringBefore(' ')} and ${others.size - 2} others"
        }
    }

    /** "1 hour 15 min" / "45 min" — the length a meeting is set for. */
    fun length(minutes: Int): String {
        // For example, 75 gives h=1 and m=15, read as "1 hour 15 min". 120 reads "2 hours", and 0
        // reads "0 min".
        val h = minutes / 60
        val m = minutes % 60
        val hh = when (h) {
            0 -> ""
            1 -> "1 hour"
            else -> "$h hours"
        }
        return when {
            h == 0 -> "$m min"
            m == 0 -> hh
            else -> "$hh $m min"
        }
    }

    /** How long a meeting is set for, in whole minutes. null on anything it can't read. */
    fun minutes(m: Meeting): Int? {
        val start = runCatching { Instant.parse(m.startsAt) }.getOrNull() ?: return null
        val end = runCatching { Instant.parse(m.endsAt) }.getOrNull() ?: return null
        // The division truncates, so 90 seconds counts as 1 minute. An end before the start gives
        // a negative count.
        return ((end.toEpochMilli() - start.toEpochMilli()) / 60000L).toInt()
    }

    /**
     * The instant a meeting asks to start — local wall time in the given zone, sent as a UTC instant.
     */
    fun startsAt(day: LocalDate, time: LocalTime, zone: ZoneId = ZoneId.systemDefault()): String =
        day.atTime(time).atZone(zone).toInstant().toString()

    /** The line under a meeting's name: who's there; and for one yet to happen, when and for how long. */
    fun subtitle(m: Meeting, me: String?): String {
        val whom = withWhom(m.members, me)
        // An open meeting is checked first, whatever isUpcoming says.
        if (m.isOpen) {
            // No date for a sitting in progress — it began "now"
            return listOfNotNull("Now", whom, if (m.transcription) "Transcribing" else null)
                .joinToString(" · ")
        }
        if (!m.isUpcoming) {
            // A meeting that has ended — when it happened; who was there
            return listOfNotNull(instant(m.startsAt, true), whom)
                .joinToString(" · ")
        }
        val length = minutes(m)?.let { this.length(it) }   // null when the times can't be read
        return listOfNotNull(instant(m.startsAt, true), length, whom)
            .joinToString(" · ")
    }
}

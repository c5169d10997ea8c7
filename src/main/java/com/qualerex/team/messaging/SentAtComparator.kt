package com.qualerex.team.messaging

/** Orders messages by [Message.sentAt], oldest first. */
class SentAtComparator<T> : Comparator<T> {
    /**
     * Every element must be a Message, or the cast throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Message).sentAt, (b as Message).sentAt)
}

package com.qualerex.team.messaging

/**
 * Key-value store for messenger state. Values are opaque strings.
 */
interface MessengerStore {
    /**
     * The result is nullable, so callers must handle a key with no stored value.
     */
    fun get(key: String): String?
    fun set(key: String, value: String)
}

/*
 * Implements MessengerStore with an in-memory HashMap; get and set lock on this instance.
 */
package com.qualerex.team.messaging

import java.util.HashMap

class MemoryStore : MessengerStore {
    val items = HashMap<String, String>()
    /**
     * Returns null for a key that was never set.
     */
    @Synchronized override fun get(key: String): String? = items[key]
    @Synchronized override fun set(key: String, value: String) { items[key] = value }
}
